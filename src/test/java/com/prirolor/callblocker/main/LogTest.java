/*
 * Fills the log by starting IncomingCallService directly, skipping the receivers, then checks how
 * the main screen's log list shows it. Rows appear newest first, and hit counts show only above
 * one. The dates dialog opens only for a row with several dates. Single and full deletion both ask
 * for confirmation, and an emptied log shows its empty-log label.
 */
package com.prirolor.callblocker.main;

import static com.prirolor.callblocker.main.StartTest.dialogWithMessage;
import static com.prirolor.callblocker.main.StartTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prirolor.callblocker.R;
import com.prirolor.callblocker.call.IncomingCallService;
import com.prirolor.callblocker.general.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    /** A ringing call from the number reaches the call service, which blocks and logs it. */
    static void blockedCall(String number) {
        // The number travels in the INCOMING_NUMBER extra; the service is then created and started
        // with start id 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IncomingCallService.class)
                .putExtra("INCOMING_NUMBER", number);
        Robolectric.buildService(IncomingCallService.class, intent).create().startCommand(0, 1);
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A hidden view reads as null, so a hit count left out for a single call can be told apart
        // from shown text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void blockedCallsShowNewestFirstWithHitsAndDates() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_block_mode", "1").putString("app_version", "1.0 beta 3").commit();
        DatabaseManager db = new DatabaseManager(app).open();
        db.execute("INSERT INTO user_black_list(numbers) VALUES ('6900000001')");
        db.execute("INSERT INTO user_black_list(numbers) VALUES ('6900000002')");
        db.close();
        blockedCall("6900000001");
        // An older call, as the service logs it when the row is new.
        db.open();
        // Dates every existing row, which so far is only 6900000001's, back to 2020 so it sorts as
        // the oldest.
        db.execute("UPDATE log SET date = '2020-01-01 10:00:00'");
        db.close();
        blockedCall("6900000002");
        // Two calls from 6900000002 give one row with two hits.
        blockedCall("6900000002");

        MainActivity activity = StartTest.start();
        ListView list = activity.findViewById(R.id.lv_log);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty_log).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        View oldest = list.getAdapter().getView(1, null, list);
        assertEquals("6900000002", text(newest, R.id.tv_phone));
        assertEquals("2", text(newest, R.id.tv_hits));
        assertEquals(app.getString(R.string.notification_category_custom_blacklist), text(newest, R.id.tv_category));
        assertEquals("2020-01-01 10:00:00", text(oldest, R.id.tv_date));
        // A single hit leaves the count hidden.
        assertNull(text(oldest, R.id.tv_hits));

        // Two dates make a long text: a tap shows it; one date shows nothing.
        list.performItemClick(newest, 0, 0);
        db.open();
        // Element 1 holds the row's dates, one per line, so two calls give two lines.
        String dates = db.queryHitStats("SELECT hits, dates FROM log WHERE numbers = '6900000002'", true).get(1);
        db.close();
        assertEquals(2, dates.split("\n").length);
        press(dialogWithMessage(dates), DialogInterface.BUTTON_POSITIVE);
        list.performItemClick(oldest, 1, 0);
        // A row with a single date opens no dialog.
        assertNull(dialogWithMessage("2020-01-01 10:00:00"));

        newest.findViewById(R.id.btn_delete).performClick();
        press(dialogWithMessage(app.getString(R.string.confirm_delete_log)), DialogInterface.BUTTON_POSITIVE);
        // Deleting the newest row after confirmation leaves one row; delete-all then empties the
        // list, and a further delete-all only warns.
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.action_delete_all);
        press(dialogWithMessage(app.getString(R.string.confirm_delete_all_log)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        shadowOf(activity).clickMenuItem(R.id.action_delete_all);
        assertEquals(app.getString(R.string.warning_empty_log), ShadowToast.getTextOfLatestToast());
        // A freshly started screen shows the empty-log label.
        assertEquals(View.VISIBLE, StartTest.start().findViewById(R.id.tv_empty_log).getVisibility());
    }
}
