/*
 * Map marker for a sign: its title is the sign's name, its description is empty, and its position
 * is the sign's latitude and longitude.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.providers.ExtendedOverlayItem;
import sollerix.lib.signs.Sign;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerSymbol;

public class SignMarker extends ExtendedOverlayItem {

    private Sign sign;

    public SignMarker(Sign sign) {
        super(sign.getName(), "",
                new GeoPoint(sign.getPoint().getLatitude(),sign.getPoint().getLongitude()));
        this.sign = sign;
    }

    @Override
    public GeoPoint getPoint() {
        return super.getPoint();
    }

    public Sign sign(){
        return sign;
    }

    /**
     * Anchors the bottom centre of the icon at the sign's position.
     */
    public MarkerSymbol.HotspotPlace getMarkerHotspot() {
        return MarkerSymbol.HotspotPlace.BOTTOM_CENTER;
    }
}
