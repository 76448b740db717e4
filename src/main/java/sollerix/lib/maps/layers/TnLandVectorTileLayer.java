/*
 * A vector tile layer that forwards tap, long-press, double-tap and press gestures to a
 * MapTouchEvent listener, passing latitude and longitude, in the same way as the bitmap tile
 * layer. During tile loading it claims every polygon element outright. It offers each other
 * element to its own list of process hooks until one claims it. setOnMapTouchEvent stores the
 * listener in this class, and every gesture handler reads it from here.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.providers.MapTouchEvent;

import org.oscim.core.GeoPoint;
import org.oscim.core.GeometryBuffer;
import org.oscim.core.MapElement;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.tile.MapTile;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.map.Map;
import org.oscim.renderer.bucket.RenderBuckets;
import org.oscim.tiling.TileSource;
import org.oscim.utils.pool.Inlist;
import org.oscim.utils.pool.LList;

public class TnLandVectorTileLayer extends TnVectorTileLayer {

    /**
     * This layer's own hook list, walked head to tail by callProcessHooks.
     */
    private Inlist.List<LList<VectorTileLayer.TileLoaderProcessHook>> mLoaderProcessHooks = new Inlist.List<>();

    /**
     * Set only through the override below. While it is null, every gesture handler returns false.
     */
    private MapTouchEvent mapTouchEvent;

    public TnLandVectorTileLayer(Map map, TileSource tileSource) {
        super(map, tileSource);
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        // The first matching gesture class wins; any other gesture returns false.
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
        // Longitude is stored as x and latitude as y.
        GeoPoint geoPoint = mMap.viewport().fromScreenPoint(e.getX(), e.getY());
        return new Point(geoPoint.getLongitude(), geoPoint.getLatitude());
    }

    private boolean raiseMapTapEvent(MotionEvent e) {
        if (mapTouchEvent == null) {
            return false;
        }
        Point p = getPoint(e);
        // The listener gets latitude (y) first, then longitude (x).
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

    @Override
    public void setOnMapTouchEvent(MapTouchEvent e) {
        // The listener is stored in this class's field, which the handlers above read.
        mapTouchEvent = e;
    }

    /*
     * Polygons are claimed here and get no further processing. Otherwise the
     * process hooks run until one of them claims the element.
     */
    @Override
    public boolean callProcessHooks(MapTile tile, RenderBuckets buckets, MapElement element) {
        // Returning true marks the element as handled, so a polygon such as a lake outline never
        // reaches the hooks, while a line element does.
        if (element.type == GeometryBuffer.GeometryType.POLY) {
            return true;
        }

        for (LList<VectorTileLayer.TileLoaderProcessHook> it = mLoaderProcessHooks.head(); it != null; it = it.next) {
            // The first hook that returns true ends the walk; later hooks are not called for that
            // element.
            if (it.data.process(tile, buckets, element)) {
                return true;
            }
        }

        // False when the list is empty or no hook claimed the element.
        return false;
    }

}
