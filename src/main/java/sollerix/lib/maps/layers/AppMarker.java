/*
 * Wraps an App as a map marker placed at the app's latitude and longitude, carrying its name,
 * description and image. When its bubble is shown, it hands the app to an AppInfoView before
 * opening the window, so that the buttons match this app.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.appvariant.App;
import sollerix.lib.maps.providers.ExtendedOverlayItem;
import sollerix.lib.maps.providers.InfoWindow;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerSymbol;

public class AppMarker extends ExtendedOverlayItem {
    private App app;

    public AppMarker(App app) {
        super(app.getName(), app.getDescription(), new GeoPoint(app.getLatitude(), app.getLongitude()));
        this.app = app;
        super.setImage(app.getDrawable());
    }

    @Override
    public GeoPoint getPoint() {
        return super.getPoint();
    }

    public App getApp() { return app; }

    @Override
    public void showBubble(InfoWindow infoView, MapView mapView) {
        if(infoView instanceof AppInfoView)
            ((AppInfoView)infoView).setApp(this.app);
        infoView.open(this, super.getImage());
    }


    /**
     * CENTER puts the middle of the symbol on the app's point.
     */
    public MarkerSymbol.HotspotPlace getMarkerHotspot() {
        return MarkerSymbol.HotspotPlace.CENTER;
    }
}
