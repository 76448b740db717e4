/*
 * Map info window for a user's position. The constructor inflates the bubble_user_position layout
 * through DefaultInfoWindow, setPoiInfo stores a PoiLink on the instance, and opening hands the
 * item straight to the base class. The context-menu and single-tap hooks take no action, and the
 * context-menu hook returns false for every item.
 */
package sollerix.lib.userlocation;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.PoiLink;
import sollerix.lib.maps.providers.DefaultInfoWindow;
import sollerix.lib.maps.providers.ExtendedOverlayItem;

import android.view.MenuItem;
import android.widget.ImageView;

import org.oscim.android.MapView;

public class UserLocationInfoView extends DefaultInfoWindow
{   
	private ImageView mImage;
	private PoiLink poiLink;
	
	/** Constructor */
    public UserLocationInfoView(MapView mapView)
    {
		super(R.layout.bubble_user_position, mapView, false);
	}
	
    public void setPoiInfo(PoiLink link)
    {
    	poiLink = link;
    }
    
    
    /**
     * Called when the infowindow is opened.
     */
	@Override
	public void onOpen(ExtendedOverlayItem item) 
	{
		super.onOpen(item);
	};
    
	
	public boolean onContextItemSelected(MenuItem item) 
	{
		return false;
	}
	
	
	void singleTapUp() 
	{
			
	}
}
