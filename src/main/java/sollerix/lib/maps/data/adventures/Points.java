/*
 * Holds an ordered list of Point values and converts it between a JSON object, a text form, map
 * GeoPoints and tracking TrackPoints. The string constructor reads what toString writes: entries
 * of "index,x,y" joined by "#". getIndex picks the nearest point closer than 100.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonKeys;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPoints;

import java.util.ArrayList;

import org.json.JSONObject;
import org.oscim.core.GeoPoint;

public class Points extends ArrayList<Point> {
    //region serialVersionUID
	private static final long serialVersionUID = 148273807433137401L;
    //endregion

	//region constructor
	public Points() {}

	public Points(JSONObject obj) {
		if (obj == null) {
			return;
		}

		// Keys whose value is not a JSON object, or whose Point construction throws, are skipped,
		// so the list can be shorter than the key count.
		for (String key : new JsonKeys(obj.keys())) {
			try {
				super.add(new Point(obj.getJSONObject(key)));
			} catch (Exception ignore) {

			}
		}
	}
	
	public Points(String s) {
		String[] points = s.split("#");
		for (String point : points) {
			String[] items = point.split(",");
			// The leading index field is ignored. Entries with fewer than three fields are
			// dropped, and unparsable numbers become 0 through parseDouble.
			if (items.length > 2) {
				super.add(new Point(parseDouble(items[1]), parseDouble(items[2])));
			}
		}
	}
	//endregion

	//region public methods
	public int getIndex(double lon, double lat) {
		double dmin = Double.MAX_VALUE;
		int index = -1;
		for (int i = 0; i < super.size(); i++) {
			double d = super.get(i).distanceTo(lat, lon);
			// Only points closer than 100 qualify, so an empty list or no near point returns -1.
			if (d < 100.0 && d < dmin) {
				dmin = d;
				index = i;
			}
		}
		return index;
	}
	
	public ArrayList<GeoPoint> getGeoPoints() {
		ArrayList<GeoPoint> list = new ArrayList<>();
		for (Point point : this) {
			// GeoPoint takes latitude first, so Y goes in as latitude and X as longitude.
			list.add(new GeoPoint(point.getY(), point.getX()));
		}
		return list;
	}
	
	public TrackPoints getTrackPoints() {
		TrackPoints list = new TrackPoints();
		for (Point point : this) {
			list.add(new TrackPoint(point));
		}
		return list;
	}
	
	@Override
	public String toString() {
		String s = "";
		Point pt;
		for (int i = 0; i < super.size(); i++) {
			pt = super.get(i);
			s += i; s += ",";
			s += pt.getX(); s += ",";
			s += pt.getY(); s += "#";
		}
		if (s.length() > 0) {
			// Drops the trailing "#". For example, two points give "0,x0,y0#1,x1,y1", and an empty
			// list gives "".
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}
	//endregion

	//region private methods
	private double parseDouble(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}
	//endregion

}
