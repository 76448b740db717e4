/*
 * Loads drawables through ContextCompat and renders the launcher icon into an ARGB bitmap at its
 * intrinsic size.
 */
package sollerix.lib.utils;

import sollerix.lib.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class ResourceImage {

    /**
     * The app icon as a bitmap, e.g. for a notification's large icon.
     */
    public static Bitmap getBitmap(Context context) {
        Drawable drawable = getDrawable(context, R.drawable.ic_launcher);
        if (drawable == null) {
            return null;
        }
        // Some drawables, such as color drawables, report -1 as their intrinsic size. The floor of
        // 1 keeps createBitmap from getting a zero or negative size, which it rejects.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Drawable getDrawable(Context context, int resourceId) {
        return ContextCompat.getDrawable(context, resourceId);
    }
}
