/*
 * Holds a location together with a list of adventure layers and an optional photo. It can order
 * those layers by how close each one's nearest point lies to that location.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.oscim.core.GeoPoint;

public class AdventureEvent {


	private ArrayList<AdventureLayer> adventures;
	private TrackPoint geoPoint;
	private AdventurePhoto photo;

	public AdventureEvent(double latitude, double longitude) {
		adventures = new ArrayList<AdventureLayer>();
		geoPoint = new TrackPoint(latitude, longitude);
	}

	public AdventurePhoto getPhoto() {
		return photo;
	}
	public void setPhoto(AdventurePhoto photo) {
		this.photo = photo;
	}

	public ArrayList<AdventureLayer> getAdventures() {
		return adventures;
	}

	public void sort() {
		Collections.sort(adventures, new Sorter());
	}

	/**
	 * Layers without a nearest point sort after the others. The rest go in ascending order of
	 * distance, so a layer 45 away comes before one 120 away.
	 */
	private class Sorter implements Comparator<AdventureLayer> {
		@Override
		public int compare(AdventureLayer d1, AdventureLayer d2) {
			if (geoPoint == null)
				return 0;

			GeoPoint p1 = d1.getNeaerstPoint();
			GeoPoint p2 = d2.getNeaerstPoint();
			if (p1 == null & p2 == null)
				return 0;
			if (p1 == null)
				return 1;
			if (p2 == null)
				return -1;

			double distance1 = geoPoint.distanceTo(d1.getNeaerstPoint());
			double distance2 = geoPoint.distanceTo(d2.getNeaerstPoint());
			return Double.compare(distance1, distance2);
		}
	}
}
