/*
 * Shows the call log stored in the log table, newest first. queryLogEntries returns a flat list in
 * which each log row takes five consecutive strings: date, number, category, hit count, and a
 * fifth text that a tap shows in full when it is longer than 20 characters. LogAdapter reads the
 * shared logEntries list in groups of five. Deleting one row or all rows runs SQL through a
 * DatabaseManager opened and closed for that one operation, then removes the same strings from the
 * list, updates the empty-state view and notifies the adapter.
 */
package com.prirolor.callblocker.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.prirolor.callblocker.R;
import com.prirolor.callblocker.general.DatabaseManager;

import java.util.ArrayList;

// call log list management
public class LogFragment extends Fragment {

    private ListView listView;
    private TextView emptyView;

    /**
     * Field f of row r is stored at index r*5+f; loadLogs replaces this list, and LogAdapter keeps
     * a reference to it.
     */
    private ArrayList<String> logEntries = new ArrayList<>();
    private LogAdapter adapter;
    private Context context;

    // db
    private DatabaseManager dbHelper;
    private String lastQuery = "";

    private void showToast(String text, Boolean shortLength) {
        int length = shortLength ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        Toast.makeText(context, text, length).show();
    }

    private String escapeQuotes(String string) {
        return string.replace("'", "''");
    }

    private void deleteAllLogs() {
        // The confirmation appears only when the list has entries; an empty list gives a warning
        // toast instead.
        if (logEntries.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getResources().getString(R.string.confirm_delete_all_log));
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.dialog_delete),
                    (dialog, which) -> {
                        logEntries.clear();
                        lastQuery = "DELETE FROM log";
                        dbHelper = new DatabaseManager(context);
                        dbHelper.open();
                        dbHelper.execute(lastQuery);
                        dbHelper.close();
                        showToast(getResources().getString(R.string.success_delete_all_log), true);
                        // After a full delete the list is empty, so the empty-state text is shown
                        // straight away.
                        emptyView.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    });
            builder.setNegativeButton(getResources().getString(R.string.dialog_cancel),
                    null);
            builder.show();
        } else {
            // show error empty list
            showToast(getResources().getString(R.string.warning_empty_log), true);
        }
    }

    private void setupItemClickListener() {
        // show the full entry text if it is long
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Reads the fifth field of the tapped row, e.g. row 2 reads index 2*5+4 = 14.
            String logEntry = logEntries.get(position * 5 + 4);
            // Texts of 20 characters or fewer do nothing on tap.
            if (logEntry.length() > 20) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(logEntry);
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.dialog_ok),
                        null);
                builder.show();
            }
        });
    }

    public static LogFragment newInstance() {
        return new LogFragment();
    }

    private void loadLogs() {
        dbHelper = new DatabaseManager(context);
        dbHelper.open();
        // SQLite's datetime() turns the stored date text into a comparable timestamp, so DESC puts
        // the newest call first.
        lastQuery = "SELECT * FROM log ORDER BY datetime(date) DESC";
        logEntries = dbHelper.queryLogEntries(lastQuery);
        // Sets the empty-state view here, so emptyView must already be bound before this runs.
        if (logEntries.size() == 0)
            emptyView.setVisibility(View.VISIBLE);
        else
            emptyView.setVisibility(View.GONE);

        dbHelper.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = container.getContext();
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_log, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        listView = view.findViewById(R.id.lv_log);
        // Bound before loadLogs because loadLogs changes its visibility.
        emptyView = view.findViewById(R.id.tv_empty_log);

        loadLogs();

        // The adapter gets the list that loadLogs just created, so it must be built after
        // loadLogs.
        adapter = new LogAdapter(context, logEntries);
        listView.setAdapter(adapter);
        setupItemClickListener();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_settings:
                // Returning false leaves Settings to another handler, because this fragment does
                // not handle it.
                return false;
            case R.id.action_delete_all:
                deleteAllLogs();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps each group of five strings in entries to one list row with date, number, category and
     * an optional hit count, plus a delete button for that row.
     */
    private class LogAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        /**
         * Shadows the fragment's context inside the adapter.
         */
        private final Context context;
        private final ArrayList<String> entries;

        LogAdapter(Context context, ArrayList<String> entries) {
            inflater = LayoutInflater.from(context);

            this.context = context;
            this.entries = entries;
        }

        public int getCount() {
            // Integer division gives whole rows: 12 strings give 2 rows, and the 2 leftover
            // strings are not shown.
            return entries.size() / 5;
        }

        public String getItem(int position) {
            // Returns the date string, the first field of the row's group.
            return entries.get(position * 5);
        }

        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated only when there is no recycled one; recycled views reuse
            // the ViewHolder stored in their tag so findViewById is not repeated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.adapter_log, null);
                holder.dateView =  convertView.findViewById(R.id.tv_date);
                holder.phoneView =  convertView.findViewById(R.id.tv_phone);
                holder.categoryView =  convertView.findViewById(R.id.tv_category);
                holder.hitsView =  convertView.findViewById(R.id.tv_hits);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.dateView.setText(entries.get(position * 5));
            holder.phoneView.setText(entries.get(position * 5 + 1));
            holder.categoryView.setText(entries.get(position * 5 + 2));
            // A hit count of "1" hides the hits view; any other value, e.g. "3", is shown.
            if (!entries.get(position * 5 + 3).equals("1")) {
                holder.hitsView.setVisibility(View.VISIBLE);
                holder.hitsView.setText(entries.get(position * 5 + 3));
            } else
                holder.hitsView.setVisibility(View.GONE);

            // delete
            Button delete = convertView.findViewById(R.id.btn_delete);

            // The listener is set again on every getView call because recycled views show
            // different rows, so it captures the current position.
            delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getResources().getString(R.string.confirm_delete_log));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getResources().getString(R.string.dialog_delete),
                            (dialog, which) -> {
                                String number = logEntries.get(position * 5 + 1);
                                number = escapeQuotes(number);
                                dbHelper = new DatabaseManager(context);
                                dbHelper.open();
                                // Uses LIKE on the escaped number, so the table loses every log
                                // row whose numbers matches, while the list loses only this row.
                                lastQuery = "DELETE FROM log WHERE numbers like '" + number + "'";
                                dbHelper.execute(lastQuery);
                                dbHelper.close();
                                showToast(getResources().getString(R.string.success_delete), true);
                                // Removing at the same index five times works because each removal
                                // shifts the next field down; for row 1, index 5 is removed five
                                // times, which clears what were indices 5 to 9.
                                logEntries.remove(position * 5);
                                logEntries.remove(position * 5);
                                logEntries.remove(position * 5);
                                logEntries.remove(position * 5);
                                logEntries.remove(position * 5);
                                // Shows the empty-state view only when the last row has been
                                // removed.
                                if (logEntries.isEmpty())
                                    emptyView.setVisibility(View.VISIBLE);
                                adapter.notifyDataSetChanged();
                            });
                    builder.setNegativeButton(getResources().getString(R.string.dialog_cancel),
                            null);
                    builder.show();
                }
            });

            return convertView;
        }

        /**
         * Caches the four text views of one row view so they are not looked up again when the view
         * is reused.
         */
        private class ViewHolder {
            TextView dateView;
            TextView phoneView;
            TextView categoryView;
            TextView hitsView;
        }
    }
}
