/*
 * Delivers NMEA sentences to an INmeaListener through OnNmeaMessageListener, the callback
 * available from API level N. Construction registers GPS location updates for the GpsListener as
 * well as the NMEA callback, and stop removes both.
 */
package sollerix.lib.gps;

import android.content.Context;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;

public class NmeaListenerNew extends NmeaManager {
    private GpsListener gpsListener;
    private INmeaListener listener;
    private LocationManager nmeaManager;
    private final OnNmeaMessageListener nmeaListener = new OnNmeaMessageListener() {
        // The platform passes the message before the timestamp, so the order is swapped when
        // forwarding.
        public void onNmeaMessage(String message, long timestamp) {
            if (NmeaListenerNew.this.listener != null) {
                NmeaListenerNew.this.listener.onNmeaReceived(timestamp, message);
            }
        }
    };

    NmeaListenerNew(GpsListener gpsListener, INmeaListener listener) {
        this.gpsListener = gpsListener;
        this.listener = listener;
        LocationManager locationManager = (LocationManager) gpsListener.getContext().getSystemService(Context.LOCATION_SERVICE);
        this.nmeaManager = locationManager;
        // GPS updates are requested with no minimum time or distance.
        locationManager.requestLocationUpdates("gps", 0, 0.0f, gpsListener);
        this.nmeaManager.addNmeaListener(this.nmeaListener);
    }

    /**
     * Removes the GpsListener's location updates as well as the NMEA callback.
     */
    public void stop() {
        LocationManager locationManager = this.nmeaManager;
        if (locationManager != null) {
            locationManager.removeUpdates(this.gpsListener);
            this.nmeaManager.removeNmeaListener(this.nmeaListener);
        }
    }
}
