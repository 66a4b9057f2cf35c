/*
 * Drives the incoming-call path end to end under Robolectric. A phone-state broadcast reaches the
 * app's receivers, which start IncomingCallService; the test then runs that service and checks the
 * ringer mode, notifications, overlay windows and log rows it leaves. Each test starts with every
 * needed permission, block mode 1, a normal ringer, and a blacklist holding one exact number and
 * the pattern 691*. ring must come before hangUp, because hangUp looks for the stop request that
 * the receiver sends when the call goes idle.
 */
package com.prirolor.callblocker.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.prirolor.callblocker.R;
import com.prirolor.callblocker.general.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /**
     * Captured when the test instance is built, before any call to at, so restoreTimeZone can put
     * it back.
     */
    private final TimeZone systemTimeZone = TimeZone.getDefault();
    private Application app;
    private SharedPreferences prefs;
    private AudioManager audio;

    /** The host's contacts: one saved number, written as people write it. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers every query with the same single row, whatever the projection or selection,
            // so a caller matches only if the app looks past the spaces, dash and parentheses.
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[] {"690 000-(0009)"});
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void grantAndBlacklist() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_CONTACTS);
        ShadowSettings.setCanDrawOverlays(true);
        // On current Android versions, switching the ringer to silent needs do-not-disturb access,
        // so that access is granted here along with overlay drawing.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("pref_block_mode", "1").commit();
        audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        DatabaseManager db = new DatabaseManager(app).open();
        // One exact entry and one pattern; the pattern only blocks once pref_use_wild_card is on.
        db.execute("INSERT INTO user_black_list(numbers) VALUES ('6900000001')");
        db.execute("INSERT INTO user_black_list(numbers) VALUES ('691*')");
        db.close();
    }

    private void phoneState(int state, String extraState, String number) {
        // The shadow's call state is set before the broadcast, so a check through TelephonyManager
        // agrees with the intent's extra; idling the main looper delivers the broadcast before
        // this returns.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extraState)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A call rings: the receivers hear it, and the service that they start runs. */
    private ServiceController<IncomingCallService> ring(String number) {
        phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, number);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IncomingCallService.class.getName(), started.getComponent().getClassName());
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as the system would
        // for a first start.
        return Robolectric.buildService(IncomingCallService.class, started).create().startCommand(0, 1);
    }

    /** The call goes idle; true when the receiver stopped the service, which then ends. */
    private boolean hangUp(ServiceController<IncomingCallService> service) {
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        // A pending stop request means the receiver asked the service to stop; only then is it
        // destroyed, as the system would do.
        boolean stopped = shadowOf(app).getNextStoppedService() != null;
        if (stopped) {
            service.destroy();
        }
        return stopped;
    }

    private static List<String> log(Application app) {
        DatabaseManager db = new DatabaseManager(app).open();
        // The rows come back flattened into one list ordered by number; the tests read the first
        // row's number at index 1 and its hit count at index 3.
        ArrayList<String> rows = db.queryLogEntries("SELECT * FROM log ORDER BY numbers");
        db.close();
        return rows;
    }

    private List<View> overlays() {
        // Views currently added to the window manager and not yet removed; one view means an
        // overlay is on screen.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    /** Whether a ringing call from the number is blocked, as its log row tells. */
    private boolean blocks(String number) {
        List<String> before = log(app);
        ServiceController<IncomingCallService> service = ring(number);
        boolean stoppedBySelf = shadowOf(service.get()).isStoppedBySelf();
        hangUp(service);
        // The service stopping itself must match an unchanged log: a call that passes adds no row,
        // and a blocked one adds a row or bumps one. This holds only for block modes other than 0,
        // where the service both logs and stops itself.
        assertEquals(log(app).equals(before), stoppedBySelf);
        return !stoppedBySelf;
    }

    @Test
    public void blockedCallIsSilencedNotifiedLoggedAndEndsCleanly() {
        // With prefix +30, the caller +306900000001 loses its prefix and matches the stored
        // 6900000001, while the notification and its tag keep the full number.
        prefs.edit().putString("pref_country_prefix", "+30").commit();
        ServiceController<IncomingCallService> service = ring("+306900000001");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("CALL.BLOCKER.BLOCKED+306900000001", 0);
        assertEquals("2", notification.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("2"));
        assertEquals(app.getString(R.string.notification_blocked_number) + ": +306900000001, "
                        + app.getString(R.string.notification_reason_title) + ": "
                        + app.getString(R.string.notification_category_custom_blacklist) + ".",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("1", log(app).get(3));

        // The idle broadcast makes the receiver stop the service, and once it is torn down the
        // ringer is back to normal.
        assertTrue(hangUp(service));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // A second call from the same number bumps the existing row to two hits rather than adding
        // a row, and that row keeps the stripped number.
        ring("+306900000001");
        assertEquals("2", log(app).get(3));
        assertEquals("6900000001", log(app).get(1));
    }

    @Test
    public void blockModesActOnTheCall() {
        prefs.edit().putString("pref_block_mode", "2").commit();
        ring("6900000001");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        prefs.edit().putString("pref_block_mode", "3").commit();
        ServiceController<IncomingCallService> service = ring("6900000001");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // Mode 3 also puts an overlay on screen, which goes away when the call ends.
        assertEquals(1, overlays().size());
        assertTrue(hangUp(service));
        assertEquals(0, overlays().size());

        prefs.edit().putString("pref_block_mode", "0").commit();
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Mode 0 ends the call itself: the service stops on its own and the ringer is never
        // touched. The log still counts the call as this test's third block of 6900000001.
        service = ring("6900000001");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals("3", log(app).get(3));
        // Mode 0 has ended the call: the receiver leaves the service alone.
        assertFalse(hangUp(service));
    }

    @Test
    public void eachRuleDecidesWhetherACallIsBlocked() {
        // 691* alone blocks nothing until wild cards are on. The custom prefix *31# is stripped
        // first, so *31#6911234567 is checked as 6911234567, while 6921234567 matches no pattern.
        assertFalse(blocks("6911234567"));
        prefs.edit().putBoolean("pref_use_wild_card", true).putString("pref_custom_prefix", "*31#").commit();
        assertTrue(blocks("*31#6911234567"));
        assertFalse(blocks("6921234567"));

        // 5550123 is in the built-in list, which blocks only while pref_block_in_app_blacklist is
        // on.
        assertFalse(blocks("5550123"));
        prefs.edit().putBoolean("pref_block_in_app_blacklist", true).commit();
        assertTrue(blocks("5550123"));

        // An incoming number of -2 is a private caller: it passes by default, is blocked once
        // pref_block_private is on, and is logged under the log_number_null text.
        assertFalse(blocks("-2"));
        prefs.edit().putBoolean("pref_block_private", true).commit();
        assertTrue(blocks("-2"));
        assertEquals(app.getString(R.string.log_number_null), log(app).get(log(app).size() - 4));

        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // With only contacts allowed, +30 690-000-0009 counts as the contact saved as 690
        // 000-(0009) and rings through, while 6900000008 is not a contact and is blocked.
        prefs.edit().putBoolean("pref_block_non_contacts", true).commit();
        assertFalse(blocks("+30 690-000-0009"));
        assertTrue(blocks("6900000008"));

        prefs.edit().putBoolean("pref_enable_app", false).commit();
        assertFalse(blocks("6900000001"));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    /** Moves the default time zone so that the local time is now half a minute past hour:minute. */
    private static void at(int hour, int minute) {
        long day = 86400000L;
        // Takes the target local time plus 30 seconds, subtracts now, and reduces the result
        // modulo a day, then folds it into half a day either way. For example, at(23, 30) at
        // 10:00:00 UTC gives 84,630,000 minus 36,000,000, which is 48,630,000 ms. That exceeds
        // 43,200,000, so the offset is -37,770,000 ms, and the local time reads 23:30:30.
        long offset = Math.floorMod((hour * 60L + minute) * 60000L + 30000L - Instant.now().toEpochMilli(), day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "CallTest"));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(systemTimeZone);
    }

    @Test
    public void scheduleBlocksInsideItsWindowOnly() {
        // Times are written as hour:minute with no zero padding, and this window runs from 22:00
        // across midnight to 6:00. 6920000000 is on no list, so only the schedule can block it.
        prefs.edit().putBoolean("pref_enable_schedule", true)
                .putString("schedule_time_from", "22:0").putString("schedule_time_to", "6:0").commit();
        at(23, 30);
        assertTrue(blocks("6920000000"));
        at(5, 0);
        assertTrue(blocks("6920000000"));
        at(12, 0);
        assertFalse(blocks("6920000000"));
        // The bounds are outside the window.
        at(22, 0);
        assertFalse(blocks("6920000000"));

        prefs.edit().putString("schedule_time_from", "9:0").putString("schedule_time_to", "17:0").commit();
        assertFalse(blocks("6920000000"));
        at(12, 0);
        assertTrue(blocks("6920000000"));
        at(17, 0);
        assertFalse(blocks("6920000000"));
    }

    @Test
    public void restartWithoutACallEndsCleanly() {
        ServiceController<IncomingCallService> service = Robolectric.buildService(IncomingCallService.class).create();
        // The system passes a null intent when it restarts a sticky service that has no pending
        // start; with no call to handle, the service must stop itself.
        service.get().onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void callOverWaitsForTheSecondChangeOnDualSim() {
        prefs.edit().putBoolean("pref_dual_sim_phone", true).commit();
        ServiceController<IncomingCallService> service = ring("6900000001");
        // On a dual-SIM phone, the first change after ringing, here off-hook, does not end the
        // handling; only the next change, to idle, stops the service.
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertNull(shadowOf(app).getNextStoppedService());
        assertTrue(hangUp(service));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void privateCallsGetABlackScreenWithAClosingButton() {
        prefs.edit().putBoolean("pref_private_calls", true).commit();
        // With pref_private_calls on, a ringing call from a number on no list gets an overlay
        // window, which its close button removes.
        ring("6990000000");
        assertEquals(1, overlays().size());
        overlays().get(0).findViewById(R.id.button_close).performClick();
        assertEquals(0, overlays().size());
    }
}
