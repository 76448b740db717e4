/*
 * Overlay item backed by an adventure Point: its position is read back from that Point, and
 * showing its bubble passes the item's own image to the info window.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.providers.ExtendedOverlayItem;
import sollerix.lib.maps.providers.InfoWindow;

import android.graphics.drawable.Drawable;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;

public class MilestoneMarker extends ExtendedOverlayItem {
	final private Point point;

	public MilestoneMarker(Point point, Drawable drawable, String title) {
		super(title, "", point.getPoint());
		this.point = point;
        super.setImage(drawable);
	}

	@Override
	public GeoPoint getPoint() {
		// Reads the Point on each call rather than keeping the position given to the constructor.
		return point.getPoint();
	}

	public Point getWayPoint() {
		return point;
	}

	@Override
	public void showBubble(InfoWindow v, MapView m) {
		v.open(this, super.getImage());
	}
}
