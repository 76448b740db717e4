/*
 * Takes a snapshot of a context's display metrics at construction and keeps it in read-only
 * fields. It also records the longer and shorter screen sides and a density bucket. The fields are
 * final and never refreshed, so a new instance is needed after the metrics change.
 */
package sollerix.lib.controls;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayInfo {

    public enum DensityTypeEnum {
        /**
         * Normal and Medium share 160, and getValue returns the first match, so 160 dpi maps to
         * Normal.
         */
        Normal(160), Low(120), Medium(160), High(240), XHigh(320);


        private final int type;
        private DensityTypeEnum(int type){
            this.type = type;
        }
        public int getIntValue(){
            return type;
        }

        public static DensityTypeEnum getValue(int v) {
            for (DensityTypeEnum val : DensityTypeEnum.values()) {
                if (val.getIntValue() == v) {
                    return val;
                }
            }
            // Any dpi without an exact match, e.g. 480, also falls back to Normal.
            return DensityTypeEnum.Normal;
        }

    }

    private DensityTypeEnum densityType = DensityTypeEnum.Normal;
    private final int width, height, maxDimension, minDimension;
    private final float density, densityDpi, scaledDensity, xdpi, ydpi;

    public DisplayInfo(Context context) {

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        this.densityType = DensityTypeEnum.getValue(displayMetrics.densityDpi);

        this.width = displayMetrics.widthPixels;
        this.height = displayMetrics.heightPixels;
        this.density = displayMetrics.density;
        this.densityDpi = displayMetrics.densityDpi;
        this.scaledDensity = displayMetrics.scaledDensity;
        this.xdpi = displayMetrics.xdpi;
        this.ydpi = displayMetrics.ydpi;
        // For example, 1080 by 1920 gives max 1920 and min 1080. Equal sides take the else branch,
        // which gives the same result either way.
        if (width > height) {
            this.maxDimension = width;
            this.minDimension = height;
        } else {
            this.maxDimension = height;
            this.minDimension = width;
        }
    }

    public int getMaxDimension() {
        return maxDimension;
    }

    public int getMinDimension() {
        return minDimension;
    }

    public DensityTypeEnum getDensityType() {
        return densityType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getDensity() {
        return density;
    }

    public float getDensityDpi() {
        return densityDpi;
    }

    public float getScaledDensity() {
        return scaledDensity;
    }

    public float getXdpi() {
        return xdpi;
    }

    public float getYdpi() {
        return ydpi;
    }
}
