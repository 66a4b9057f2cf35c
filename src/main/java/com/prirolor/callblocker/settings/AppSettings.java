/*
 * Shows the settings screen by adding the preferences declared in R.xml.preferences to a
 * PreferenceActivity; its deprecated API is why warnings are suppressed.
 */
package com.prirolor.callblocker.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.prirolor.callblocker.R;

/**
 * The settings screen; its schedule entry opens features.Schedule.
 */
@SuppressWarnings("deprecation")
public class AppSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
