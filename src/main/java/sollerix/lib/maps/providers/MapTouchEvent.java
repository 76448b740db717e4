/*
 * Callback contract for map gestures, each giving the touched position as latitude and longitude
 * plus the engine's motion event, and returning a boolean.
 */
package sollerix.lib.maps.providers;

import org.oscim.event.MotionEvent;

public interface MapTouchEvent
{
	//-----------------------------------------------------------------------------------------------------------
	public boolean onMapTap(double lat, double lon, MotionEvent motionEvent);
	public boolean onMapDoubleTap(double lat, double lon, MotionEvent motionEvent);
	public boolean onMapLongPress(double lat, double lon, MotionEvent motionEvent);
	public boolean onMapPress(double lat, double lon, MotionEvent motionEvent);

}
