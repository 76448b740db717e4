/*
 * Wraps a Site as a map marker titled with the site's name, placed at its latitude and longitude
 * and drawn with the site's drawable. showBubble hands the site to the given info window and then
 * opens that window on this marker with the same image.
 */
package sollerix.lib.sites;

import sollerix.lib.maps.data.adventures.AdventurePhotoInfoView;
import sollerix.lib.maps.providers.ExtendedOverlayItem;
import sollerix.lib.maps.providers.InfoWindow;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerSymbol;

public class SitePoiMarker extends ExtendedOverlayItem {
    private Site poi;

    public SitePoiMarker(Site poi) {
        super(poi.getName(), "", new GeoPoint(poi.getLatitude(), poi.getLongitude()));
        this.poi = poi;

        super.setImage(poi.getDrawable());

    }

    @Override
    public GeoPoint getPoint() {
        return super.getPoint();
    }

    public Site getPoi() {
        return this.poi;
    }

    /**
     * Only SiteInfoView and AdventurePhotoInfoView receive the site; any other window opens with
     * whatever data it already holds.
     */
    public void showBubble(InfoWindow infoWindow, MapView mapView) {
        if (infoWindow instanceof SiteInfoView) {
            SiteInfoView siteInfoView = (SiteInfoView)infoWindow;
            siteInfoView.setPoiInfo(poi);
        }
        else if (infoWindow instanceof AdventurePhotoInfoView) {
            AdventurePhotoInfoView siteInfoView = (AdventurePhotoInfoView)infoWindow;
            siteInfoView.setPhotoArgs(poi);
        }
        infoWindow.open(this, super.getImage());
    }

    public MarkerSymbol.HotspotPlace getMarkerHotspot() {
        return MarkerSymbol.HotspotPlace.CENTER;
    }
}
