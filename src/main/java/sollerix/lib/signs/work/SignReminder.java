/*
 * Adds up the distance between consecutive track points and calls ActivityMap.remindForSign once
 * the sum passes the configured interval, then starts the sum again. The settings are read when
 * the class loads and again on each refresh. Points are ignored when signs are unsupported or
 * reminders are off.
 */
package sollerix.lib.signs.work;

import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

public class SignReminder {
    private static boolean remind;
    private static double distace;
    private static int interval;
    private static TrackPoint previous;

    static {
        refresh();
    }

    /**
     * Only the sum is cleared; previous is kept, so the next stretch is measured from the last
     * point.
     */
    public static void reset() {
        distace = 0;
    }

    public static void refresh() {
        remind = Preferences.instance().getSignReminder();
        interval = Preferences.instance().getSignReminderInterval();
    }

    public static void addPoint(TrackPoint tp) {
        if (!Shared.getConfig().supportsSigns()) {
            return;
        }
        if (!remind) {
            return;
        }
        // The first point has nothing to measure against and is only stored.
        if (previous != null) {
            distace += tp.distanceTo(previous);
        }
        // While reminders are off, previous is not updated, so after they are switched back on the
        // first step spans the whole gap.
        previous = tp;
        // The comparison is strict: with an interval of 500, a sum of exactly 500 does not fire a
        // reminder.
        if (distace > interval) {
            ActivityMap.remindForSign();
            reset();
        }
    }
}
