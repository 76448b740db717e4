/*
 * A geographic point that JsonDataObject maps to JSON as x (longitude), y (latitude), z (altitude)
 * and d (time). It also carries attributes that are not mapped: corine, category, arc, track type
 * and a stored distance. distance gives the great-circle separation in meters on a sphere of
 * RADIUS_EARTH_METERS.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.Tracker;

import android.location.Location;

import org.json.JSONObject;
import org.oscim.core.GeoPoint;

public class Point extends JsonDataObject {

	public static final int RADIUS_EARTH_METERS = 6378137;
	public static final float DEG2RAD = 0.017453292F;
	public static final float RAD2DEG = 57.29578F;
	
	@Override
	public Point clone() {
		return	(Point)super.clone(new Point());
	}
	
	public Point() {
	}
	
	public Point(final double x, final double y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * x takes the longitude and y the latitude, the same order getPoint uses when building
	 * GeoPoint(y, x).
	 */
	public Point(TrackPoint trackPoint) {
		this.x = trackPoint.getLongitude();
		this.y = trackPoint.getLatitude();
		this.z = trackPoint.getAltitude();

	}	
	public Point(final double x, final double y,final double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public Point(JSONObject json) {
		init(json);
	}
	
	@JsonProperty(Name="x") private double x;
	@JsonProperty(Name="y") private double y;
	@JsonProperty(Name="z") private double z;

	@JsonProperty(Name="d") private Long time;
	private int corine;

	private Arc arc;
	
	public Arc getArc() {
		return arc;
	}
	
	public void setArc(final Arc arc ) {
		this.arc= arc;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public int getCorine() {
		return corine;
	}

	public void setCorine(int corine) {
		this.corine = corine;
	}

	
	private int category;
	
	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}
	
	private GeoPoint point;
	
	@Override
	public void initedComplete() {
		
	}
	
	/**
	 * The GeoPoint is created from the current y and x on the first call, and the same object is
	 * returned afterwards.
	 */
	public GeoPoint getPoint() {
		if (point == null) {
			point = new GeoPoint(y,x);
		}
		return point;
	}
	
	/**
	 * A point whose longitude or latitude is exactly 0 counts as invalid.
	 */
	public boolean isValid() {
    	if (this.x == 0 || this.y == 0) {
    		return false;
    	}
    	return true; 
    }

	public Location getLocation()  {
		return Tracker.createLocation(this);
	}

	private TrackType.TrackTypeEnum trackType = TrackType.TrackTypeEnum.None;
	
	public TrackType.TrackTypeEnum getTrackType() {
		return trackType;
	}

	public void setTrackType(TrackType.TrackTypeEnum trackType) {
		this.trackType = trackType;
	}
	
	private double distance; 

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}
	
	public double distanceTo(Point point)  {
		return distance(this.y, this.x, point.y, point.x);
	}

	public double distanceTo(double latitude, double longitude)  {
		return distance(this.y, this.x, latitude, longitude);
	}

	public double distanceTo(TrackPoint trackPoint)  {
		return distance(this.y, this.x, trackPoint.getLatitude(),  trackPoint.getLongitude());
	}	

	
	/**
	 * Arguments are latitude and longitude in degrees. The acos argument is the dot product of the
	 * two points as unit vectors, equal to cos lat1 cos lat2 cos(lon1 - lon2) + sin lat1 sin lat2.
	 * For two equator points one degree apart, this is acos(cos 0.01745) = 0.01745 rad, times
	 * 6378137, which is about 111319 m.
	 */
	public static double distance(double lat1, double lon1, double lat2,
			double lon2) {
		lat1 *= DEG2RAD;
		lon1 *=  DEG2RAD;
		lat2 *=  DEG2RAD;
		lon2 *=  DEG2RAD;

		return RADIUS_EARTH_METERS
				* Math.acos(Math.cos(lat1) * Math.cos(lon1) * Math.cos(lat2)
						* Math.cos(lon2) + Math.cos(lat1) * Math.sin(lon1)
						* Math.cos(lat2) * Math.sin(lon2) + Math.sin(lat1)
						* Math.sin(lat2));
	}
    
    @Override
	public String toString() {

		return Double.toString(x)+" - "+Double.toString(y);
	}
}
