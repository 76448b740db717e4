/*
 * Wraps a Poi as a map overlay item placed at the POI's latitude and longitude, titled with its
 * name and description. The constructor picks the icon in this order: the drawable passed in, then
 * the POI's decoded photo, then its drawable resource. Showing the bubble opens the given info
 * window with this marker and its current image. The hotspot is centered on the point.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.maps.providers.ExtendedOverlayItem;
import sollerix.lib.maps.providers.InfoWindow;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerSymbol;

public class MapPoiMarker extends ExtendedOverlayItem {
    private Poi poi;

    public MapPoiMarker(Poi poi) {
        this(poi, null);
    }

    public MapPoiMarker(Poi poi, Drawable icon) {
        super(poi.getName(), poi.getDescription(), new GeoPoint(poi.getLatitude(), poi.getLongitude()));
        this.poi = poi;
        // With no icon passed in, it tries the photo, then the resource id from getImage. If that
        // id is 0, the constructor returns before setImage, so the item keeps whatever image the
        // base class starts with.
        if (icon == null) {
            icon = poi.getPhotoBitmap();
            if (icon == null) {
                int icon_resource = poi.getImage();
                if (icon_resource == 0) {
                    return;
                }
                Resources resources = AppBase.context().getResources();
                icon = resources.getDrawable(icon_resource);
            }
        }
        super.setImage(icon);
    }

    @Override
    public GeoPoint getPoint() {
        return super.getPoint();
    }

    public Poi getPoi() {
        return poi;
    }

    @Override
    public void showBubble(InfoWindow infowindow, MapView mapView) {
        infowindow.open(this, super.getImage());
    }

    public MarkerSymbol.HotspotPlace getMarkerHotspot() {
        return MarkerSymbol.HotspotPlace.CENTER;
    }
}
