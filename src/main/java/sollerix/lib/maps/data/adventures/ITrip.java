/*
 * Declares what a trip reports: 2D and 3D distance, total, moving, still, start and stop times,
 * current, average, maximum and minimum speed, elevation figures, and the first and last track
 * points. It also declares pause, resume and reset controls and a getTripData accessor that
 * returns another ITrip.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.tracking.TrackPoint;

public interface ITrip {
	
	public double getDistance2D();

	public double getDistance3D();

	public long getTimeAll();

	public long getTimeMoving();

	public long getTimeStart();

	public long getTimeStop();

	public long getTimeStill();

	public float getSpeed();

	public float getSpeedAvg();

	public float getSpeedMax();

	public float getSpeedMin();

	public double getElevationMin();

	public double getElevationMax();

	public double getElevation();

	public double getElevationAscent();

	public double getElevationDescent();

	public void pause();

	public void resume();

	public boolean isPaused();

	public void reset();

	public ITrip getTripData();

	public void resetData();

	public TrackPoint getFirstPoint();

	public TrackPoint getLastPoint();
	
}
