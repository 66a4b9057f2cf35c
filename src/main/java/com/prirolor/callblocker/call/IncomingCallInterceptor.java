/*
 * Receives phone-state broadcasts and starts IncomingCallService when a call rings, passing the
 * caller's number in the "INCOMING_NUMBER" extra. Nothing happens unless checkPermissions passes.
 * From Android O on, the service is started as a foreground service, and only broadcasts that
 * carry a non-null number count. On older versions, repeated broadcasts of the same state are
 * dropped through the static lastCallState, and the service may start with a null number.
 */
package com.prirolor.callblocker.call;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

public class IncomingCallInterceptor extends BroadcastReceiver {

    /**
     * Static so that the last seen state outlives any single receiver instance; only the pre-O
     * branch reads or writes it.
     */
    private static String lastCallState;

    private Boolean checkPermissions(Context context) {
        // Below M permissions are granted at install time, so no runtime check is possible or
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From P on, READ_CALL_LOG and ANSWER_PHONE_CALLS are also required; the service ends
            // calls on P+ through TelecomManager.endCall, which needs ANSWER_PHONE_CALLS.
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED
                    || !Settings.canDrawOverlays(context)) {
                return false;
            } else {
                return true;
            }
        } else {
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                    || !Settings.canDrawOverlays(context)) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!checkPermissions(context))
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String phoneNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // A broadcast without the number extra is ignored here, so on O+ a ringing call
                // with no number never reaches the service.
                if (phoneNumber != null) {
                    if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                        Intent serviceIntent = new Intent(context, IncomingCallService.class);
                        serviceIntent.putExtra("INCOMING_NUMBER", phoneNumber);
                        // On O+ a service started from the background must go foreground;
                        // IncomingCallService calls startForeground in onStart.
                        ContextCompat.startForegroundService(context, serviceIntent);
                    }
                }
            }
        } else {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // Only a change of state passes, so a repeated RINGING broadcast does not start the
            // service a second time.
            if (!state.equals(lastCallState)) {
                lastCallState = state;
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // The number may be null here; the service treats a null number as a private
                    // caller when private blocking is on.
                    String phoneNumber = bundle.getString("incoming_number");
                    if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                        Intent serviceIntent = new Intent(context, IncomingCallService.class);
                        serviceIntent.putExtra("INCOMING_NUMBER", phoneNumber);
                        context.startService(serviceIntent);
                    }
                }
            }
        }
    }
}
