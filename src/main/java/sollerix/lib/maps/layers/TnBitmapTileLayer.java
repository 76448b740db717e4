/*
 * A bitmap tile layer that also listens for map gestures and forwards them to a registered
 * MapTouchEvent listener. onGesture picks the handler by gesture class. Each handler turns the
 * touched pixel into a geographic point and passes its latitude and longitude, with the raw event,
 * to the listener. The listener's return value becomes the gesture result. With no listener set,
 * every gesture returns false.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.providers.MapTouchEvent;

import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.map.Map;
import org.oscim.tiling.TileSource;

public class TnBitmapTileLayer extends BitmapTileLayer implements GestureListener {

    private MapTouchEvent mapTouchEvent;

    public TnBitmapTileLayer(Map map, TileSource tileSource, int cacheSize) {
        super(map, tileSource, cacheSize);
        // The given cache size goes to the tile cache set up by the base class.

    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        // The first matching gesture class wins. Any gesture not listed is reported as not
        // handled.
        if (g instanceof Gesture.Tap) {
            return raiseMapTapEvent(e);
        } else if (g instanceof Gesture.LongPress) {
            return raiseMapLongPressEvent(e);
        } else if (g instanceof Gesture.DoubleTap) {
            return raiseMapDoubleTapEvent(e);
        } else if (g instanceof Gesture.Press) {
            return raiseMapPressEvent(e);
        }
        return false;
    }

    private Point getPoint(MotionEvent e) {
        // The current viewport converts the screen pixel to geographic coordinates. The Point
        // stores longitude as x and latitude as y.
        GeoPoint geoPoint = mMap.viewport().fromScreenPoint(e.getX(), e.getY());
        return new Point(geoPoint.getLongitude(), geoPoint.getLatitude());
    }

    private boolean raiseMapTapEvent(MotionEvent e) {
        if (mapTouchEvent == null) {
            return false;
        }
        Point p = getPoint(e);
        // The listener receives latitude (the point's y) before longitude (x). For example, a tap
        // at 48.2 N, 16.4 E arrives as (48.2, 16.4).
        return mapTouchEvent.onMapTap(p.getY(), p.getX(), e);
    }

    private boolean raiseMapLongPressEvent(MotionEvent e) {
        if (mapTouchEvent == null) {
            return false;
        }
        Point p = getPoint(e);
        return mapTouchEvent.onMapLongPress(p.getY(), p.getX(), e);
    }

    private boolean raiseMapDoubleTapEvent(MotionEvent e) {
        if (mapTouchEvent == null) {
            return false;
        }
        Point p = getPoint(e);
        return mapTouchEvent.onMapDoubleTap(p.getY(), p.getX(), e);
    }

    private boolean raiseMapPressEvent(MotionEvent e) {
        if (mapTouchEvent == null) {
            return false;
        }
        Point p = getPoint(e);
        return mapTouchEvent.onMapPress(p.getY(), p.getX(), e);
    }

    public void setOnMapTouchEvent(MapTouchEvent e) {
        mapTouchEvent = e;
    }

    @Override public void onDetach() {
        // The listener is cleared before the base detach, so the layer keeps no reference to it
        // and any later gesture returns false.
        mapTouchEvent = null;
        super.onDetach();
    }

}
