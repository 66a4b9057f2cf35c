/*
 * Robolectric tests of the settings screen and the Schedule activity. MainActivity's settings menu
 * item must start AppSettings, which must hold every listed preference and start Schedule from its
 * "schedule" row. Schedule loads its check box and two times from the default preferences, with
 * times stored as unpadded "H:m" strings. It writes them back when paused and falls back to 13 and
 * 18 o'clock when a stored time is missing or cannot be parsed.
 */
package com.prirolor.callblocker.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TimePicker;

import com.prirolor.callblocker.R;
import com.prirolor.callblocker.features.Schedule;
import com.prirolor.callblocker.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsTest {

    /**
     * Each key must be found by findPreference, so renaming or removing one in the preference
     * layout fails the first test.
     */
    private static final String[] KEYS = {"pref_enable_app", "pref_block_mode", "pref_show_notification",
            "pref_block_private", "pref_private_calls", "pref_block_non_contacts", "pref_custom_blacklist",
            "pref_block_in_app_blacklist", "pref_use_wild_card", "pref_country_prefix", "pref_custom_prefix",
            "pref_dual_sim_phone", "pref_only_on_wifi", "pref_update_url", "language"};

    @Test
    public void settingsOfferEveryPreferenceAndOpenTheSchedule() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records the intent for the started activity instead of launching it, so the
        // next line reads it back.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(AppSettings.class.getName(), opened.getComponent().getClassName());

        // AppSettings is built with the recorded intent so that any extras it carries reach the
        // activity.
        AppSettings settings = Robolectric.buildActivity(AppSettings.class, opened).setup().get();
        for (String key : KEYS) {
            assertNotNull(key, settings.findPreference(key));
        }
        ListAdapter rows = settings.getListView().getAdapter();
        // The schedule row is found by its key because its position in the list is not fixed;
        // every adapter item is cast to Preference.
        for (int i = 0; i < rows.getCount(); i++) {
            if ("schedule".equals(((Preference) rows.getItem(i)).getKey())) {
                // The row is clicked by position and id alone, with no view.
                settings.getListView().performItemClick(null, i, i);
            }
        }
        // If no row had the key "schedule", no activity was started and this line throws
        // NullPointerException.
        Intent schedule = shadowOf(settings).getNextStartedActivity();
        assertEquals(Schedule.class.getName(), schedule.getComponent().getClassName());
    }

    private ActivityController<Schedule> openSchedule() {
        return Robolectric.buildActivity(Schedule.class).setup();
    }

    @Test
    public void scheduleShowsSavedTimesAndSavesThemOnPause() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The minutes are stored without a leading zero, so "22:5" means 22:05.
        prefs.edit().putBoolean("pref_enable_schedule", true)
                .putString("schedule_time_from", "22:5").putString("schedule_time_to", "6:30").commit();
        ActivityController<Schedule> controller = openSchedule();
        Schedule schedule = controller.get();
        TimePicker from = schedule.findViewById(R.id.time_picker_from);
        TimePicker to = schedule.findViewById(R.id.time_picker_to);
        assertTrue(((CheckBox) schedule.findViewById(R.id.check_box_enable_schedule)).isChecked());
        // The stored "22:5" and "6:30" are parsed to 22:05 and 6:30.
        assertEquals(22, from.getHour());
        assertEquals(5, from.getMinute());
        assertEquals(6, to.getHour());
        assertEquals(30, to.getMinute());

        // Only the from-hour and the to-minute change, so the saved strings mix new and kept
        // fields.
        from.setHour(7);
        to.setMinute(0);
        ((CheckBox) schedule.findViewById(R.id.check_box_enable_schedule)).setChecked(false);
        // Pausing saves: from becomes hour 7 with the kept minute 5, giving "7:5"; to keeps hour 6
        // with minute 0, giving "6:0" unpadded.
        controller.pause();
        assertEquals("7:5", prefs.getString("schedule_time_from", ""));
        assertEquals("6:0", prefs.getString("schedule_time_to", ""));
        assertEquals(false, prefs.getBoolean("pref_enable_schedule", true));
    }

    @Test
    public void scheduleFallsBackToDefaultTimes() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("schedule_time_from", "ab:cd").commit();
        Schedule schedule = openSchedule().get();
        assertEquals(13, ((TimePicker) schedule.findViewById(R.id.time_picker_from)).getHour());
        assertEquals(18, ((TimePicker) schedule.findViewById(R.id.time_picker_to)).getHour());

        // With every preference cleared, both times fall back to their defaults: from is 13:00 and
        // to is hour 18.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        schedule = openSchedule().get();
        assertEquals(13, ((TimePicker) schedule.findViewById(R.id.time_picker_from)).getHour());
        assertEquals(0, ((TimePicker) schedule.findViewById(R.id.time_picker_from)).getMinute());
        assertEquals(18, ((TimePicker) schedule.findViewById(R.id.time_picker_to)).getHour());
    }
}
