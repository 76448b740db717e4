/*
 * Keeps a static, sorted list of the trail signs found in the trailsigns asset folder, and loads
 * their PNG images on demand. init must run first: it fills the list, loads the fallback image and
 * sorts the list. Until then the list is null.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class TrailSigns {

    private static ArrayList<TrailSign> signs;
    private static Drawable nullImage;

    public static void init(Context context) {

        signs = new ArrayList<TrailSign>();

        try {

            // Only files with the simansi_ prefix count. The key drops the extension and the
            // 8-character prefix, so simansi_red_cycle.png gives the key red_cycle.
            for (String file : context.getResources().getAssets().list("trailsigns")) {
                if (!file.startsWith("simansi_"))
                    continue;

                int dot = file.lastIndexOf(".");
                String name = (dot > 0) ? file.substring(0, dot) : file;
                signs.add(new TrailSign(name.substring(8), file));
            }

        } catch (IOException e) {
            // asset folder not readable
        }

        // Loaded with useDefault false because nullImage is still unset at this point; if no_mark
        // has no image, the fallback stays null.
        nullImage = getDrawable("no_mark", false);
        Collections.sort(signs, new SignSorter());

    }

    /**
     * Example: red_triangle (12 characters) sorts before red_cycle (9), and keys of equal length
     * fall back to String order.
     */
    private static class SignSorter implements Comparator<TrailSign> {

        // longest keys first, then by key
        @Override
        public int compare(TrailSign o1, TrailSign o2) {
            String t1 = o1.getKey();
            String t2 = o2.getKey();
            if (t1.length() > t2.length())
                return -1;
            else if (t1.length() < t2.length())
                return 1;
            return t1.compareTo(t2);
        }
    };

    public static ArrayList<TrailSign> getSigns() {
        return signs;
    }

    /**
     * Linear search on the trimmed, English-lowercased key. Returns null for a null key or when
     * nothing matches, and unlike the image lookup it does not rewrite _dots.
     */
    public static TrailSign getSign(String key) {
        if (key == null)
            return null;

        key = key.trim().toLowerCase(Locale.ENGLISH);

        for (TrailSign sign : signs) {
            if (key.equals(sign.getKey()))
                return sign;
        }

        return null;
    }

    public static Drawable getDrawable(String key) {
        return getDrawable(key, true);
    }

    /**
     * Trims, lowercases in English and rewrites _dots to _simadia, then opens
     * trailsigns/simansi_<key>.png. A null or empty key gives nullImage, and so does a missing
     * image when useDefault is set.
     */
    private static Drawable getDrawable(String key, boolean useDefault) {
        if (key == null || key.length() == 0)
            return nullImage;

        key = key.trim().toLowerCase(Locale.ENGLISH).replace("_dots", "_simadia");
        
        AssetManager am = AppBase.context().getResources().getAssets();        
        Drawable img = null;

        try {
            img = Drawable.createFromStream(am.open("trailsigns/simansi_" + key + ".png"), null);
        } catch (Exception e) {
            // file not found
        }

        if (img == null && useDefault) {
            img = nullImage;
        }

        return img;

    }

}
