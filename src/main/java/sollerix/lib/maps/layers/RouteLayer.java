/*
 * Draws routes as vector lines on the map and reports taps on them. Routes come in through
 * setRoutes, or through refresh, which clears the current lines and starts a RouteLoader. The
 * loader fetches the visible routes on a worker thread and hands them back to setRoutes through a
 * Handler, but only when their ids or colours differ from a copy taken before loading. Each drawn
 * line is kept in drawables for removal and in drawableHashMap for restyling. Taps are tested
 * against every route segment in screen pixels, and the result, hit or not, goes to the listener.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.db.lib.Projection;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPoints;
import sollerix.lib.tracking.Tracker;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.Drawable;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;

/**
 * routes paths
 */

public class RouteLayer extends VectorLayer {
    /**
     * Holds every line currently added to the layer, so clearPath removes exactly these. It stays
     * null until the first route with points is drawn.
     */
    private ArrayList<LineDrawable> drawables;
    /**
     * Holds the list last passed to setRoutes by reference, so clearPath empties the caller's list
     * too.
     */
    private ArrayList<Route> routes;
    private Long foccusedID = null;
    OnItemGestureListener<Route> listener;
    /**
     * Links each drawn route to its line so refreshRoute can restyle it without rebuilding the
     * layer.
     */
    private HashMap<Route, LineDrawable> drawableHashMap;

    public RouteLayer(Map map, OnItemGestureListener<Route> cb) {
        super(map);
        listener = cb;
        drawableHashMap = new HashMap<>();
    }

    /**
     * getters & setters
     */
    public Long getFoccusedID() {
        return foccusedID;
    }

    /**
     * The drawn lines vanish at once; new ones appear only after the background load posts its
     * result back.
     */
    public void refresh() {
        clearPath();
        loadVisible();
    }

    private void loadVisible() {
        RouteLoader loader = new RouteLoader(this);
        loader.post();
    }

    public ArrayList<Route> getRoutes() {
        return routes;
    }

    /**
     * Loads points and steps for each route and adds one line per route. It calls update once
     * after the loop, so the layer redraws a single time. A null argument still clears the current
     * lines.
     */
    public void setRoutes(ArrayList<Route> the_routes) {
        clearPath();

        if(the_routes == null){
            return;
        }
        routes = the_routes;

        for (Route route : routes) {
            route.loadPoints();
            route.loadSteps();

            Style.Builder line_style = Style.builder();
            line_style.strokeColor((foccusedID != null && foccusedID == route.getId()) ? Color.GREEN : route.getColor());
            line_style.strokeWidth(route.getWidth() / 2);
            line_style.fixed(true);
            line_style.cap(Paint.Cap.ROUND);
            line_style.generalization(4);

            TrackPoints route_line_points = route.getPoints();
            ArrayList<GeoPoint> geoPoints = route_line_points.getGeoPoints();

            // A route without geo points is marked invisible and gets no line, so it never enters
            // drawableHashMap.
            if(geoPoints.size()==0)
            {
                route.setVisible(false);
                continue;
            }

            if (drawables == null) drawables = new ArrayList<>();
            LineDrawable route_line = new LineDrawable(geoPoints);
            route_line.setStyle(line_style.build());
            drawableHashMap.put(route, route_line);

            super.add(route_line);
            drawables.add(route_line);
        }
        super.update();
    }

    /**
     * Restyles an already drawn line in place from the route's current colour and width. Routes
     * that setRoutes did not draw are ignored.
     */
    public void refreshRoute(Route route){
        if(drawableHashMap.containsKey(route)){
            LineDrawable line_to_update = drawableHashMap.get(route);
            if(line_to_update != null){
                Style.Builder line_style = Style.builder();
                line_style.strokeColor(route.getColor());
                line_style.strokeWidth(route.getWidth() / 2);
                line_style.fixed(true);
                line_style.cap(Paint.Cap.ROUND);
                line_style.generalization(4);

                line_to_update.setStyle(line_style.build());
                super.update();
            }
        }
    }

    public void reset() {
        clearPath();
    }

    /**
     * The layer is updated only once lines have been created; the route list is emptied either
     * way.
     */
    public void clearPath() {
        if (drawables != null) {
            for (Drawable d : drawables) {
                super.remove(d);
            }
            drawables.clear();
            super.update();
        }
        if (routes != null) routes.clear();
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        boolean handled = false;

        if (g instanceof Gesture.Tap) {
            handled = findRouteAtPos(e);
        }

        return handled;
    }

    /**
     * While the layer is disabled, a path is being edited or tracking is on, the tap is not
     * handled and the listener is not called.
     */
    protected boolean findRouteAtPos(MotionEvent e) {
        if (!isEnabled() || PathEditor.isInEdit() || Tracker.tracking())
            return false;

        // point in layer coordinates
        int x = (int) e.getX() - mMap.getWidth() / 2;
        int y = (int) e.getY() - mMap.getHeight() / 2;

        Point tmpPoint = new Point();
        Route found = null;

        mMap.getBoundingBox(128);
        // The hit radius is a fifth of the screen density, compared squared. At 160 dpi t is 32
        // and threshold is 1024, so a segment counts when its projected point lies within 32
        // pixels of the tap.
        double t = 0.20f * AppBase.getDisplayMetrics().densityDpi;
        double threshold = t * t;

        GeoPoint tapPos = mMap.viewport().fromScreenPoint(e.getX(), e.getY());

        // Routes are scanned in list order, and the first route with any segment inside the
        // threshold wins. A route with fewer than two points has no segments and can never be hit.
        for (Route route : (routes != null ? routes : new ArrayList<Route>())) {
            TrackPoints points = route.getPoints();
            TrackPoint tracking_tap = new TrackPoint(tapPos);

            for (int i = 1, n = points.size(); i < n; i++) {
                TrackPoint projection_on_path = Projection.getProjectedPoint(tracking_tap, points.get(i-1), points.get(i));
                mMap.viewport().toScreenPoint(projection_on_path.getGeoPoint(), tmpPoint);
                float dx = (float) Math.abs(tmpPoint.x - x);
                float dy = (float) Math.abs(tmpPoint.y - y);

                if ((dx * dx + dy * dy) > threshold)
                    continue;

                found = route;
                break;

            }
            if (found != null)
                break;
        }

        // the listener is also told when nothing was hit
        if (listener != null) {
            // The listener's return value is ignored; only the hit decides whether the tap is
            // consumed.
            listener.onItemSingleTapUp(found);
        }

        return found != null;
    }

    public void setFoccusedID(Long foccusedID) {
    }

    public interface OnItemGestureListener<T> {
        boolean onItemSingleTapUp(T route);
    }

    /**
     * Fetches the visible routes away from the caller's thread and delivers them to the layer only
     * when they differ from a copy of its routes taken at construction.
     */
    private static class RouteLoader implements Runnable {

        private static RouteLayer layer;
        private ExecutorService executor;
        private final ArrayList<Route> snapshot;
        /**
         * Built without an explicit Looper, so messages, and therefore setRoutes, run on the
         * thread that first loaded this class.
         */
        private static Handler handler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                layer.setRoutes((ArrayList<Route>) inputMessage.obj);
            }
        };

        RouteLoader(RouteLayer viewLayer) {
            layer = viewLayer;
            ArrayList<Route> current = viewLayer.getRoutes();
            snapshot = current != null ? new ArrayList<>(current) : null;
        }

        private void post(){
            executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        @Override
        public void run() {
            ArrayList<Route> new_routes = Route.getVisible();
            ArrayList<Route> routes = snapshot;

            // The list counts as changed unless sizes match and every old route has a new route
            // with the same id and colour. For example, old [1 red, 2 blue] against new [1 red, 2
            // green] finds no match for 2, so the new list is posted.
            boolean changed = true;

            if (routes != null && routes.size() == new_routes.size()) {
                changed = false;
                for (Route old_route : routes) {
                    boolean found = false;
                    for (Route new_route : new_routes) {
                        if (old_route.getId() == new_route.getId() && old_route.getColor() == new_route.getColor()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        changed = true;
                        break;
                    }
                }
            }

            if (changed) {
                Message msg = handler.obtainMessage(-1, new_routes);
                handler.sendMessage(msg);
            }
            // Each loader owns a one-thread pool that is shut down after its single task.
            executor.shutdown();
            executor = null;
        }
    }
}
