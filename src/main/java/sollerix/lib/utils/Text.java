/*
 * Normalizes Greek text: capitalize uppercases text and strips accents and diaeresis from
 * capitals, and getSortName lowercases text and strips accents and final sigma.
 */
package sollerix.lib.utils;

import java.util.Locale;

public class Text {

    //region Fields
    private static final String GREEK_VALID = "ΑΕΗΙΙΟΥΥΩ";
    /**
     * Index-aligned with GREEK_VALID: the accented or diaeresis capital at each position maps to
     * the plain letter at the same index.
     */
    private static final String GREEK_INVALID = "ΆΈΉΊΪΌΎΫΏ";
    //endregion

    //region Methods
    public static  String capitalize(String s){
        return capitalize(LocaleUtils.getLocale(), s);
    }

    public static String capitalize(Locale locale, String s){
        if(s == null){
            return "";
        }
        StringBuilder mString = new StringBuilder();
        for(int i = 0; i < s.length(); i++){
            // Each char is uppercased first, so "ά" becomes "Ά", which is found at index 0 and
            // replaced by "Α".
            String c = s.substring(i, i + 1).toUpperCase(locale);
            int index = GREEK_INVALID.indexOf(c);
            if(index >= 0){
                c = GREEK_VALID.substring(index, index + 1);
            }
            mString.append(c);
        }
        return mString.toString();
    }

    public static String getSortName(String name) {
        String mValue = name.toLowerCase(Locale.ROOT);
        String valid = "άέήίόύύώς";
        String invalid = "αεηιουυωσ";
        String s;
        for(int i = 0; i < valid.length(); i++){
            s = valid.substring(i, i + 1);
            // Each accented letter and final ς is swapped for the plain letter at the same index,
            // so "Άρης" gives "αρησ".
            mValue = mValue.replace(s, invalid.substring(i, i + 1));
        }
        return mValue;
    }
    //endregion
}
