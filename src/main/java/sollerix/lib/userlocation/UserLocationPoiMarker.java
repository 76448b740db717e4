/*
 * Map marker for one UserLocation. It uses the person's full name as title, the mail as
 * description and the location's GeoPoint as position, and renders the location's image into the
 * marker icon. The UserLocation is kept so getPoi can return it, and showBubble opens the given
 * info window with this marker and its icon.
 */
package sollerix.lib.userlocation;

import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.providers.ExtendedOverlayItem;
import sollerix.lib.maps.providers.InfoWindow;

import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerSymbol;

public class UserLocationPoiMarker extends ExtendedOverlayItem
{
    private UserLocation poi;
    
    
    /** Constructor */
    public UserLocationPoiMarker(UserLocation userLocation)
    {
		// The super call must come first, so the user location is read for title, description and
		// point before anything is stored.
		super(userLocation.getFullName(), userLocation.getMail(), userLocation.getLocation().getGeoPoint());
		
		poi = userLocation;
		AndroidBitmap ab = SvgBitmap.createMapBitmap(userLocation.getImage(), SvgBitmap.ViewType.SiteButton);
		// When SvgBitmap returns null, the constructor stops here. The UserLocation is already
		// stored, and no image is set on the marker.
		if (ab == null)
			return;
		
		byte[] pngEncodedData = ab.getPngEncodedData();
		// The rendered bitmap is turned into PNG bytes and decoded again as a Drawable from a
		// stream. The second argument to createFromStream is only a source name.
		super.setImage(Drawable.createFromStream(new ByteArrayInputStream(pngEncodedData), "articleImage"));
	}
    
    
    @Override
    public GeoPoint getPoint()
    {
    	return super.getPoint();
    }
    
    
    public UserLocation getPoi()
    {
    	return poi;
    }
    
    
    @Override
    public void showBubble(InfoWindow pMapInfoWindow, MapView pMapView)
    {
    	// The map view argument is not used. The window opens with whatever getImage returns,
    	// which is the rendered icon when the constructor produced one.
    	pMapInfoWindow.open(this, super.getImage());
    }
    
    
    /**
     * @return the desired {@link org.oscim.layers.marker.MarkerSymbol.HotspotPlace} object for this marker.
     */
	public MarkerSymbol.HotspotPlace getMarkerHotspot()
	{
		// CENTER puts the middle of the icon on the GeoPoint rather than its bottom edge.
		return MarkerSymbol.HotspotPlace.CENTER;
	}

}
