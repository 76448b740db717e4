/*
 * Holds a track's points in order, filled from database cursor rows and convertible to plain map
 * coordinates.
 */
package sollerix.lib.tracking;

import android.database.Cursor;

import java.util.ArrayList;

import org.oscim.core.GeoPoint;

public class TrackPoints extends ArrayList<TrackPoint> {

	private static final long serialVersionUID = 7493715996077315832L;

	public void load(Cursor tPoints, long trackId){
		// Replaces any earlier contents. Reading continues from the cursor's current position, so
		// rows already passed are skipped.
		super.clear();
		while (tPoints.moveToNext()) super.add(new TrackPoint(tPoints, trackId));
	}
	
	public ArrayList<GeoPoint> getGeoPoints() {
		ArrayList<GeoPoint> result = new ArrayList<GeoPoint>();
		for (TrackPoint point : this) result.add(point.getGeoPoint());
		return result;
	}

}
