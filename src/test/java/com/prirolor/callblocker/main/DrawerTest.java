/*
 * Opens drawer rows by position and checks what each one leads to. Row 0 opens a search dialog
 * whose result message tells whether a number is in the user blacklist or the built-in list and
 * whether it would be blocked. Row 2 opens a help dialog that mails support, and row 3 an about
 * dialog that opens the website.
 */
package com.prirolor.callblocker.main;

import static com.prirolor.callblocker.main.StartTest.dialogWithMessage;
import static com.prirolor.callblocker.main.StartTest.press;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.prirolor.callblocker.R;
import com.prirolor.callblocker.general.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void start() {
        activity = StartTest.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Clicks with a null view and passes the position as the row id as well.
     */
    static void openDrawerItem(MainActivity activity, int position) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
    }

    private String search(String number) {
        openDrawerItem(activity, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input_phone)).setText(number);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The search result comes back as the message of the latest dialog.
        return StartTest.latestMessage();
    }

    private String text(int id) {
        return activity.getString(id);
    }

    @Test
    public void searchTellsWhereANumberIsAndWhetherItIsBlocked() {
        prefs.edit().putString("pref_country_prefix", "+30").commit();
        DatabaseManager db = new DatabaseManager(activity).open();
        db.execute("INSERT INTO user_black_list(numbers) VALUES ('6900000001')");
        db.execute("INSERT INTO user_black_list(numbers) VALUES ('691*')");
        db.close();

        // With prefix +30 and the spaces removed, +30 690 000 0001 becomes 6900000001 and matches;
        // the message joins the verdict and the reason with a blank line.
        assertEquals(text(R.string.phone_will_be_blocked) + "\n\n" + text(R.string.reason_of_block_user_blacklist),
                search("+30 690 000 0001"));
        // Without wild cards, 691* matches nothing, so 6911111111 is reported as on no list.
        assertEquals(text(R.string.phone_dont_exist_on_databases), search("6911111111"));
        prefs.edit().putBoolean("pref_use_wild_card", true).commit();
        assertEquals(text(R.string.phone_will_be_blocked) + "\n\n" + text(R.string.reason_of_block_user_blacklist),
                search("6911111111"));
        // With pref_custom_blacklist off, a stored number is still found but no longer blocked, so
        // only the reason is shown.
        prefs.edit().putBoolean("pref_custom_blacklist", false).commit();
        assertEquals(text(R.string.reason_of_block_user_blacklist), search("6900000001"));

        // 5550123 is in the built-in list, which blocks nothing until its preference is on; after
        // that, +305550123 is blocked once its prefix is stripped.
        assertEquals(text(R.string.reason_of_block_in_app_blacklist), search("5550123"));
        prefs.edit().putBoolean("pref_block_in_app_blacklist", true).commit();
        assertEquals(text(R.string.phone_will_be_blocked) + "\n\n" + text(R.string.reason_of_block_in_app_blacklist),
                search("+305550123"));
    }

    @Test
    public void emptySearchShowsTheError() {
        openDrawerItem(activity, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.et_input_phone);
        input.setText(" ");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(text(R.string.et_set_error_empty_phone), ShadowToast.getTextOfLatestToast());
        // A blank search both shows a toast and flags the field.
        assertEquals(text(R.string.et_set_error_empty_phone), input.getError().toString());
    }

    @Test
    public void helpMailsSupportAndAboutOpensTheWebsite() {
        openDrawerItem(activity, 2);
        // The help dialog's negative button starts a chooser wrapped around an ACTION_SENDTO mail
        // intent.
        press(dialogWithMessage(text(R.string.help_text)), DialogInterface.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());

        openDrawerItem(activity, 3);
        // The about dialog's negative button opens the website URL from resources in a view
        // intent.
        press(dialogWithMessage(text(R.string.about_text)), DialogInterface.BUTTON_NEGATIVE);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(text(R.string.website_url), browser.getData().toString());
    }
}
