/*
 * Bundles the result of matching a position to a route: the segment between pointA and pointB with
 * its point and arc indexes, the projected point and a distance, the next point and next route
 * point with their distances and bearings, the current and next arcs, and a nearby photo or POI.
 * Values are set once in the constructor and read through getters, with setters only for the point
 * index and the segment ends.
 */
package sollerix.lib.tracking;

import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.Poi;

public class NavigationSegment {
	private int pointIndex;
	private int arcIndex;
	private TrackPoint pointA;
	private TrackPoint pointB;
	private TrackPoint projectedPoint;
	private double distance;
	private Arc currentArc;
	private Arc nextArc;
	private float nextRoutePointBearing;
	private double nextRoutePointDistance;
	private TrackPoint nextRoutePoint;
	private float nextPointBearing;
	private long nextPointDistance;
	private AdventurePhoto photo;
	private Poi poi;
	private CurrentArcInfo currentArcInfo;

	/**
	 * Arguments are positional with several neighbouring numbers, so callers must keep this order;
	 * nextPointDistance is truncated toward zero to a long, so 12.9 becomes 12.
	 */
	public NavigationSegment(int pointIndex, int arcIndex, TrackPoint pointA, TrackPoint pointB, TrackPoint projectedPoint,
			double distance, TrackPoint nextRoutePoint, double nextPointDistance, float nextPointBearing, double nextRoutePointDistance,
			float nextRoutePointBearing, Arc currentArc, Arc nextArc, AdventurePhoto photo, Poi poi) {
		this.pointIndex = pointIndex;
		this.arcIndex = arcIndex;
		this.pointA = pointA;
		this.pointB = pointB;
		this.projectedPoint = projectedPoint;
		this.nextPointDistance = (long) nextPointDistance;
		this.nextPointBearing = nextPointBearing;
		this.nextRoutePointBearing = nextRoutePointBearing;
		this.nextRoutePointDistance = nextRoutePointDistance;
		this.distance = distance;
		this.currentArc = currentArc;
		this.nextArc = nextArc;
		this.nextRoutePoint = nextRoutePoint;

		// When both are present, keep only the one closer to the projected point
		if (photo != null && poi != null) {
			// The photo's Y is passed as the first TrackPoint coordinate and X as the second;
			// projectedPoint must be non-null on this path.
			float a = projectedPoint.distanceTo(new TrackPoint(photo.getY(), photo.getX()));
			float b = projectedPoint.distanceTo(poi.getPoint());

			// On equal distances the POI is kept; exactly one of the two is stored here.
			if (a < b) {
				this.photo = photo;
			} else {
				this.poi = poi;
			}
		} else {
			// With at most one present, both are stored as given, nulls included.
			this.photo = photo;
			this.poi = poi;
		}
	}

	public int getPointIndex() {
		return pointIndex;
	}

	public void setPointIndex(int pointIndex) {
		this.pointIndex = pointIndex;
	}

	public int getArcIndex() {
		return arcIndex;
	}

	public TrackPoint getPointA() {
		return pointA;
	}

	public void setPointA(TrackPoint pointA) {
		this.pointA = pointA;
	}

	public TrackPoint getPointB() {
		return pointB;
	}

	public void setPointB(TrackPoint pointB) {
		this.pointB = pointB;
	}

	public TrackPoint getNextRoutePoint() {
		return nextRoutePoint;
	}

	public long getNextPointDistance() {
		return nextPointDistance;
	}

	public float getNextPointBearing() {
		return nextPointBearing;
	}

	public float getNextRoutePointBearing() {
		return nextRoutePointBearing;
	}

	public double getNextRoutePointDistance() {
		return nextRoutePointDistance;
	}

	public TrackPoint getProjectedPoint() {
		return projectedPoint;
	}

	public double getDistance() {
		return distance;
	}

	public Arc getCurrentArc() {
		return currentArc;
	}

	public Arc getNextArc() {
		return nextArc;
	}

	public AdventurePhoto getPhoto() {
		return photo;
	}

	public Poi getPoi() {
		return poi;
	}

	public CurrentArcInfo getCurrentArcInfo() {
		return currentArcInfo;
	}

	public NavigationSegment setArcInfo(int arcId, double distance) {
		return this;
	}

	public class CurrentArcInfo {
		private int category;
		private double distance;

		CurrentArcInfo(int category, double distance) {
			this.category = category;
			this.distance = distance;
		}

		public int getCategory() {
			return this.category;
		}

		public double getDistance() {
			return this.distance;
		}
	}
}
