/*
 * Decides whether a ringing call should be blocked and carries out the chosen block action.
 * onStart reads the number and every preference, saves the ringer mode and silences or vibrates,
 * then runs the checks in order: private or hidden caller, schedule, non-contact, custom
 * blacklist, in-app list. The first match sets blockCategory, and handleCall ends the call or
 * shows a black overlay, then notifies and logs. When nothing matches, the service stops itself at
 * once; otherwise it keeps running until ListenToPhoneStateReceiver stops it, and onDestroy
 * restores the ringer and removes the overlay. The checks share state through fields:
 * incomingNumber is normalized in place while rawNumber keeps the caller's form.
 */
package com.prirolor.callblocker.call;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telecom.TelecomManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.codes.NumberCodes;

import com.prirolor.callblocker.R;
import com.prirolor.callblocker.general.DatabaseManager;
import com.prirolor.callblocker.main.CallBlocker;
import com.prirolor.callblocker.main.MainActivity;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class IncomingCallService extends Service {

    /**
     * After onStart it holds the normalized number (spaces, hyphens, country prefix and custom
     * prefix removed); the list checks and the log use this form.
     */
    private String incomingNumber;
    private Boolean enabled;
    private Boolean showNotification;
    private Boolean blockPrivate;
    private String blockMode;
    /**
     * Set only when the app is enabled, and restored in onDestroy.
     */
    private int previousRingerMode;
    /**
     * The number before normalization, used for contact matching, notification text and the
     * notification tag; stays null for a caller without a number.
     */
    private String rawNumber;
    private String sqlQuery;
    private Context context;
    private DatabaseManager dbHelper;
    private Boolean isHiddenNumber = false;
    private WindowManager windowManager;
    private View blackScreenView;
    /**
     * Guards against adding the overlay twice, since both the privateCalls option and block mode
     * "3" call showBlackScreen.
     */
    private Boolean blackScreenShown = false;
    private Boolean useWildCard;
    private Boolean privateCalls;
    /**
     * Set by stopServiceNow so onDestroy still runs its cleanup when the application flag is off.
     */
    private Boolean stopRequested = false;
    /**
     * Label of the rule that matched, shown in the notification and written to the log.
     */
    private String blockCategory = "";
    private String scheduleFrom;
    private String scheduleTo;
    /**
     * Created in isScheduleBlocked; parseTime depends on it being set first.
     */
    private SimpleDateFormat timeFormat;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cleanup runs when this service was enabled and the phone state receiver has set the
        // application flag, or when the service stopped itself.
        if ((enabled != null && enabled && ((CallBlocker) getApplication()).getEnabled()) || stopRequested) {
            AudioManager audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The ringer mode is saved only while the app is enabled, so only then is it restored.
            if (enabled) audiomanager.setRingerMode(previousRingerMode);
            // In black-screen mode the overlay is removed here; with privateCalls on, it is
            // removed by the branch below instead.
            if (blockMode.equals("3") && !privateCalls) {
                if (windowManager != null) {
                    windowManager.removeView(blackScreenView);
                    windowManager = null;
                }
            }
            if (((CallBlocker) getApplication()).getEnabled()) {
                if (privateCalls) {
                    if (windowManager != null) {
                        windowManager.removeView(blackScreenView);
                        windowManager = null;
                    }
                }
            }
            ((CallBlocker) getApplicationContext()).setEnabled(false);
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startid) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channel "2" is also used by showBlockNotification, so it is created here before
                // any block notification is posted on O+.
                NotificationChannel channel
                        = new NotificationChannel("2", getResources().getString(R.string.foreground_service_channel), NotificationManager.IMPORTANCE_DEFAULT);
                getSystemService(NotificationManager.class).createNotificationChannel(channel);
                Intent notificationIntent = new Intent(this, MainActivity.class);
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, notificationIntent, 0);
                NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "2")
                        .setContentTitle(getResources().getString(R.string.notification_service_title))
                        .setContentText(getResources().getString(R.string.notification_service_content))
                        .setSmallIcon(R.drawable.ic_notification_service)
                        .setContentIntent(pendingIntent);

                // Must run soon after the receiver's startForegroundService, or the system treats
                // the service as failing to go foreground.
                startForeground(2, notification.build());
            }
            this.incomingNumber = intent.getStringExtra("INCOMING_NUMBER");
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            enabled = sharedPref.getBoolean("pref_enable_app", true);
            showNotification = sharedPref.getBoolean("pref_show_notification", true);
            blockPrivate = sharedPref.getBoolean("pref_block_private", false);
            Boolean allListedNumbers = sharedPref.getBoolean("pref_block_in_app_blacklist", false);
            Boolean enableCustomBlacklist = sharedPref.getBoolean("pref_custom_blacklist", true);
            String prefix = sharedPref.getString("pref_custom_prefix", "");
            String phonePrefix = sharedPref.getString("pref_country_prefix", "");
            Boolean nonContactsMode = sharedPref.getBoolean("pref_block_non_contacts", false);
            Boolean sleepMode = sharedPref.getBoolean("pref_enable_schedule", false);
            scheduleFrom = sharedPref.getString("schedule_time_from", "13:00");
            scheduleTo = sharedPref.getString("schedule_time_to", "18:00");
            blockMode = sharedPref.getString("pref_block_mode", "0");
            useWildCard = sharedPref.getBoolean("pref_use_wild_card", false);
            privateCalls = sharedPref.getBoolean("pref_private_calls", false);

            // With privateCalls on, the overlay appears for every ringing call, before the enabled
            // flag or any rule is checked.
            if (privateCalls) {
                showBlackScreen(this);
            }

            if (enabled) {
                AudioManager audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                previousRingerMode = audiomanager.getRingerMode();
                // The ringer changes before any rule runs: "1" and "3" silence, "2" vibrates, and
                // "0" leaves it because handleCall ends the call. When no rule matches,
                // stopServiceNow leads to onDestroy restoring previousRingerMode.
                if (blockMode.equals("1") || blockMode.equals("3")) {
                    audiomanager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                } else if (blockMode.equals("2")) {
                    audiomanager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                }
                isHiddenNumber = false;
                if (incomingNumber != null) {
                    if (incomingNumber.equals("-1") || incomingNumber.equals("-2") || incomingNumber.equals("-3")) {
                        //hidden numbers may arrive as -1, -2 or -3 instead of null
                        isHiddenNumber = true;
                    }
                }
                // A private block skips the number rules and returns like any other block; the
                // phone state receiver stops the service when the call leaves the ringing state.
                if ((incomingNumber == null && blockPrivate) || (isHiddenNumber && blockPrivate)) {
                    blockCategory = getResources().getString(R.string.notification_category_private);
                    handleCall(this, blockMode);
                    return;
                }
                if (incomingNumber != null) {
                    //remove spaces & hyphens
                    rawNumber = incomingNumber;
                    // Example: "+49 151-234" with country prefix "+49" becomes "+49151234", then
                    // "151234".
                    incomingNumber = incomingNumber.replace(" ", "").replace("-", "");
                    //strip the country prefix
                    int phonePrefixLength = phonePrefix.length();
                    // The strict comparison leaves a number that is no longer than the prefix
                    // whole.
                    if (incomingNumber.length() > phonePrefixLength) {
                        if (incomingNumber.startsWith(phonePrefix)) {
                            incomingNumber = incomingNumber.substring(phonePrefixLength, incomingNumber.length());
                        }
                    }
                    //remove the user defined prefix
                    incomingNumber = incomingNumber.replace(prefix, "");
                    //time based sleeping mode
                    Boolean blocked = isScheduleBlocked(sleepMode);
                    if (!blocked) {
                        //non contacts
                        blocked = isNonContactBlocked(this, nonContactsMode);
                    }
                    if (!blocked) {
                        //custom blacklist
                        blocked = isCustomBlacklisted(this, enableCustomBlacklist);
                    }
                    if (!blocked) {
                        //in-app blacklist
                        blocked = isInAppBlocked(allListedNumbers);
                    }
                    if (blocked) {
                        handleCall(this, blockMode);
                        return;
                    }
                }
            }
            // Reached when the app is disabled, when no rule matched, or when the number is null
            // and private blocking is off.
            stopServiceNow();
        } else
            stopSelf();
    }

    /**
     * checkWhat 0 checks READ_CONTACTS; any other value checks the overlay permission.
     */
    private Boolean checkPermission(Context context, int checkWhat) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        this.context = context;
        if (checkWhat == 0) {
            return context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        } else {
            return Settings.canDrawOverlays(context);
        }
    }

    private Boolean isNonContactBlocked(Context context, Boolean nonContactsMode) {
        if (nonContactsMode) {
            this.context = context;
            // Without contacts permission the rule cannot decide and returns false, so the call is
            // not blocked by it.
            if (checkPermission(context, 0)) {
                ArrayList<String> contactNumbers = new ArrayList<>();
                ContentResolver cr = getContentResolver();
                Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                if (cur != null) {
                    while (cur.moveToNext()) {
                        String number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        if (null != number) {
                            // Contact numbers lose whitespace, hyphens and parentheses, then are
                            // compared with rawNumber as phone numbers, so formatting and a
                            // country code on either side do not matter.
                            String formattedNumber = number.replaceAll("[\\s\\-()]", "");
                            contactNumbers.add(formattedNumber);
                        }
                    }
                    cur.close();
                }
                // Blocked unless some contact matches; with no contacts at all, every caller with
                // a number counts as a non-contact.
                Boolean isBlocked = true;
                for (int i = 0; i < contactNumbers.size(); i++) {
                    if (PhoneNumberUtils.compare(contactNumbers.get(i), rawNumber)) {
                        isBlocked = false;
                        break;
                    }
                }
                if (isBlocked)
                    blockCategory = getResources().getString(R.string.notification_category_non_contact);
                return isBlocked;
            }
        }
        return false;
    }

    private Boolean isInAppBlocked(Boolean inAppList) {
        if (inAppList) {
            NumberCodes numberCodes = new NumberCodes();
            String[] codes = numberCodes.getCodes();
            for (String code : codes) {
                // Compares the normalized number with each code as a whole string, ignoring case,
                // so partial matches never block.
                if (code.equalsIgnoreCase(incomingNumber)) {
                    blockCategory = getResources().getString(R.string.notification_category_in_app);
                    return true;

                }
            }
        }
        return false;
    }

    /**
     * An unparseable stored time returns Date(0) instead of throwing, so the comparisons still
     * run.
     */
    private Date parseTime(String time) {
        try {
            return timeFormat.parse(time);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    private boolean isWithinSchedule() {
        Calendar c = Calendar.getInstance();
        // Hour and minute are not zero-padded, for example 9:05 gives "9:5"; parsing with HH:mm
        // still reads it as 09:05.
        String currentTime = c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
        Date current = parseTime(currentTime);
        Date from = parseTime(scheduleFrom);
        Date to = parseTime(scheduleTo);
        // An end before the start means an overnight window. With 22:00 to 06:00, 23:30 matches
        // the first half and 03:00 the second. Every bound is exclusive, so exactly 22:00, 23:59
        // and 00:00 are not blocked; with the default 13:00 to 18:00, 15:00 is blocked and 13:00
        // is not.
        if (to.before(from)) {
            Date fromEndOfDay = parseTime("23:59");
            Date toStartOfDay = parseTime("00:00");
            return (from.before(current) && fromEndOfDay.after(current))
                    || (toStartOfDay.before(current) && to.after(current));
        }
        return from.before(current) && to.after(current);
    }

    private Boolean isScheduleBlocked(Boolean sleepMode) {
        if (sleepMode) {
            // Creating timeFormat here ensures parseTime has a formatter before isWithinSchedule
            // calls it.
            timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
            Boolean sleepTime = isWithinSchedule();
            if (sleepTime) {
                blockCategory = getResources().getString(R.string.notification_category_sleep_time);
            }
            return sleepTime;
        }
        return false;
    }

    private Boolean isCustomBlacklisted(Context context, Boolean enableCustomBlacklist) {
        Boolean customBlacklist = false;
        if (enableCustomBlacklist) {
            this.context = context;
            // LIKE without wildcards acts as an exact match on the stored entry.
            sqlQuery = "SELECT numbers FROM user_black_list WHERE numbers like '" + escapeSql(incomingNumber) + "' LIMIT 1";
            dbHelper = new DatabaseManager(this.context);
            dbHelper.open();
            customBlacklist = dbHelper.hasRows(sqlQuery);
            if (!customBlacklist) {
                // Each pass drops one trailing digit and looks for an entry of the shortened
                // number plus a literal "*". For 5551234 it tries "555123*", "55512*" and so on
                // down to "*", so an entry "555*" blocks every number starting with 555.
                if (useWildCard) {
                    String wildCardNumber = incomingNumber;
                    int length = wildCardNumber.length();
                    for (int i = 0; i < length; i++) {
                        wildCardNumber = wildCardNumber.substring(0, wildCardNumber.length() - 1);
                        sqlQuery = "SELECT numbers FROM user_black_list WHERE numbers like '" + escapeSql(wildCardNumber) + "*' LIMIT 1";
                        customBlacklist = dbHelper.hasEntries(sqlQuery);
                        if (customBlacklist) {
                            break;
                        }
                    }

                }
            }
            // The helper is opened and closed within this call; logCall opens its own.
            dbHelper.close();
            if (customBlacklist) {
                blockCategory = getResources().getString(R.string.notification_category_custom_blacklist);
            }
        }
        return customBlacklist;
    }

    private void handleCall(Context context, String blockMode) {
        this.context = context;
        // Mode "0" ends the call and asks the service to stop; the notification and log below
        // still run, because stopSelf does not return from this method. Mode "3" adds the overlay,
        // and modes "1" and "2" rely on the ringer change made in onStart.
        if (blockMode.equals("0")) {
            endCall();
            stopServiceNow();
        } else if (blockMode.equals("3")) {
            showBlackScreen(this);
        }
        if (showNotification) {
            String notification = "";
            // Uses the same private-caller condition as onStart, so private calls show a category
            // instead of a number.
            if ((incomingNumber == null && blockPrivate) || (isHiddenNumber && blockPrivate)) {
                notification = getResources().getString(R.string.notification_blocked_number) + ": " + getResources().getString(R.string.notification_category_private);
            } else {
                notification = getResources().getString(R.string.notification_blocked_number) + ": " + rawNumber
                        + ", " + getResources().getString(R.string.notification_reason_title)
                        + ": " + blockCategory + ".";
            }
            showBlockNotification(this, notification);
        }
        logCall(this);
    }

    /**
     * Keeps one log row per number, holding a hit counter and a newline-joined list of block
     * times.
     */
    private void logCall(Context context) {
        this.context = context;
        String number = incomingNumber;
        Calendar currentDate = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateNow = formatter.format(currentDate.getTime());
        // Private and hidden callers are logged under a single label, so they share one row.
        if (incomingNumber == null && blockPrivate) {
            number = getResources().getString(R.string.log_number_null);
        } else if (isHiddenNumber && blockPrivate) {
            number = getResources().getString(R.string.log_number_null);
        }
        dbHelper = new DatabaseManager(this.context);
        dbHelper.open();
        int count = 1;
        String dbDates = "";
        sqlQuery = "SELECT numbers,hits,dates FROM log WHERE numbers like '" + escapeSql(number) + "' LIMIT 1";
        ArrayList<String> dbData = dbHelper.queryHitStats(sqlQuery, true);
        int rowCount = dbData.size();
        // A two-element result is read as hits and dates of an existing row. Example: hits "3" and
        // dates "A" become count 4 and "A" plus a newline plus the current time. An unparseable
        // hits value leaves count at 1, which becomes 2.
        if (rowCount == 2) {
            String dbHits = dbData.get(0);
            try {
                count = Integer.parseInt(dbHits);
            } catch (NumberFormatException ex) {
                //do nothing
            }
            count = count + 1;
            dbDates = dbData.get(1);
            dbDates = dbDates + "\n" + dateNow;
        }
        if (dbDates.equals("")) {
            dbDates = dateNow;
        }
        if (rowCount == 2) {
            sqlQuery = "UPDATE log SET "
                    + "date = '" + dateNow + "', "
                    + "numbers = '" + escapeSql(number) + "', "
                    + "category = '" + escapeSql(blockCategory) + "', "
                    + "hits = '" + count + "', "
                    + "dates = '" + escapeSql(dbDates) + "' WHERE "
                    + "numbers = '" + escapeSql(number) + "'";
        } else {
            sqlQuery = "INSERT INTO log"
                    + " (date, numbers, "
                    + "category, "
                    + "hits, dates"
                    + ")  VALUES ('" + dateNow + "', '" + escapeSql(number) + "', '" + escapeSql(blockCategory) + "', "
                    + count + ", '" + escapeSql(dbDates) + "')";
        }
        dbHelper.execute(sqlQuery);
        dbHelper.close();
    }

    private void endCall() {
        // From P on, TelecomManager.endCall is used; earlier versions reach the telephony service
        // through reflection, and any failure there only shows a toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
            telecomManager.endCall();
        } else {
            Class clazz = null;
            try {
                clazz = Class.forName("com.android.internal.telephony.ITelephony");
                Class clazzStub = clazz.getClasses()[0];
                Class serviceManagerClazz = Class.forName("android.os.ServiceManager");
                Class serviceManagerNativeClazz = Class.forName("android.os.ServiceManagerNative");
                Method getService = serviceManagerClazz.getMethod("getService", String.class);
                Method tempInterfaceMethod = serviceManagerNativeClazz.getMethod("asInterface", IBinder.class);
                Binder tmpBinder = new Binder();
                tmpBinder.attachInterface(null, "fake");
                Object serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);
                IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
                Method serviceMethod = clazzStub.getMethod("asInterface", IBinder.class);
                Object telephonyObject = serviceMethod.invoke(null, retbinder);
                Method endCallMethod = clazz.getMethod("endCall");
                endCallMethod.invoke(telephonyObject);
            } catch (Exception e) {
                showToast(this, getResources().getString(R.string.error_on_itelephony));
            }
        }
    }

    private void showBlackScreen(Context context) {
        if (!blackScreenShown) {
            this.context = context;
            // Without overlay permission nothing is shown and blackScreenShown stays false, so a
            // later call may try again.
            if (checkPermission(context, 1)) {
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
                blackScreenView = inflater.inflate(R.layout.layout_black_screen, null);
                Button closeButton = blackScreenView.findViewById(R.id.button_close);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Nulling windowManager after removal keeps onDestroy from removing the
                        // same view a second time.
                        if (windowManager != null) {
                            windowManager.removeView(blackScreenView);
                            windowManager = null;
                        }
                    }
                });
                WindowManager.LayoutParams params = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A 1024 by 1024 pixel window at 0,0; FLAG_NOT_TOUCH_MODAL lets touches
                    // outside it reach the windows below.
                    params = new WindowManager.LayoutParams(
                            1024,
                            1024,
                            0,
                            0,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                            PixelFormat.RGBA_8888);
                } else {
                    // Before O, TYPE_PRIORITY_PHONE is used in place of TYPE_APPLICATION_OVERLAY,
                    // which exists only from O.
                    params = new WindowManager.LayoutParams(
                            1024,
                            1024,
                            0,
                            0,
                            WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                            PixelFormat.RGBA_8888);
                }
                windowManager.addView(blackScreenView, params);
                blackScreenShown = true;
            }
        }
    }

    private void showBlockNotification(Context c, String message) {
        this.context = c;
        // A time-based request code gives each notification its own PendingIntent.
        int requestCode = (int) System.currentTimeMillis();
        String appName = this.context.getResources().getString(R.string.app_name);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this.context, "2")
                .setSmallIcon(R.drawable.ic_notification)
                .setTicker(message)
                .setContentTitle(appName)
                .setContentText(message)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX);
        Intent intent = new Intent(this.context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("CALL.BLOCKER.BLOCKED" + rawNumber);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this.context, requestCode, intent, 0);
        intent.setData(Uri.parse("CALL.BLOCKER.BLOCKED" + rawNumber));
        notification.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(NOTIFICATION_SERVICE);
        // The tag includes rawNumber with id 0, so repeated blocks of one number replace its
        // notification while different numbers each get their own; a null rawNumber gives the tag
        // suffix "null".
        notificationManager.notify("CALL.BLOCKER.BLOCKED" + rawNumber, 0 , notification.build());
    }

    private void stopServiceNow() {
        // The flag must be set before stopSelf, because onDestroy reads it to decide on cleanup.
        stopRequested = true;
        stopSelf();
    }

    private void showToast(Context c, String message) {
        this.context = c;
        Toast.makeText(c, message, Toast.LENGTH_LONG).show();
    }

    //doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
