/*
 * Turns map gestures into geographic callbacks. onGesture sorts each gesture by type, and the
 * matching raise method converts the event's screen position to a point through the map viewport.
 * That point is forwarded to the single MapTouchEvent listener set by setOnMapTouchEvent. With no
 * listener set, every gesture returns false and no conversion is done.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.providers.MapTouchEvent;

import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.map.Map;
import org.oscim.tiling.TileSource;

public class TnVectorTileLayer extends VectorTileLayer implements GestureListener {

    /**
     * Holds one listener only; setting another replaces it, and setting null turns forwarding off.
     */
    private MapTouchEvent mapTouchEvent;

    public TnVectorTileLayer(Map map, TileSource tileSource) {
        super(map, tileSource);
    }

    /**
     * Types are tested in the order Tap, LongPress, DoubleTap, Press, so a gesture that matches an
     * earlier test never reaches a later handler. Any other gesture returns false. Otherwise the
     * listener's return value becomes this method's result.
     */
    @Override
    public boolean onGesture(Gesture gesture, MotionEvent motionEvent) {
        if (gesture instanceof Gesture.Tap) {
            return raiseMapTapEvent(motionEvent);
        } else if (gesture instanceof Gesture.LongPress) {
            return raiseMapLongPressEvent(motionEvent);
        } else if (gesture instanceof Gesture.DoubleTap) {
            return raiseMapDoubleTapEvent(motionEvent);
        } else if (gesture instanceof Gesture.Press) {
            return raiseMapPressEvent(motionEvent);
        } else {
            return false;
        }
    }

    /**
     * The viewport maps the event's pixel X and Y to a GeoPoint, and the Point is then built with
     * longitude first and latitude second.
     */
    private Point getPoint(MotionEvent motionEvent) {
        GeoPoint gp = mMap.viewport().fromScreenPoint(motionEvent.getX(), motionEvent.getY());
        return new Point(gp.getLongitude(), gp.getLatitude());
    }

    private boolean raiseMapTapEvent(MotionEvent motionEvent) {
        if (mapTouchEvent == null) {
            return false;
        }
        Point p = getPoint(motionEvent);
        // Handlers receive getY() before getX(), the reverse of the order the Point was built in,
        // followed by the raw event.
        return mapTouchEvent.onMapTap(p.getY(), p.getX(), motionEvent);
    }

    private boolean raiseMapLongPressEvent(MotionEvent motionEvent) {
        if (mapTouchEvent == null) {
            return false;
        }
        Point p = getPoint(motionEvent);
        return mapTouchEvent.onMapLongPress(p.getY(), p.getX(), motionEvent);
    }

    private boolean raiseMapDoubleTapEvent(MotionEvent motionEvent) {
        if (mapTouchEvent == null) {
            return false;
        }
        Point p = getPoint(motionEvent);
        return mapTouchEvent.onMapDoubleTap(p.getY(), p.getX(), motionEvent);
    }

    private boolean raiseMapPressEvent(MotionEvent motionEvent) {
        if (mapTouchEvent == null) {
            return false;
        }
        Point p = getPoint(motionEvent);
        return mapTouchEvent.onMapPress(p.getY(), p.getX(), motionEvent);
    }

    public void setOnMapTouchEvent(MapTouchEvent mapTouchEvent) {
        this.mapTouchEvent = mapTouchEvent;
    }

}
