/*
 * Simulates travel along an adventure's recorded points and reports positions to a listener. The
 * constructor stores each point's distance to its predecessor and sums the route length. run()
 * then starts a chain of one-shot timer tasks; each tick advances the shared `current` distance by
 * a per-type step, interpolates a position between the two points around it, and schedules the
 * next tick. moveTo, moveToDist and moveToPt pause the chain and jump `current` directly. The
 * running, paused and currentArcPoint flags are shared by the tick and by these jump methods.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.Tracker;

import android.content.Context;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.oscim.core.GeoPoint;

public class AdventureEmulator {
	
	/**
	 * Search radius passed to the photo and POI lookups around a point, in whatever units getPhoto
	 * and getPoi use.
	 */
	private static final int DISTANCE_FROM_PHOTO = 125;
	
	private final Points points;
	private final Adventure adventure;
	/**
	 * Total route length, the sum of every point's stored distance; `current` is kept within
	 * 0..distance.
	 */
	private double distance;
	/**
	 * Distance added per tick; it sets simulated speed together with the 100 ms tick delay.
	 */
	private double distanceStep;
	private EmulatorListener listener;
	private boolean running;
	private boolean paused;
	private double current;
	private double currentAltitude;
	/**
	 * Index of the point whose arc was last reported, so each arc is sent only once, when that
	 * index changes.
	 */
	private int currentArcPoint;
	private Timer timer;

	public AdventureEmulator(Context context, Adventure adventure) {
		super();
		// The listener is taken only when the context implements EmulatorListener; otherwise run()
		// returns without starting.
		if (context instanceof EmulatorListener) {
			this.listener = (EmulatorListener)context;
		}
		this.adventure = adventure;
		this.points = adventure.getPoints();
		Point prev = null;
		for (Point currentPoint : adventure.getPoints()) {
			if (prev != null) {
				double distance = currentPoint.distanceTo(prev);
				// A NaN gap is stored as 0, so it cannot turn the summed total into NaN.
				if (Double.isNaN(distance)) {
					distance = 0;
				}
				currentPoint.setDistance(distance);
			}
			this.distance += currentPoint.getDistance();
			prev = currentPoint;
		}
		// Example: Car gives 2.5 * 5 = 12.5 per tick and Boat gives 25; types not listed keep 2.5.
		this.distanceStep = 2.5f;
		if (adventure.getType() == Adventure.ActivityType.X4Extreme) {
			this.distanceStep *= 1f;
		}
		if (adventure.getType() == Adventure.ActivityType.X4Normal) {
			this.distanceStep *= 2f;
		}
		if (adventure.getType() == Adventure.ActivityType.Suv) {
			this.distanceStep *= 3f;
		}
		if (adventure.getType() == Adventure.ActivityType.Car) {
			this.distanceStep *= 5f;
		}
		if (adventure.getType() == Adventure.ActivityType.Boat) {
			this.distanceStep *= 10f;
		}
		// Needs at least one point, or get(0) fails.
		this.currentAltitude = points.get(0).getZ();
	}

	public void run() {
		// Resetting to 0 means ticks do not report an arc while the position stays on point 0.
		this.currentArcPoint = 0;
		if (listener == null) {
			return;
		}
		running = true;
		raiseOnEmulatorStart();
		// The first tick comes 1.5 s after the start event.
		this.runTask(1500);
	}
	
	public void stop()
	{
		this.running = false;
	}
	
	private void runTask(int delay)
	{
		this.paused = false;
		// Cancelling the old Timer stops its thread, so only one tick chain runs at a time.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {			
			@Override
			public void run() {
				AdventureEmulator.this.timerTick();				
			}
		}, delay);
	}
	
	/**
	 * Runs on the Timer's background thread, so listener callbacks from here do not arrive on the
	 * caller's thread.
	 */
	private void timerTick()
	{
		// A paused tick does not reschedule, which ends the chain; pause() starts a new one on
		// resume.
		if (paused) {
    		return;
    	}
    	// stop() only clears the flag, so the stop event is raised on the next tick.
    	if (!running) {
    		raiseOnEmulatorStop();
    		return;
    	}    	    	
    	current+=this.distanceStep;
    	// Reaching the end clamps `current` and reports the last point through onEmulatorStop.
    	if (current >= distance) {
    		current = distance;
    		this.stop();
    		raiseOnEmulatorStop();
    		return;
    	} 
    	EmulationPoint currpnt = getCurrentPoint();
    	if (currpnt == null) {
    		return;
    	}
    	
    	Arc arc = null;
    	if (currentArcPoint != currpnt.currentIndex) {
    		currentArcPoint = currpnt.currentIndex;
    		arc = adventure.getPoints().get(currpnt.currentIndex).getArc();
    	}    	
    	raiseOnEmulatorChange(currpnt, arc,true);
    	// The tick that enters a new point with an arc waits 1 s instead of 100 ms.
    	int waitTimer = arc == null ? 100 : 1000;
    	this.runTask(waitTimer);
	}
	
	/**
	 * Toggles the pause; resuming restarts the ticks after 100 ms. It has no effect before run()
	 * or after stop.
	 */
	public void pause()
	{
		if (!running) {
			return;
		}
		if (paused) {
			paused = false;
			this.runTask(100);
		} else {
			paused = true;
		}
		raiseOnEmulatorPause();
	}
	
	public void moveToDist(double distPer, boolean shouldCenter) {
		// Converts an absolute distance into a percentage that moveTo converts back: with a total
		// of 2000, distPer 500 gives 25 %, and current = 2000 / 100 * 25 = 500.
		moveTo(distPer * 100 / this.distance,shouldCenter);
	}

	public void moveTo(double perc) {
		this.moveTo(perc, true);
	}
	public void moveTo(double perc,boolean shouldCenter) {
		Log.i("Emulator", String.format("Moving to %.1f %%, center = %s", perc, shouldCenter ? "true" : "false"));
		// Setting paused makes any pending tick return, so the jump is not overwritten.
		this.paused = true;
		raiseOnEmulatorPause();
		this.current = (this.distance / 100d) * perc;
    	EmulationPoint currpnt = getCurrentPoint();
    	if (currpnt == null) {
    		return;
    	}
    	
    	Arc arc = null;
    	if (currentArcPoint != currpnt.currentIndex) {
    		currentArcPoint = currpnt.currentIndex;
    		arc = adventure.getPoints().get(currpnt.currentIndex).getArc();
    	}    	
    	raiseOnEmulatorChange(currpnt, arc,shouldCenter);
	}
	
	/**
	 * Jumps to a point exactly. index must be within the point list, because no null check
	 * follows.
	 */
	public void moveToPt(int index) {
		this.paused = true;
		raiseOnEmulatorPause();
    	EmulationPoint currpnt = getCurrentPoint(index);
    	Arc arc = null;
    	if (currentArcPoint != currpnt.currentIndex) {
    		currentArcPoint = currpnt.currentIndex;
    		arc = adventure.getPoints().get(currpnt.currentIndex).getArc();
    	}    	
    	raiseOnEmulatorChange(currpnt, arc,true);
	}	

	private EmulationPoint getCurrentPoint(int index) {
		double distanceRun = 0f;
		// The sum includes the target point's own distance, so `current` lands at that point's
		// cumulative distance.
		for (int i=0;i<=index;i++) {
			distanceRun += points.get(i).getDistance();
		}
		current = distanceRun;
		Point pt = points.get(index);
		TrackPoint center = new TrackPoint(pt.getY(), pt.getX());
		AdventurePhoto photo = adventure.getPhotos().getPhoto(center, DISTANCE_FROM_PHOTO);
		Poi poi = adventure.getActivities().getPoi(center, DISTANCE_FROM_PHOTO);
		// When both a photo and a POI are in range, only the nearer one is kept; on a tie the POI
		// is kept.
		if (poi != null && photo != null) {
			if (center.distanceTo(poi.getPoint()) > center.distanceTo(new TrackPoint(photo.getY(), photo.getX()))) {
				poi = null;
			} else {
				photo = null;
			}
		}
		currentAltitude = pt.getZ();
		return new EmulationPoint(
					new GeoPoint(pt.getY(), pt.getX()),
					index, this.distance,distanceRun, currentAltitude,
					getBrearing(pt, index + 1),pt.getTrackType(),photo, poi
				);
	}
	
	private EmulationPoint getCurrentPoint() {
		EmulationPoint ret = null;
		int segmentStartIndex = 0;
    	Point segmentStart = null;
    	Point segmentEnd = null;
    	double distanceCumm = 0;
    	double distanceRun = 0;
    	// The first point always becomes the segment start. A later point replaces it while the
    	// cumulative distance stays below `current`, and the first point whose cumulative distance
    	// reaches `current` becomes the segment end. If no point reaches it, the method returns
    	// null.
    	for (int i=0; i< this.points.size(); i++) {
    		segmentEnd = points.get(i);
    		distanceCumm += segmentEnd.getDistance();
    		if (segmentStart == null || distanceCumm < current) {
    			segmentStartIndex = i;
	    		segmentStart = segmentEnd;
	    		// no segment end found yet
	    		segmentEnd = null;
	    		distanceRun = distanceCumm;
    			continue;
    		} else {
    			break;
    		}
    	}
    	if (segmentStart != null && segmentEnd != null) {
	    	// Coordinates become integer micro-degrees, which GeoPoint's int constructor expects.
	    	int lon1 = (int)(segmentStart.getX() * 1000000);
	    	int lat1 = (int)(segmentStart.getY() * 1000000);
	    	int alt1 = (int)segmentStart.getZ();
	    	
	    	double dist = current - distanceRun;
	    	int currLon = (int)(segmentEnd.getX() * 1000000); 
	    	int currLat = (int)(segmentEnd.getY() * 1000000);
	    	int currAlt = (int)segmentEnd.getZ();
	    	
	    	int lonD = currLon - lon1;
	    	int latD = currLat - lat1;
	    	int altD = currAlt - alt1;
	    	
	    	// Linear interpolation: with lon1 23500000, lonD 100000, a segment of 200 and 50
	    	// travelled, lonNew = 23500000 + 100000 * 50 / 200 = 23525000.
	    	int lonNew = (int)(lon1 + ((lonD * dist) / segmentEnd.getDistance()));
	    	int latNew = (int)(lat1 + ((latD * dist) / segmentEnd.getDistance()));
	    	currentAltitude = (int)(alt1 + ((dist * altD) / segmentEnd.getDistance()));
	    	Point pt = points.get(segmentStartIndex);
	    	// Photos, POIs, bearing and track type are taken at the segment start point, not at
	    	// the interpolated position.
	    	TrackPoint center = new TrackPoint(pt.getY(), pt.getX());
	    	AdventurePhoto photo = adventure.getPhotos().getPhoto(center, DISTANCE_FROM_PHOTO);
	    	Poi poi = adventure.getActivities().getPoi(center, DISTANCE_FROM_PHOTO);
	    	if (poi != null && photo != null) {
	    		if (center.distanceTo(poi.getPoint()) > center.distanceTo(new TrackPoint(photo.getY(), photo.getX()))) {
	    			poi = null;
	    		} else {
	    			photo = null;
	    		}
	    	}
	    	ret = new EmulationPoint(
							    			new GeoPoint(latNew, lonNew),
							    			segmentStartIndex, this.distance,current, currentAltitude,
							    			getBrearing(pt, segmentStartIndex + 1),pt.getTrackType(),
							    			photo, poi
							    		);    	
    	}

		return ret;
	}
	
	
	/**
	 * Returns 0 for the last point; otherwise the bearing from pt1 toward the following point,
	 * using the locations built by Tracker.createLocation.
	 */
	private float getBrearing(Point pt1, int nextIdx) {
		if (nextIdx >= points.size()) {
			return 0F;
		}
		Point pt2 =points.get(nextIdx);
		return Tracker.createLocation(pt1).bearingTo(Tracker.createLocation(pt2));
	}

	public Adventure getAventure() {
		return this.adventure;
	}
	public boolean isRunning() {
		return running;
	}
	
	/**
	 * Builds a point at an exact index but reports `current` unchanged as the run distance; it is
	 * used for the start (index 0) and stop (last index) events.
	 */
	private EmulationPoint createPoint(int index) {
		Point pt = points.get(index);
		TrackPoint center = new TrackPoint(pt.getY(), pt.getX());
		AdventurePhoto photo = adventure.getPhotos().getPhoto(center, DISTANCE_FROM_PHOTO);
		Poi poi = adventure.getActivities().getPoi(center, DISTANCE_FROM_PHOTO);
		if (poi != null && photo != null) {
			if (center.distanceTo(poi.getPoint()) > center.distanceTo(new TrackPoint(photo.getY(), photo.getX()))) {
				poi = null;
			} else {
				photo = null;
			}
		}		
		return new EmulationPoint(
				new GeoPoint(pt.getY(), pt.getX()),
				index, this.distance,current, pt.getZ(),
				getBrearing(pt, index + 1),pt.getTrackType(),photo, poi
		);			
	}
	
	private void raiseOnEmulatorStart() {
		if (listener == null) {
			return ;
		}
		listener.onEmulatorStart(createPoint(0));
	}
	
	private void raiseOnEmulatorChange(EmulationPoint point, Arc arc, boolean shouldCenter) {
		if (listener == null) {
			return ;
		}
		listener.onEmulatorChange(point, arc, shouldCenter);
	}
	
	private void raiseOnEmulatorStop() {
		if (listener == null) {
			return ;
		}
		listener.onEmulatorStop(createPoint(points.size() - 1));
	}	
			
	private void raiseOnEmulatorPause() {
		if (listener == null) {
			return ;
		}
		listener.onEmulationPause(this.paused);
	}	
		
	/**
	 * Snapshot sent to the listener: position, point index, total and travelled distance,
	 * altitude, heading, track type, and at most one nearby photo or POI.
	 */
	public static class EmulationPoint {
		public GeoPoint point;
		public int currentIndex;
		public double distanceOveral;
		public double distanceRun;
		public double altitude;
		public TrackType.TrackTypeEnum trackType;
		public float bearing;
		public AdventurePhoto photo;
		public Poi poi;
		public EmulationPoint(GeoPoint pt, int currentIndex,
				double totalDistance, double runDistance, double altitude,  float bearing, TrackType.TrackTypeEnum trackType, 
				AdventurePhoto photo, Poi poi) {
			super();
			this.point = pt;
			this.currentIndex = currentIndex;
			this.distanceOveral = totalDistance;
			this.distanceRun = runDistance;
			this.altitude = altitude;		
			this.trackType = trackType;
			this.bearing = bearing;
			this.photo = photo;
			this.poi = poi;
		}		
	}
	
	public interface EmulatorListener {
		void onEmulatorStart(EmulationPoint point);
		void onEmulatorChange(EmulationPoint point, Arc currentArc, boolean shouldCenter);
		void onEmulatorStop(EmulationPoint point);
		void onEmulationPause(boolean isPaused);
	}	
}
