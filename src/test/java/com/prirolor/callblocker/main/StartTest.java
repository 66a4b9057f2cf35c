/*
 * Robolectric tests of MainActivity's first and later launches: the application's crash-reporter
 * setup, the two tabs and four drawer items, the startup permission prompts, and the first-run
 * dialogs that depend on the stored "app_version" preference. The static helpers are shared with
 * UpdateTest. They find dialogs by their message text in ShadowDialog's record, and a button press
 * must be followed by idling the main looper before any assertion.
 */
package com.prirolor.callblocker.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.prirolor.callblocker.R;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The showing androidx AlertDialog whose message is the given text, or null. */
    static AlertDialog dialogWithMessage(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // getShownDialogs keeps every dialog shown during the test, so isShowing skips ones
            // already dismissed; a dialog without a message view is skipped, and contentEquals
            // compares the CharSequence without converting it first.
            if (dialog.isShowing() && message != null && text.contentEquals(message.getText())) {
                // The cast assumes the match is an androidx AlertDialog; a platform dialog with
                // the same message would throw ClassCastException here.
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The message of the dialog shown last. */
    static String latestMessage() {
        // Throws NullPointerException when no dialog has been shown yet or the latest one has no
        // message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a dialog button as a user would; its listener runs from the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Without draining the looper, assertions made right after press would still see the state
        // from before the button's listener ran.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity start() {
        // setup() drives the activity through create, start, resume and becoming visible, so the
        // dialogs and permission requests made at startup have already happened.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsTabsDrawerAndTheEulaOnlyOnce() {
        Context app = RuntimeEnvironment.getApplication();
        // The application object must be CallBlocker, which also configures crash reporting with
        // this mail target and toast mode.
        assertTrue(app instanceof CallBlocker);
        assertEquals("crash-reports@mail.example", ACRA.getConfig().mailTo());
        assertEquals(ReportingInteractionMode.TOAST, ACRA.getConfig().mode());
        assertNotNull(ACRA.getErrorReporter());

        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Log", pager.getAdapter().getPageTitle(0));
        assertEquals("Blacklist", pager.getAdapter().getPageTitle(1));
        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals(4, drawer.getAdapter().getCount());
        assertEquals("Search a number", drawer.getAdapter().getItem(0));
        assertEquals("About", drawer.getAdapter().getItem(3));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification channel must already exist right after the first start.
        assertNotNull(notifications.getNotificationChannel("2"));
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric does not grant notification-policy access by default, so the do-not-disturb
        // prompt appears on this start.
        assertNotNull(dialogWithMessage(app.getString(R.string.permission_system_do_not_disturb_needed_automatic)));
        // Simulates the system denying READ_PHONE_STATE for request code 1; the activity must
        // answer with its explanatory dialog.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNotNull(dialogWithMessage(app.getString(R.string.permission_read_phone_state_needed)));

        // Accepting the EULA stores the current version name, and that stored value is what stops
        // the EULA from appearing again.
        press(dialogWithMessage(app.getString(R.string.eula_text)), DialogInterface.BUTTON_POSITIVE);
        assertEquals("1.0 beta 3", PreferenceManager.getDefaultSharedPreferences(app).getString("app_version", ""));

        // With policy access granted and the version stored, a second start must add no dialog to
        // the shown count.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void anOlderVersionSeesTheChangelogOnce() {
        Context app = RuntimeEnvironment.getApplication();
        // A stored older version name leads to the changelog instead of the EULA, and accepting it
        // stores the current version.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_version", "1.0 beta 2").commit();
        start();
        assertNull(dialogWithMessage(app.getString(R.string.eula_text)));
        press(dialogWithMessage(app.getString(R.string.changelog_text)), DialogInterface.BUTTON_POSITIVE);
        assertEquals("1.0 beta 3", PreferenceManager.getDefaultSharedPreferences(app).getString("app_version", ""));
    }
}
