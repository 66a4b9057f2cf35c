/*
 * Edits and saves the call-blocking schedule: a checkbox that turns it on or off and two time
 * pickers for the start and end of the window. onCreate reads the stored values from the default
 * shared preferences and shows them through applyStoredTimes. onPause writes the widgets' current
 * state back under the same keys, so whatever is on screen when the screen is left becomes the
 * stored schedule. Times are kept as "hour:minute" strings.
 */
package com.prirolor.callblocker.features;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.prirolor.callblocker.R;
import com.prirolor.callblocker.general.CustomTimePicker;

public class Schedule extends AppCompatActivity {

    private CheckBox enableCheckBox;
    private CustomTimePicker fromTimePicker;
    private CustomTimePicker toTimePicker;

    /**
     * Stored values read in onCreate. They are used only to fill the widgets; onPause reads the
     * widgets, not these fields.
     */
    private Boolean scheduleEnabled;
    private String timeFrom;
    private String timeTo;

    /**
     * Created once in onCreate and reused by onPause for every save.
     */
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        enableCheckBox = findViewById(R.id.check_box_enable_schedule);
        fromTimePicker = findViewById(R.id.time_picker_from);
        toTimePicker = findViewById(R.id.time_picker_to);

        // Load preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();

        // Read preferences
        scheduleEnabled = preferences.getBoolean("pref_enable_schedule", false);
        // Defaults apply only when no value has been saved yet. They match the fallback numbers in
        // applyStoredTimes.
        timeFrom = preferences.getString("schedule_time_from", "13:00");
        timeTo = preferences.getString("schedule_time_to", "18:00");

        // Must run after the views are looked up and the preferences are read, since it uses both.
        applyStoredTimes();
    }

    private void applyStoredTimes() {
        enableCheckBox.setChecked(scheduleEnabled);

        // Get hours and minutes of both times. If parsing fails, use the defaults.
        String splitTimeFrom[] = timeFrom.split(":");
        String splitTimeTo[] = timeTo.split(":");
        int hourFrom;
        int minutesFrom;
        int hourTo;
        int minutesTo;

        // A value that isn't a number sends all four fields back to 13:00–18:00, even if only one
        // of the two times was bad.
        try {
            hourFrom = Integer.parseInt(splitTimeFrom[0]);
            minutesFrom = Integer.parseInt(splitTimeFrom[1]);
            hourTo = Integer.parseInt(splitTimeTo[0]);
            minutesTo = Integer.parseInt(splitTimeTo[1]);
        } catch (NumberFormatException e) {
            hourFrom = 13;
            minutesFrom = 00;
            hourTo = 18;
            minutesTo = 00;
        }

        // From API 23 on, setHour/setMinute are used; older releases only have
        // setCurrentHour/setCurrentMinute. Both branches set the same values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fromTimePicker.setHour(hourFrom);
            fromTimePicker.setMinute(minutesFrom);
            toTimePicker.setHour(hourTo);
            toTimePicker.setMinute(minutesTo);
        } else {
            fromTimePicker.setCurrentHour(hourFrom);
            fromTimePicker.setCurrentMinute(minutesFrom);
            toTimePicker.setCurrentHour(hourTo);
            toTimePicker.setCurrentMinute(minutesTo);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        int hourFrom;
        int minutesFrom;
        int hourTo;
        int minutesTo;

        // Get hours and minutes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hourFrom = fromTimePicker.getHour();
            minutesFrom = fromTimePicker.getMinute();
            hourTo = toTimePicker.getHour();
            minutesTo = toTimePicker.getMinute();
        } else {
            hourFrom = fromTimePicker.getCurrentHour();
            minutesFrom = fromTimePicker.getCurrentMinute();
            hourTo = toTimePicker.getCurrentHour();
            minutesTo = toTimePicker.getCurrentMinute();
        }
        // Time format: H:M (no zero padding)
        String formattedTimeFrom = hourFrom + ":" + minutesFrom;
        String formattedTimeTo = hourTo + ":" + minutesTo;

        editor.putString("schedule_time_from", formattedTimeFrom);
        editor.putString("schedule_time_to", formattedTimeTo);
        editor.putBoolean("pref_enable_schedule", enableCheckBox.isChecked());
        // commit writes synchronously, so the values are saved before the activity moves on.
        editor.commit();
    }
}
