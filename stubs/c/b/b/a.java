/*
 * Besides updating the resource configuration, this also calls Locale.setDefault, so later
 * Locale.getDefault() calls in the same process see the chosen language.
 */
package c.b.b;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Stand-in for the language helper library that the app calls under this name and that no
 * registry serves. It applies a language code to a context's resources; "" keeps the system's.
 */
@SuppressWarnings("deprecation")
public class a {

    /** Applies the language saved in the default preferences under the given key. */
    public static void a(Context context, String key) {
        a(context, PreferenceManager.getDefaultSharedPreferences(context).getString(key, ""), true);
    }

    /**
     * Applies the language code to the context's resources and, with alsoApplication, to the
     * application's resources too. "" leaves the system's language.
     */
    public static void a(Context context, String language, boolean alsoApplication) {
        if (language == null || language.isEmpty()) {
            return;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        apply(context.getResources(), locale);
        if (alsoApplication && context.getApplicationContext() != null) {
            apply(context.getApplicationContext().getResources(), locale);
        }
    }

    private static void apply(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
