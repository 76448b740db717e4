/*
 * Map marker for one route step, placed at a given track point and titled with the step's
 * instruction, which also serves as its description. Its image is an explicit drawable or the
 * step's own, and the info window opens with that image.
 */
package sollerix.lib.maps.data.routes;

import sollerix.lib.maps.providers.ExtendedOverlayItem;
import sollerix.lib.maps.providers.InfoWindow;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;

import android.graphics.drawable.Drawable;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerSymbol;

public class RoutesStepMarker extends ExtendedOverlayItem {

	private Route.Step step;

	public RoutesStepMarker(Route.Step step, TrackPoint point) {
		this(step, point, null);
	}

	/**
	 * The image is the passed drawable, or else the step's own image; if both are null the
	 * constructor returns early and setImage is never called.
	 */
	public RoutesStepMarker(Route.Step step, TrackPoint point, Drawable marker) {
		super(	step.getInstruction(),
				step.getInstruction(),
				new GeoPoint(point.getLatitude(), point.getLongitude()) );
		this.step = step;

		if (marker == null) {
			marker = step.getImage();
			if (marker == null)
				return;
		}
		super.setImage(marker);
	}

	@Override
	public GeoPoint getPoint() {
		return super.getPoint();
	}

	public Route.Step getStep() {
		return this.step;
	}

	@Override
	public void showBubble(InfoWindow infoWindow, MapView map) {
		infoWindow.open(this, super.getImage());
	}

	public void showBubble(InfoWindow infoWindow, MapView map, boolean offsetFromCenter) {
		infoWindow.open(this, super.getImage(), offsetFromCenter);
	}

	/**
	 * Anchors the symbol at its bottom centre, so that point of the image sits on the step
	 * location.
	 */
	public MarkerSymbol.HotspotPlace getMarkerHotspot() {
		return MarkerSymbol.HotspotPlace.BOTTOM_CENTER;
	}
}
