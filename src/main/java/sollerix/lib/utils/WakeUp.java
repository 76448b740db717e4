/*
 * Controls whether the screen stays on. Window flags keep an activity's or a dialog's screen on
 * while it is visible, and wake takes a screen wake lock that ends on a timer.
 */
package sollerix.lib.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

public class WakeUp {

    /**
     * In milliseconds: the lock taken in wake lasts 10 s.
     */
    private static final long WAKE_TIME = 10 * 1000;

    /**
     * Keeps the screen on while the dialog is shown.
     */
    public static void keepDialogAwake(Dialog dialog) {
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        // The flag only acts while the window is visible, so nothing has to be cleared when the
        // dialog closes.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Keeps the screen on (or lets it turn off again) while the activity is shown.
     */
    public static void setScreenOn(Activity activity, boolean on) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (on) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Turns the screen on for a few seconds, e.g. to show a navigation alert.
     */
    @SuppressWarnings("deprecation")
    public static void wake(Activity activity) {
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return;
        }
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at once. ON_AFTER_RELEASE restarts the
        // user-activity timer at release, so the screen stays lit a little past the lock.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                activity.getPackageName() + ":wakeup");
        // The timeout releases the lock on its own. No reference is kept, so the lock cannot be
        // released earlier.
        wakeLock.acquire(WAKE_TIME);
    }
}
