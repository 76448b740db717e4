/*
 * Start and stop contract for a source that feeds one ILocationConsumer.
 */
package sollerix.lib.gps;

import android.location.Location;

public interface ILocationProvider {
    Location getLastKnownLocation();

    boolean startLocationProvider(ILocationConsumer consumer);

    void stopLocationProvider();
}
