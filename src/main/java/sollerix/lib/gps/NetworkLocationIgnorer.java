/*
 * Suppresses non-GPS fixes for a time window after each GPS fix, so network fixes fill in only
 * once GPS has gone quiet.
 */
package sollerix.lib.gps;

public class NetworkLocationIgnorer {
    public static final long GPS_WAIT_TIME = 20000;
    private long gpsWaitTime = GPS_WAIT_TIME;
    private long mLastGps = 0;

    public boolean shouldIgnore(String provider, long time) {
        if ("gps".equals(provider)) {
            this.mLastGps = time;
            return false;
        } else if (time < this.mLastGps + this.gpsWaitTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * minTime is in milliseconds, so 5000 gives a 25000 ms window.
     */
    public void change(long minTime) {
        this.gpsWaitTime = minTime + GPS_WAIT_TIME;
    }
}
