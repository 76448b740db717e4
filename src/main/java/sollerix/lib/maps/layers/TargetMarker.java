/*
 * Map item that places a TrackPoint at its geo point with no title or description, keeps the
 * TrackPoint for getTrackPoint(), and always uses a centred hotspot.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.providers.ExtendedOverlayItem;
import sollerix.lib.tracking.TrackPoint;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerSymbol;

public class TargetMarker extends ExtendedOverlayItem {
    private TrackPoint point;
    
    public TargetMarker(TrackPoint point) {
        super("", "", point.getGeoPoint());
        this.point = point;        
    }

    @Override
    public GeoPoint getPoint() { return super.getPoint(); }
    public TrackPoint getTrackPoint() { return point; }

    public MarkerSymbol.HotspotPlace getMarkerHotspot() {
        return MarkerSymbol.HotspotPlace.CENTER;
    }

}
