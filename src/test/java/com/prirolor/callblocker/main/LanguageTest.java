/*
 * Checks that the saved language preference reaches the resources' configuration, both when the
 * application sees a configuration change and when the main screen starts, and that the system
 * language stays when no language is saved.
 */
package com.prirolor.callblocker.main;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /**
     * Kept so restoreLocale can undo any change to the default locale that a test leaves behind.
     */
    private final Locale systemLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(systemLocale);
    }

    private static String language(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    @Test
    public void savedLanguageIsAppliedOnConfigurationChangeAndOnTheMainScreen() {
        CallBlocker app = (CallBlocker) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language", "fr").commit();
        // A copy of the current configuration is passed, so the locale seen afterwards can only
        // come from the preference.
        app.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        assertEquals("fr", language(app));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language", "de").commit();
        assertEquals("de", language(StartTest.start()));
    }

    @Test
    public void emptyLanguageKeepsTheSystemLanguage() {
        assertEquals("en", language(StartTest.start()));
    }
}
