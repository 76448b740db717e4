/*
 * Places a Poi on the map as a marker titled with its name, with an empty description, at its
 * latitude and longitude. For the icon, it prefers the Poi's photo drawable and falls back to its
 * image resource id. It opens no info bubble and anchors its symbol at the centre.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.maps.providers.ExtendedOverlayItem;
import sollerix.lib.maps.providers.InfoWindow;

import android.graphics.drawable.Drawable;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerSymbol;

public class EditorPoiMarker extends ExtendedOverlayItem {
	private Poi poi;

	public EditorPoiMarker(Poi poi) {
		super(poi.getName(), "", new GeoPoint(poi.getLatitude(), poi.getLongitude()));
		this.poi = poi;
		Drawable image = poi.getPhotoBitmap();
		if (image == null) {
			int specialIcon = poi.getImage();
			// With neither a photo nor a resource id, setImage is skipped and the item keeps its
			// inherited default image.
			if (specialIcon == 0) return;
			image = AppBase.context().getResources().getDrawable(specialIcon);
		}
		super.setImage(image);
	}

	@Override
	public GeoPoint getPoint() {
		return super.getPoint();
	}

	public Poi getPoi() {
		return poi;
	}

	@Override
	public void showBubble(InfoWindow view, MapView map) {
	}
	
	public MarkerSymbol.HotspotPlace getMarkerHotspot() {
		return MarkerSymbol.HotspotPlace.CENTER;
	}
}
