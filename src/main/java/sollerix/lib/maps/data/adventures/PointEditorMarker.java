/*
 * A map marker used by a point editor, drawn centered on its GeoPoint, with a flag that tells
 * middle markers from others.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.maps.providers.ExtendedOverlayItem;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerSymbol;

public class PointEditorMarker extends ExtendedOverlayItem {

	public PointEditorMarker(GeoPoint point, boolean pIsMiddle) {
		super("","",point);
		middle = pIsMiddle;
	}
	
	@Override
	public GeoPoint getPoint() {
		return super.getPoint();
	}

    /**
     * CENTER puts the symbol's middle, not its bottom, on the coordinate.
     */
    public MarkerSymbol.HotspotPlace getMarkerHotspot() {
        return MarkerSymbol.HotspotPlace.CENTER;
    }
	
	private boolean middle;

	public boolean isMiddle() {
		return middle;
	}

	public void setMiddle(boolean middle) {
		this.middle = middle;
	}	
}
