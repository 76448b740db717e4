/*
 * Reads the chosen language from the default SharedPreferences and applies it to activities,
 * through an override configuration, and to the application's resources. getLocale caches the
 * Locale together with the setting it was built from. Both updateConfig methods leave the system
 * configuration untouched when the setting selects the system language.
 */
package sollerix.lib.utils;

import sollerix.lib.AppBase;
import sollerix.lib.settings.Preferences;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;

import java.util.Locale;

/**
 * The app's language: the "app_language" setting, or the system language when it is "sys".
 */
public class LocaleUtils {

    private static final String SYSTEM = "sys";
    private static String language;
    private static Locale locale;

    public static Locale getLocale() {
        String value = getLanguage();
        // The cache is rebuilt whenever the stored setting differs from the one it came from. For
        // example, switching from "de" to the system setting yields Locale.getDefault() on the
        // next call.
        if (locale == null || !value.equals(language)) {
            language = value;
            locale = SYSTEM.equals(value) ? Locale.getDefault() : new Locale(value);
        }
        return locale;
    }

    /**
     * Gives an activity the app's language. Must be called before the activity's resources are
     * first used, e.g. from its constructor.
     */
    public static void updateConfig(ContextThemeWrapper wrapper) {
        if (SYSTEM.equals(getLanguage())) {
            return;
        }
        Configuration configuration = new Configuration();
        configuration.setLocale(getLocale());
        // applyOverrideConfiguration throws once the wrapper's resources have been created, which
        // is why the timing rule above applies.
        wrapper.applyOverrideConfiguration(configuration);
    }

    /**
     * Gives the application's resources (used by services) the app's language.
     */
    @SuppressWarnings("deprecation")
    public static void updateConfig(Application application) {
        if (SYSTEM.equals(getLanguage())) {
            return;
        }
        Resources resources = application.getResources();
        // The current configuration is copied so that only the locale changes.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(getLocale());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    // read directly, since Preferences itself asks for the locale while it is built
    private static String getLanguage() {
        Context context = AppBase.context();
        if (context == null) {
            // Before the app context exists, and for a null or empty stored value, the system
            // language is used.
            return SYSTEM;
        }
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(Preferences.appLanguageString, SYSTEM);
        return value == null || value.length() == 0 ? SYSTEM : value;
    }
}
