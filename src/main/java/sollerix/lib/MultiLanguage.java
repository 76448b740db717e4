/*
 * Gives multilingual data objects their language choice. Subclasses pass their per-language texts
 * to getString, which reads the app language from Preferences on every call. Objects load
 * themselves through l, which forwards to the overridable init.
 */
package sollerix.lib;

import sollerix.lib.settings.Preferences;

import org.json.JSONObject;

/**
 * Base of objects with texts in several languages: the getters pick the text of the app
 * language, falling back to English and then Greek when that text is empty.
 */
public class MultiLanguage {

    protected String getString(String gr, String en) {
        // The shorter overloads pass null for the languages they lack, so a French or German app
        // falls back to English for these objects.
        return getString(gr, en, null, null);
    }

    protected String getString(String gr, String en, String fr) {
        return getString(gr, en, fr, null);
    }

    protected String getString(String gr, String en, String fr, String de) {
        Preferences prefs = Preferences.instance();
        String value;
        if (prefs.isGreekLanguage())
            value = gr;
        else if (prefs.isFrenchLanguage())
            value = fr;
        else if (prefs.isGermanLanguage())
            value = de;
        else
            value = en;
        // Example: in a French app with fr empty and en "Path", the result is "Path"; if en is
        // empty too, gr is used.
        if (isEmpty(value))
            value = en;
        if (isEmpty(value))
            value = gr;
        // When every candidate is null the caller still gets an empty string, never null.
        return validateString(value);
    }

    /**
     * Null becomes an empty text.
     */
    protected String validateString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Loads the object from JSON; JsonDataObject fills its fields in init.
     */
    protected void l(JSONObject json) {
        init(json);
    }

    protected void init(JSONObject json) {
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
