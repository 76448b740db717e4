/*
 * Reads app colour resources through the application context, and converts or adjusts packed ARGB
 * colour ints.
 */
package sollerix.lib.utils;

import sollerix.lib.AppBase;
import sollerix.lib.R;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

public class ThemeColors {

    public static int getThemeColor(){
        return ThemeColors.getColor(R.color.appthemelight_color);
    }

    public static int getThemeColorPrimary(){
        return ThemeColors.getColor(R.color.appthemelight_material_primary);
    }

    public static int getThemeColorPrimaryDark(){
        return ThemeColors.getColor(R.color.appthemelight_material_primary_dark);
    }

    public static int getThemeColorNavigationBar(){
        return ThemeColors.getColor(R.color.appthemelight_material_navigation_bar);
    }

    public static int getColor(int colorResourceId){
        return ThemeColors.getColor(AppBase.context(), colorResourceId);
    }

    /**
     * Returns 0, which is fully transparent black, when no context is available.
     */
    public static int getColor(Context context, int colorResourceId){
        if(context == null){
            return 0;
        }
        return ContextCompat.getColor(context, colorResourceId);
    }

    public static String colorToHex(int color){
        // The mask drops alpha so only six RGB hex digits remain; for example, 0x80FF8800 gives
        // "#FF8800".
        return String.format("#%06X", 0xFFFFFF & color);
    }

    public static String themeColorToHex(int colorResourceId){
        return ThemeColors.colorToHex(ThemeColors.getColor(colorResourceId));
    }

    public static int transparentColor(int color, int alpha){
        // Keeps the RGB channels and replaces alpha, where 0 is fully transparent and 255 is
        // opaque.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int darkColor(int color, float ratio){
        float[] hsv = new float[3]; 
        Color.colorToHSV(color, hsv);
        // Scales only the HSV value (brightness) and keeps hue and saturation; a ratio of 0.5
        // halves the brightness.
        hsv[2] *= ratio;
        color = Color.HSVToColor(hsv);
        return color;
    }
}
