/*
 * Picks the NMEA delivery mechanism by API level and gives GpsListener a single stop method to
 * call.
 */
package sollerix.lib.gps;

import android.os.Build;

public abstract class NmeaManager {
    public abstract void stop();

    public static NmeaManager create(GpsListener gpsListener, INmeaListener listener) {
        // Below N, the older GpsStatus-based listener is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return new NmeaListenerOld(gpsListener, listener);
        }
        return new NmeaListenerNew(gpsListener, listener);
    }
}
