/*
 * Map marker for a stored point, placed at its track point's latitude and longitude, titled with
 * its name and drawn with its type icon centred on the spot; the point must have a location or the
 * constructor fails.
 */
package sollerix.lib.signs.work;

import sollerix.lib.maps.providers.ExtendedOverlayItem;
import sollerix.lib.maps.providers.InfoWindow;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerSymbol;

public class LqtPointMarker extends ExtendedOverlayItem {
    private LqtPoint poi;

    public LqtPointMarker(LqtPoint poi) {
        super(poi.getName(), "", new GeoPoint(poi.getTrackPoint().getLatitude(),
                                              poi.getTrackPoint().getLongitude()));
        this.poi = poi;
        super.setImage(poi.getDrawable());
    }

    public LqtPoint getPoi() {
        return poi;
    }

    @Override
    public void showBubble(InfoWindow info, MapView mapView) {
        // Only LqtPointInfoView bubbles receive the point before opening.
        if (info instanceof LqtPointInfoView) {
            ((LqtPointInfoView)info).setPoiInfo(poi);
        }
        info.open(this, super.getImage());
    }

    public MarkerSymbol.HotspotPlace getMarkerHotspot() {
        return MarkerSymbol.HotspotPlace.CENTER;
    }
}
