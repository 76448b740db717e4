/*
 * Contract for a GPS tracking component: callers start and stop GPS, pause, resume or reset
 * recording, and read the trip and last location, while a listener gets location, satellite, reset
 * and NMEA events.
 */
package sollerix.lib.tracking;

import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.Satellites;
import sollerix.lib.maps.data.adventures.ITrip;

public interface ITrackingHandler {
	void startGps();

	void stopGps();

	void setOnTrackerStatusListener(TrackerStatusListener listener);

	ITrip getTrackingData();

	TrackPoint getLastKnownLocation();

	boolean isTracking();

	void reset();

	void pause();

	void resume();

	boolean isPaused();

	interface TrackerStatusListener {
		void onLocationChange(TrackPoint trackPoint, ITrip trackingData);

		void onSatellitesStatusChanged(Satellites satellites);

		void onReset();

		void onNmeaGpsStatus(GpsListener.Nmea status);
	}
}
