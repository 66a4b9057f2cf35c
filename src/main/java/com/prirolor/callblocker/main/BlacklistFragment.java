/*
 * Manages the list of blocked numbers kept in the numbers column of the user_black_list table.
 * onCreateView loads and sorts every stored number into phoneNumbers, and an ArrayAdapter shows
 * that same list. Each later change follows the same steps: write the SQL through a new
 * DatabaseManager that is opened and closed for that one operation, then update phoneNumbers and
 * notify the adapter so the screen matches the table. Numbers are added with the Enter key, edited
 * from a long-press context menu, deleted by tapping a row, or all deleted from the options menu.
 * Typed text is trimmed, and its single quotes are doubled before it is placed in SQL.
 */
package com.prirolor.callblocker.main;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.prirolor.callblocker.R;
import com.prirolor.callblocker.general.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;

// blacklisted phone list management
public class BlacklistFragment extends Fragment {

    private ListView listView;
    /**
     * Set by onCreateView; containsNumber reads the typed number from it.
     */
    private EditText phoneInput;
    /**
     * loadPhones replaces this list with the query result, and the adapter wraps that same object,
     * so loadPhones must run before the adapter is built. After each add or edit the list is
     * re-sorted case-insensitively.
     */
    private ArrayList<String> phoneNumbers = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private Context context;

    // db
    private DatabaseManager dbHelper;
    /**
     * Each database step stores its SQL string here just before running it.
     */
    private String lastQuery = "";

    /**
     * True picks LENGTH_SHORT and false picks LENGTH_LONG; a null Boolean would throw when it is
     * unboxed.
     */
    private void showToast(String text, Boolean shortLength) {
        int length = shortLength ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        Toast.makeText(context, text, length).show();
    }

    // make sure phone number doesn't already exist
    private boolean containsNumber(ArrayList<?> phones) {
        // Compares the trimmed input with each entry using exact, case-sensitive equals, so " 123
        // " matches "123" but "abc" does not match "ABC". An empty list returns false.
        for (int i = 0; i < phones.size(); ++i) {
            if (phoneInput.getText().toString().trim().equals(phones.get(i)))
                return true;
        }

        return false;
    }

    private String escapeQuotes(String string) {
        // Doubles each single quote so the text can sit inside a SQL string literal, e.g. a'b
        // becomes a''b.
        return string.replace("'", "''");
    }

    private void showEditDialog(final int phonePos) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View editDialogView = layoutInflater.inflate(R.layout.dialog_edit_phone, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(editDialogView);
        final EditText phoneField = editDialogView.findViewById(R.id.et_input_phone);
        // Pre-fills the field with the number at phonePos so the user edits the current value.
        phoneField.setText(phoneNumbers.get(phonePos));

        builder.setPositiveButton(getResources().getString(R.string.dialog_ok),
                (dialog, which) -> {
                    Boolean shortLength;
                    String toastText;

                    // If the field is blank after trimming, the table and the list are left
                    // unchanged and only a toast is shown.
                    if (phoneField.getText().toString().trim().equals("")) {
                        toastText = getResources().getString(R.string.no_phone_no_change);
                        shortLength = true;
                    } else {
                        String phone = escapeQuotes(phoneField.getText().toString().trim());
                        String oldPhone = phoneNumbers.get(phonePos);
                        // The old value is escaped as well because it is embedded in the WHERE
                        // clause; the UPDATE rewrites every row whose numbers equals it.
                        oldPhone = escapeQuotes(oldPhone);
                        dbHelper = new DatabaseManager(context);
                        dbHelper.open();
                        lastQuery = "UPDATE user_black_list SET numbers='" + phone + "' WHERE" +
                                " numbers='" + oldPhone + "'";
                        dbHelper.execute(lastQuery);
                        dbHelper.close();
                        // The list stores the trimmed text without escaping, which is the value
                        // the table holds once SQL reads the doubled quotes back as single ones.
                        phoneNumbers.set(phonePos, phoneField.getText().toString().trim());
                        // Re-sorting can move the edited entry to a different row, so phonePos no
                        // longer refers to it after this line.
                        Collections.sort(phoneNumbers, String.CASE_INSENSITIVE_ORDER);
                        adapter.notifyDataSetChanged();
                        toastText = getResources().getString(R.string.success_edit);
                        shortLength = true;
                    }

                    showToast(toastText, shortLength);
                });
        builder.setNegativeButton(getResources().getString(R.string.dialog_cancel),
                null);
        builder.show();
    }

    private void addPhone() {
        // add num to blacklist if not empty, error if empty
        String toastText;
        Boolean shortLength;

        // An empty result here shows an error on the field and skips the duplicate check and the
        // database.
        String phone = phoneInput.getText().toString().trim();
        if (phone.equals("")) {
            phoneInput.setError(getResources().getString(R.string.et_set_error_empty_phone));
        } else if (containsNumber(phoneNumbers)) {
            // A duplicate clears the field and shows a toast, with no write.
            phoneInput.setText("");

            // show duplicate text
            toastText = getResources().getString(R.string.duplicate);
            shortLength = true;
            showToast(toastText, shortLength);
        } else {
            phone = escapeQuotes(phone);
            lastQuery = "INSERT INTO user_black_list(numbers) VALUES ('" + phone + "')";
            dbHelper = new DatabaseManager(context);
            dbHelper.open();
            dbHelper.execute(lastQuery);
            dbHelper.close();
            phoneNumbers.add(phoneInput.getText().toString().trim());
            Collections.sort(phoneNumbers, String.CASE_INSENSITIVE_ORDER);
            adapter.notifyDataSetChanged();

            // show success
            toastText = getResources().getString(R.string.success_add);
            shortLength = true;
            showToast(toastText, shortLength);
            // Clearing the field after success means a second Enter press will not add the same
            // number again.
            phoneInput.setText("");
        }
    }

    private void deleteAllPhones() {
        // The confirmation dialog appears only when there is something to delete; otherwise a
        // warning toast is shown.
        if (phoneNumbers.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getResources().getString(R.string.confirm_delete_all_phones));
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.dialog_delete),
                    (dialog, which) -> {
                        // Clears the in-memory list and then empties the whole table, so both end
                        // up empty before the adapter refreshes.
                        phoneNumbers.clear();
                        lastQuery = "DELETE FROM user_black_list";
                        dbHelper = new DatabaseManager(context);
                        dbHelper.open();
                        dbHelper.execute(lastQuery);
                        dbHelper.close();
                        showToast(getResources().getString(R.string.success_delete_all_phones), true);
                        adapter.notifyDataSetChanged();
                    });
            builder.setNegativeButton(getResources().getString(R.string.dialog_cancel),
                    null);
            builder.show();
        } else {
            // show error empty list
            showToast(getResources().getString(R.string.warning_empty_phones), true);
        }
    }

    private void setupKeyListener() {
        phoneInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Only ACTION_DOWN triggers an add, so one Enter press adds once even though a
                    // key-up event follows. Returning false lets the EditText handle the key as
                    // usual.
                    addPhone();
                }
                return false;
            }
        });
    }

    private void setupItemClickListener() {
        // delete phone if selected
        listView.setOnItemClickListener((parent, view, position, id) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getResources().getString(R.string.confirm_delete) + " "
                    + phoneNumbers.get(position) +
                    getResources().getString(R.string.questionmark));
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.dialog_delete),
                    (dialog, which) -> {
                        // Reads the entry at the tapped position again when the user confirms. The
                        // DELETE removes every row equal to that number, then that position is
                        // removed from the list.
                        String phone = phoneNumbers.get(position);
                        phone = escapeQuotes(phone);
                        dbHelper = new DatabaseManager(context);
                        dbHelper.open();
                        lastQuery = "DELETE FROM user_black_list WHERE numbers = '" + phone + "'";
                        dbHelper.execute(lastQuery);
                        dbHelper.close();
                        showToast(getResources().getString(R.string.success_delete), true);
                        phoneNumbers.remove(position);
                        adapter.notifyDataSetChanged();
                    });
            builder.setNegativeButton(getResources().getString(R.string.dialog_cancel),
                    null);
            builder.show();
        });
    }

    public static BlacklistFragment newInstance() {
        return new BlacklistFragment();
    }

    private void loadPhones() {
        dbHelper = new DatabaseManager(context);
        dbHelper.open();
        // Selects all columns, but queryColumn collects only the numbers column.
        lastQuery = "SELECT * FROM user_black_list";
        String column = "numbers";
        phoneNumbers = dbHelper.queryColumn(lastQuery , column);
        dbHelper.close();

        // sort list
        Collections.sort(phoneNumbers, String.CASE_INSENSITIVE_ORDER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The context comes from the container, so container must be non-null when this runs.
        context = container.getContext();
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_blacklist, container, false);
        // Keeps the soft keyboard hidden when this page is shown, even though it has a text field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        phoneInput = view.findViewById(R.id.et_phone_number);
        listView = view.findViewById(R.id.lv_phones);

        loadPhones();

        adapter = new ArrayAdapter<>(context,
                R.layout.adapter_add_phone, phoneNumbers);
        listView.setAdapter(adapter);

        setupItemClickListener();
        setupKeyListener();
        // Makes a long press on a row call onCreateContextMenu, which offers the edit item.
        registerForContextMenu(listView);

        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(getResources().getString(R.string.context_options));
        // Item id 1 is the one the case 1 in onContextItemSelected checks.
        menu.add(0, 1, 1, getResources().getString(R.string.context_menu_edit));
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The position of the long-pressed row, passed to showEditDialog as the list index to
        // edit.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();

        switch (menuItem.getItemId()) {
            case 1:
                showEditDialog(menuInfo.position);
                return true;
            default:
                // Any item id other than 1 is passed to the superclass.
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_settings:
                // Returning false leaves Settings to another handler, because this fragment does
                // not handle it.
                return false;
            case R.id.action_delete_all:
                deleteAllPhones();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
