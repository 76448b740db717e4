/*
 * Keeps the last toast in a static field so that each makeText cancels it before building the next
 * one. Callers still call show on the returned toast.
 */
package sollerix.lib.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * A toast that is not queued: making a new one cancels the one shown before.
 */
public class NQToast {

    private static Toast toast;

    public static Toast makeText(Context context, CharSequence text, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, duration);
        return toast;
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getText(resId), duration);
    }
}
