/*
 * Shows the stored points as map markers and turns taps and long presses on them into callbacks or
 * an info bubble. The constructor calls load, which clears mItemList and starts SitesLoader on a
 * one-thread executor. The loader adds a marker for each qualifying point through addPoi, then
 * messages a handler whose refresh runs populate after 250 ms. MarkerLayer reads the list back
 * through createItem and size during populate. A gesture is hit-tested against the projected
 * markers in activateSelectedItems, and the winning index goes to one of two ActiveItem tasks.
 */
package sollerix.lib.signs.work;

import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.ActiveItem;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.providers.InfoWindow;
import sollerix.lib.signs.Project;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.android.MapView;
import org.oscim.core.BoundingBox;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Viewport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LqtPointsLayer extends MarkerLayer
    implements GestureListener
{
    static final Logger log = LoggerFactory.getLogger(LqtPointsLayer.class);

    /**
     * Scratch point refilled by toScreenPoint for each marker in the hit test, so the loop
     * allocates nothing per item.
     */
    private final Point mTmpPoint = new Point();
    /**
     * Backing list for the layer; its indexes are the ones passed to createItem and to the
     * ActiveItem tasks.
     */
    private List<MarkerItem> mItemList;
    private OnItemGestureListener<LqtPointMarker> mOnItemGestureListener;
    private InfoWindow mPoiBubble;
    private MapView mapView;

    public LqtPointsLayer(MapView mapView, OnItemGestureListener<LqtPointMarker> listener) {
        super(mapView.map(), (MarkerSymbol)null);
        this.mapView = mapView;
        this.mItemList = new ArrayList<>();
        mOnItemGestureListener = listener;

        // One info window shared by every marker's showBubble.
        mPoiBubble = new LqtPointInfoView(mapView);

        this.load();

    }

    /**
     * The list is empty until the background loader refills it, and markers appear only after the
     * delayed populate in refresh.
     */
    public void load() {
        mItemList.clear();

         new SitesLoader(this).post();
    }

    /**
     * Null points are skipped. It does not call populate, so callers must repopulate or wait for
     * refresh.
     */
    private synchronized void addPoi(LqtPoint lqtPoint) {
        if (lqtPoint == null)
            return;

        LqtPointMarker i = new LqtPointMarker(lqtPoint);
        var bitmap = lqtPoint.getAndroidBitmap(SvgBitmap.ViewType.RoundMap);
        // The bitmap is centred on the point, which is the origin that isInside tests against in
        // the hit test.
        MarkerSymbol symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER);
        i.setMarker(symbol);

        var title = lqtPoint.getName();
        i.setTitle(title);
        mItemList.add(i);
    }

    private synchronized void removePoi(LqtPoint lqtPoint) {
        mItemList.remove(lqtPoint);
        super.populate();
    }

    public void setOnItemGestureListener(OnItemGestureListener<LqtPointMarker> listener) {
        mOnItemGestureListener = listener;
    }

    /**
     * Items that are not LqtPointMarker give false, so the gesture stays unhandled; the tasks
     * check that the listener is non-null before calling this.
     */
    protected boolean onSingleTapUpHelper(int index, MarkerItem item) {
        if (item instanceof LqtPointMarker)
            return mOnItemGestureListener.onPoiSingleTapUp(index, (LqtPointMarker) item);
        return false;
    }

    protected boolean onLongPressHelper(int index, MarkerItem item) {
        return mOnItemGestureListener.onPoiLongPress(index, (LqtPointMarker) item);
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        if (g instanceof Gesture.Tap) {
            return activateSelectedItems(e, mActiveItemSingleTap);
        } else if (g instanceof Gesture.LongPress) {
            return activateSelectedItems(e, mActiveItemLongPress);
        }
        return false;
    }

    /**
     * The listener gets the tap first. If it declines, the bubble opens only when the marker has a
     * non-empty description or title, yet the tap is consumed either way.
     */
    private final ActiveItem mActiveItemSingleTap = new ActiveItem() {

        @Override
        public boolean run(int index) {
            if (mOnItemGestureListener == null)
                return false;

            MarkerItem markerItem = mItemList.get(index);

            if (markerItem instanceof LqtPointMarker) {
                if (onSingleTapUpHelper(index, markerItem))
                    return true;
                if (markerItem.description != null && markerItem.description.length() != 0
                        || markerItem.title != null && markerItem.title.length() != 0)
                    ((LqtPointMarker) markerItem).showBubble(mPoiBubble, mapView);

                return true;
            } 

            return onSingleTapUpHelper(index, markerItem);
        }
    };

    /**
     * The result is exactly what the listener's onPoiLongPress returns.
     */
    private final ActiveItem mActiveItemLongPress = new ActiveItem() {

        @Override
        public boolean run(int index) {
            if (mOnItemGestureListener == null)
                return false;

            MarkerItem markerItem = mItemList.get(index);

            return onLongPressHelper(index, markerItem);
        }
    };

    protected boolean activateSelectedItems(MotionEvent e, ActiveItem task) {
        // While the path editor is editing, no gesture reaches the markers.
        if (PathEditor.isInEdit())
            return false;

        // Shifts the touch to map-centre coordinates, the same origin toScreenPoint uses, so dx
        // and dy compare like with like.
        int eventX = (int) e.getX() - mMap.getWidth() / 2;
        int eventY = (int) e.getY() - mMap.getHeight() / 2;

        int n, numItems = mItemList.size();
        if (numItems == 0)
            return false;
        int active = -1;
        int nearest = -1;
        double minDist = 2500; // (50px)
        double minY = -Double.MAX_VALUE;
        // Markers outside this box, taken with 128 as its argument, are skipped before any
        // projection is done.
        BoundingBox boundingBox = mMap.getBoundingBox(128);

        Viewport mapViewport = mMap.viewport();
        for (n = 0; n < numItems; n++) {
            MarkerItem markerItem = mItemList.get(n);
            if (!(markerItem instanceof LqtPointMarker))
                continue;
            // could be faster if checking distance before with some 'thumb' value
            if (!boundingBox.contains(markerItem.geoPoint))
                continue;
            mapViewport.toScreenPoint(markerItem.getPoint(), mTmpPoint);
            float dx = (float) (mTmpPoint.x - eventX);
            float dy = (float) (mTmpPoint.y - eventY);
            // A marker whose symbol covers the touch wins. When several do, the one with the
            // largest screen y, lowest on screen, is chosen.
            if (markerItem.getMarker().isInside(dx, dy)) {
                if (mTmpPoint.y > minY) {
                    minY = mTmpPoint.y;
                    active = n;
                }
            }
            // The nearest-marker search runs only until the first direct hit; after that, later
            // markers are only tested for a hit.
            if (active < 0) {
                // Squared distance is compared with the squared limit, so no square root is
                // needed. For example, dx 30 and dy 40 give 2500, which passes; dx 31 and dy 40
                // give 2561, which is skipped.
                dx = dx * dx + dy * dy;
                if (dx > minDist)
                    continue;
                minDist = dx;
                nearest = n;
            }
        }
        if (active < 0)
            active = nearest;
        if (active >= 0) {
            // Only a task that handles the index triggers a marker refresh and a map render.
            if (task.run(active)) {
                mMarkerRenderer.update();
                mMap.render();
                return true;
            }
        }
        return false;
    }

    /**
     * Every item is cast to LqtPointMarker. With duplicate ids the loop keeps the last match. A
     * fresh LqtPoint is built from the id and added whether or not a match existed.
     */
    public synchronized void replaceItem(long id) {

        MarkerItem marker = null;
        for (MarkerItem m: mItemList) {
            if (((LqtPointMarker) m).getPoi().getId() == id) {
                marker = m;
            }
        }
        if (marker != null) {
            removeItem(marker);
        }
        LqtPoint p = new LqtPoint(id);
        addPoi(p);
        super.populate();

    }
    /**
     * An id that is not in the list changes nothing. Otherwise the last matching marker is
     * removed.
     */
    public synchronized void removeItem(long id) {
        MarkerItem marker = null;
        for (MarkerItem m: mItemList) {
            if (((LqtPointMarker) m).getPoi().getId() == id) {
                marker = m;
            }
        }

        if (marker == null) {
            return;
        }
        this.removeItem(marker);
        super.populate();
    }

    /**
     * MarkerLayer calls this with indexes below size, so they stay inside mItemList.
     */
    @Override
    public MarkerItem createItem(int i) {
        return mItemList.get(i);
    }

    /**
     * size caps the count at this limit, so populate sees only the first that many items; at
     * Integer.MAX_VALUE every item is drawn.
     */
    private int mDrawnItemsLimit = Integer.MAX_VALUE;

    @Override
    public int size() {
        return Math.min(mItemList.size(), mDrawnItemsLimit);
    }

    /**
     * The layer and handler are static, so every loader shares them, and the most recently
     * constructed loader decides which layer is refreshed. Each post creates its own one-thread
     * executor and shuts it down when the run ends.
     */
    private static class SitesLoader implements Runnable {
        private ExecutorService executor;
        private static LqtPointsLayer layer;

        /**
         * The message's content is ignored; any message simply triggers refresh on the handler's
         * thread.
         */
        private static Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                layer.refresh();
            }
        };

        SitesLoader(LqtPointsLayer layer) {
            SitesLoader.layer = layer;
        }

        private void post() {
            executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        @Override
        public void run() {
            try {
                long selectedProject = Project.getSelectedId();
                LqtPoints points = LqtPoints.loadFromDb();
                
                for (LqtPoint point : points) {
                    // A point is shown if it belongs to the selected project or is marked visible.
                    if (selectedProject == point.getProject() || point.isVisible()) {
                        layer.addPoi(point);
                    }
                }

                Message msg = handler.obtainMessage(-1, points);
                handler.sendMessage(msg);
                
            } catch (Exception e) {
            }
            executor.shutdown();
            executor = null;
        }
    }

    private void refresh() {
        //use ui thread on runnable
                new Handler().postDelayed(new Runnable() {
                    public void run() {                     
                        populate();
                    }
                }, 250);
    }

    public void removeAllItems() {
        removeAllItems(true);
    }

    /**
     * Passing false lets a caller clear the list and repopulate once after further changes.
     */
    public void removeAllItems(boolean populate) {
        mItemList.clear();
        if (populate)
            populate();
    }

    public boolean removeItem(MarkerItem item) {
        boolean result = mItemList.remove(item);
        populate();
        return result;
    }

    public MarkerItem removeItem(int i) {
        MarkerItem result = mItemList.remove(i);
        populate();
        return result;
    }

    public MarkerItem getByUid(Object uid) {
        for (MarkerItem it : mItemList) {
            // Matching uses reference identity (==), not equals, and null is returned when nothing
            // matches.
            if (it.getUid() == uid)
                return it;
        }
        return null;
    }

    /**
     * Callbacks always receive an LqtPointMarker, whatever T is.
     */
    public interface OnItemGestureListener<T> {
        boolean onPoiLongPress(int index, LqtPointMarker item);

        boolean onPoiSingleTapUp(int index, LqtPointMarker item);
    }

}
