/*
 * Bubble for a way point. A click on its image or anywhere on its view reports the way point to a
 * listener, hides the map activity's menus and closes the bubble. setPoint must be called before
 * opening so the click has a way point to report; WayPointMarker.showBubble does this.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.DefaultInfoWindow;
import sollerix.lib.maps.providers.ExtendedOverlayItem;
import sollerix.lib.tracking.WayPoint;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import org.oscim.android.MapView;

/**
 * InfoWindow for a way point. Clicking it notifies the listener,
 * hides the map menus and closes the window.
 */
public class WayPointInfoView extends DefaultInfoWindow {
	
	private WayPoint point;
	private final BubbleListener listener;
			
	public interface BubbleListener  {
		public void onPointClick(WayPoint point, int index);
	}
		
	public WayPointInfoView(final MapView mapView, BubbleListener listener) {
		super(R.layout.bubble_point, mapView, true);
		
		this.listener = listener;
		
		ImageView image = (ImageView) view.findViewById(R.id.bubble_image);
		image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showImage(mapView);
			}
		});

		getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showImage(mapView);
			}
		});
	}
	
	/**
	 * Does nothing; taps are handled by the click listeners set in the constructor.
	 */
	void singleTapUp() {};
	
	public void setPoint(WayPoint point){
		this.point = point;
	}
	
	/**
	 * Notifies only when both a way point and a listener are set, always with index 0. Menus are
	 * hidden only when the map view lives in an ActivityMap.
	 */
	private void showImage(MapView mapView){
		if (point != null && listener != null){
			listener.onPointClick(point,0);
		}
		
		Context ctx  = mapView.getContext();
		
		if (ctx instanceof ActivityMap)
			((ActivityMap)ctx).hideMenus();
		
		super.close();
	}
	
	@Override
	public void onOpen(ExtendedOverlayItem item) {
		
		super.onOpen(item);
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}
}
