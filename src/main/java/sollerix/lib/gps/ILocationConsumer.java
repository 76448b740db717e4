/*
 * A callback set through which a location provider passes each fix as a TrackPoint, along with
 * provider state changes and satellite status, to its consumer.
 */
package sollerix.lib.gps;

import sollerix.lib.tracking.TrackPoint;

import android.os.Bundle;

public interface ILocationConsumer {
    void onLocationChanged(ILocationProvider provider, TrackPoint trackPoint);

    void onProviderDisabled(ILocationProvider provider, String providerName);

    void onProviderEnabled(ILocationProvider provider, String providerName);

    void onSatellitesStatusChanged(Satellites satellites);

    void onStatusChanged(ILocationProvider provider, String providerName, int status, Bundle extras);
}
