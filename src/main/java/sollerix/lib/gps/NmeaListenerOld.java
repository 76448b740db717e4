/*
 * Delivers NMEA sentences through GpsStatus.NmeaListener on platforms below API level N. The add
 * and remove methods are looked up by reflection and any failure is swallowed; in that case GPS
 * updates are still requested, but no sentences arrive.
 */
package sollerix.lib.gps;

import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationManager;

public class NmeaListenerOld extends NmeaManager {
    private GpsListener gpsListener;
    private INmeaListener listener;
    private LocationManager nmeaManager;
    private final GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener() {
        public void onNmeaReceived(long timestamp, String message) {
            if (NmeaListenerOld.this.listener != null) {
                NmeaListenerOld.this.listener.onNmeaReceived(timestamp, message);
            }
        }
    };

    NmeaListenerOld(GpsListener gpsListener, INmeaListener listener) {
        this.gpsListener = gpsListener;
        this.listener = listener;
        LocationManager locationManager = (LocationManager) gpsListener.getContext().getSystemService(Context.LOCATION_SERVICE);
        this.nmeaManager = locationManager;
        locationManager.requestLocationUpdates("gps", 0, 0.0f, gpsListener);
        try {
            // Uses reflection with the exact parameter type; a missing method or an invocation
            // error is ignored.
            LocationManager.class.getMethod("addNmeaListener", new Class[]{GpsStatus.NmeaListener.class}).invoke(this.nmeaManager, new Object[]{this.nmeaListener});
        } catch (Exception unused) {
        }
    }

    /**
     * Location updates are removed before the reflective NMEA removal, so they are still removed
     * if the reflective call fails.
     */
    public void stop() {
        LocationManager locationManager = this.nmeaManager;
        if (locationManager != null) {
            locationManager.removeUpdates(this.gpsListener);
            try {
                LocationManager.class.getMethod("removeNmeaListener", new Class[]{GpsStatus.NmeaListener.class}).invoke(this.nmeaManager, new Object[]{this.nmeaListener});
            } catch (Exception unused) {
            }
        }
    }
}
