/*
 * Drives the blacklist page of MainActivity through its own UI and compares what the list adapter
 * shows with what user_black_list stores. Numbers are added by pressing Enter in the input field,
 * edited through the context menu's dialog, removed by tapping a row and confirming, and cleared
 * through the delete-all menu item. Each test gets a fresh activity with the second pager page
 * selected before the views are looked up.
 */
package com.prirolor.callblocker.main;

import static com.prirolor.callblocker.main.StartTest.dialogWithMessage;
import static com.prirolor.callblocker.main.StartTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.prirolor.callblocker.R;
import com.prirolor.callblocker.general.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

    private MainActivity activity;
    private EditText input;
    private ListView list;

    @Before
    public void openBlacklistTab() {
        activity = StartTest.start();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        input = activity.findViewById(R.id.et_phone_number);
        list = activity.findViewById(R.id.lv_phones);
    }

    /**
     * Package-visible and static so other tests can read the table directly; rows are ordered by
     * number, matching the order the list shows.
     */
    static List<String> stored(Context context) {
        DatabaseManager db = new DatabaseManager(context).open();
        ArrayList<String> numbers = db.queryColumn("SELECT * FROM user_black_list ORDER BY numbers", "numbers");
        db.close();
        return numbers;
    }

    /**
     * Reads the adapter in order; the tests show it sorted, since 300 entered before 100 is listed
     * after it.
     */
    private List<String> shown() {
        List<String> numbers = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            numbers.add((String) adapter.getItem(i));
        }
        return numbers;
    }

    private void enter(String number) {
        input.setText(number);
        // A single key-down of Enter submits the field, which is then cleared.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void edit(int position, String number) {
        // Item id 1 reaches the edit action; getMenuInfo is overridden to supply the row position
        // that a long press would attach, since the fake item carries none.
        RoboMenuItem item = new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list, position, 0);
            }
        };
        // True means the activity handled the item and opened the edit dialog that the next lines
        // fill in.
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item));
        ((EditText) latestDialog().findViewById(R.id.et_input_phone)).setText(number);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private void tapAndConfirmDelete(int position) {
        list.performItemClick(null, position, 0);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void addEditAndDeleteNumbers() {
        enter("300");
        enter("100");
        assertEquals(Arrays.asList("100", "300"), shown());
        assertEquals("", input.getText().toString());

        // Position 1 holds 300, so 300 becomes 200; deleting position 0 then removes 100.
        edit(1, "200");
        assertEquals(Arrays.asList("100", "200"), shown());

        tapAndConfirmDelete(0);
        assertEquals(Arrays.asList("200"), shown());
        assertEquals(Arrays.asList("200"), stored(activity));
    }

    @Test
    public void emptyDuplicateAndBlankInputsChangeNothing() {
        // Spaces alone count as empty and put an error on the field instead of adding a row.
        enter("  ");
        assertEquals(activity.getString(R.string.et_set_error_empty_phone), input.getError().toString());

        enter("555");
        // The second 555 is refused with a toast and the field is still cleared; an edit to a
        // blank number changes nothing either.
        enter("555");
        assertEquals(activity.getString(R.string.duplicate), ShadowToast.getTextOfLatestToast());
        assertEquals("", input.getText().toString());

        edit(0, " ");
        assertEquals(activity.getString(R.string.no_phone_no_change), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("555"), shown());
        assertEquals(Arrays.asList("555"), stored(activity));
    }

    @Test
    public void numberWithQuoteIsStoredEditedAndDeleted() {
        // The apostrophe must survive insert, update and delete against the database.
        enter("O'Neil");
        assertEquals(Arrays.asList("O'Neil"), stored(activity));
        edit(0, "D'Arcy");
        assertEquals(Arrays.asList("D'Arcy"), stored(activity));
        tapAndConfirmDelete(0);
        assertEquals(0, stored(activity).size());
    }

    @Test
    public void deleteAllAsksOrWarnsWhenEmpty() {
        // With nothing stored, delete-all only warns; with two numbers it asks for confirmation
        // first.
        shadowOf(activity).clickMenuItem(R.id.action_delete_all);
        assertEquals(activity.getString(R.string.warning_empty_phones), ShadowToast.getTextOfLatestToast());

        enter("1");
        enter("2");
        shadowOf(activity).clickMenuItem(R.id.action_delete_all);
        AlertDialog confirm = dialogWithMessage(activity.getString(R.string.confirm_delete_all_phones));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, shown().size());
        assertEquals(0, stored(activity).size());
    }
}
