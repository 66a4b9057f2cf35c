/*
 * Watches phone-state changes to tell when a call that rang is over, then stops
 * IncomingCallService, whose onDestroy restores the ringer and removes any overlay. It does
 * nothing when block mode is "0" or permissions are missing; in that mode the service ends the
 * call and stops itself. Static flags carry state between broadcasts: ringing records that a call
 * rang, and on dual-SIM phones dualSimPending holds the stop until a second OFFHOOK or IDLE
 * broadcast. Before stopping, it sets the application's enabled flag, which onDestroy reads to
 * decide whether to clean up.
 */
package com.prirolor.callblocker.call;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.prirolor.callblocker.main.CallBlocker;

public class ListenToPhoneStateReceiver extends BroadcastReceiver {

    private Boolean checkPermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED
                    || !Settings.canDrawOverlays(context)
                    || !notificationManager.isNotificationPolicyAccessGranted()) {
                return false;
            } else {
                return true;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From N on, notification policy access is also required, which setting the ringer to
            // silent can need while Do Not Disturb is in effect.
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || !Settings.canDrawOverlays(context)
                    || !notificationManager.isNotificationPolicyAccessGranted()) {
                return false;
            } else {
                return true;
            }
        } else {
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || !Settings.canDrawOverlays(context)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Static so the flags persist across receiver instances while the process lives.
     */
    private static Boolean ringing = false, dualSimPending = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean dualSim = sharedPref.getBoolean("pref_dual_sim_phone", false);
        String blockMode = sharedPref.getString("pref_block_mode", "0");
        if (blockMode.equals("0")) {
            return; //user decided not to block calls
        }
        if (!checkPermissions(context)) {
            return;
        }
        // Outgoing-call broadcasts are ignored so that dialing out leaves the flags untouched.
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            //do nothing
        } else {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Reads the current call state from TelephonyManager rather than from the intent's
            // extras.
            switch (telephony.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    ringing = true;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // OFFHOOK after RINGING means the call was answered, so the service stops and
                    // the ringer is restored during the call; OFFHOOK without a prior ring, such
                    // as an outgoing call, is ignored.
                    if (ringing) {
                        if (!dualSim) {
                            ringing = false;
                            ((CallBlocker) context.getApplicationContext()).setEnabled(true);
                            Intent serviceIntent = new Intent(context, IncomingCallService.class);
                            context.stopService(serviceIntent);
                        } else {
                            // On dual-SIM phones the first matching broadcast only arms
                            // dualSimPending, and the next one stops the service. For example,
                            // RINGING, OFFHOOK (arms), IDLE (stops); or RINGING, IDLE (arms), IDLE
                            // (stops).
                            if (!dualSimPending) {
                                dualSimPending = true;
                                break;
                            } else {
                                dualSimPending = false;
                                ringing = false;
                                ((CallBlocker) context.getApplicationContext()).setEnabled(true);
                                Intent serviceIntent = new Intent(context, IncomingCallService.class);
                                context.stopService(serviceIntent);
                            }
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // IDLE without a preceding ring, for example after an outgoing call, leaves
                    // everything as it is.
                    if (!ringing) {
                        return;
                    }
                    // On a single-SIM phone the first IDLE after a ring stops the service and
                    // clears the ringing flag.
                    if (!dualSim) {
                        ringing = false;
                        ((CallBlocker) context.getApplicationContext()).setEnabled(true);
                        Intent serviceIntent = new Intent(context, IncomingCallService.class);
                        context.stopService(serviceIntent);
                    } else {
                        if (!dualSimPending) {
                            dualSimPending = true;
                            break;
                        } else {
                            dualSimPending = false;
                            ringing = false;
                            ((CallBlocker) context.getApplicationContext()).setEnabled(true);
                            Intent serviceIntent = new Intent(context, IncomingCallService.class);
                            context.stopService(serviceIntent);
                        }
                    }
                    break;
            }
        }
    }
}
