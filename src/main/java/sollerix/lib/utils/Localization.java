/*
 * Delegates to LocaleUtils.getLocale, so it follows the stored language setting.
 */
package sollerix.lib.utils;

import java.util.Locale;

public class Localization {

    /**
     * The locale the app shows its texts in (see LocaleUtils).
     */
    public static Locale getCurrentLocale() {
        return LocaleUtils.getLocale();
    }
}
