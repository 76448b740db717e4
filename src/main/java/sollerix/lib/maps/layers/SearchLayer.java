/*
 * Shows a set of searched points of interest as map markers and turns taps and long presses on
 * them into listener callbacks or info bubbles. The layer keeps its own item list. size() and
 * createItem() hand that list to the base marker layer each time populate() runs, so a change to
 * the list shows only after a populate. addPois fills the list and schedules a clear two minutes
 * later; cancel or removeAllItems clear it at once and drop that pending clear. onGesture sends
 * gestures to activateSelectedItems, which picks one marker and runs the tap or long-press action
 * on it.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.maps.data.adventures.AdventurePoiInfoView;
import sollerix.lib.maps.data.adventures.AdventurePoiMarker;
import sollerix.lib.maps.data.adventures.MapPoiMarker;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.providers.InfoWindow;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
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

public class SearchLayer extends MarkerLayer implements GestureListener {

    static final Logger log = LoggerFactory.getLogger(SearchLayer.class);

    /**
     * Handler that holds the pending delayed clear from the latest addPois call; it is null until
     * the first call.
     */
    private Handler handler;
    /**
     * Set by addPois and read by addPoi, so it picks the icon style for the markers added in that
     * call.
     */
    private boolean vector = false;

    /**
     * Backing store for the layer's markers; the base layer reads it only through size() and
     * createItem().
     */
    private List<MarkerItem> mItemList;

    /**
     * A single info view that every marker uses for its bubble.
     */
    private InfoWindow mPoiBubble;

    private OnItemGestureListener<MapPoiMarker> mOnItemGestureListener;

    private MapView mapView;

    public SearchLayer(MapView mapView,
                 OnItemGestureListener<MapPoiMarker> onItemGestureListener) {
        super(mapView.map(), (MarkerSymbol) null);

        this.mapView = mapView;

        mItemList = new ArrayList<MarkerItem>();
        mOnItemGestureListener = onItemGestureListener;

        mPoiBubble = new AdventurePoiInfoView(mapView);
    }

    /**
     * Returns false without touching the layer when no marker is shown, and true after clearing
     * the markers and the pending timed clear.
     */
    public boolean cancel(){
        if (mItemList.size() == 0)
            return false;

        removeAllItems();
        super.populate();

        return true;
    }

    public void addPois(Pois pois, boolean vector){
        this.vector = vector;

        // Drops the clear scheduled by an earlier call, so it cannot remove these new markers
        // early.
        if (handler != null)
            handler.removeCallbacks(runnable);

        // The new markers are appended to any already shown, and each addPoi repopulates the
        // layer.
        for (Poi poi : pois) {
            addPoi(poi);
        }

        handler = new Handler();
        // 2 * 60 * 1000 = 120000 ms, so the markers are cleared two minutes after the latest call;
        // the Handler posts to the calling thread's looper.
        handler.postDelayed(runnable, 2 * 60 * 1000);
    }

    /**
     * Builds one marker for a poi and repopulates the layer: an SVG icon in vector mode, otherwise
     * the poi's drawable resource.
     */
    private void addPoi(Poi poi){
        Bitmap bitmap;

        if (vector)
        {
            String poiName = poi.getName();
            bitmap = SvgBitmap.createAdventureAndroidBitmap("pois/" + poi.getType(), SvgBitmap.ViewType.Map);

            // An unknown poi type falls back to the generic "pois/0" icon, but only when the poi
            // has a non-empty name.
            if (bitmap == null && poiName.length() > 0)
                bitmap = SvgBitmap.createAdventureAndroidBitmap("pois/0", SvgBitmap.ViewType.Map);

            // Without an icon the poi is skipped, and the layer is not repopulated for it.
            if (bitmap==null)
                return;

            BitmapDrawable icon = new BitmapDrawable(bitmap);
            MarkerSymbol markerSymbol = new MarkerSymbol(AndroidGraphics.drawableToBitmap(icon), MarkerSymbol.HotspotPlace.CENTER);
            MapPoiMarker mapPoiMarker = new MapPoiMarker(poi, icon);

            mapPoiMarker.setTitle(poiName);
            mapPoiMarker.setMarker(markerSymbol);

            mItemList.add(mapPoiMarker);
        }
        else {
            // Non-vector pois become AdventurePoiMarker items, and their icon comes from the
            // resource id that poi.getImage() returns.
            Resources resources = AppBase.context().getResources();

            AdventurePoiMarker mapPoiMarker = new AdventurePoiMarker(poi);

            MarkerSymbol markerSymbol = new MarkerSymbol(AndroidGraphics.drawableToBitmap(resources.getDrawable(poi.getImage())), MarkerSymbol.HotspotPlace.CENTER);
            mapPoiMarker.setMarker(markerSymbol);
            mapPoiMarker.setTitle(poi.getName());

            mItemList.add(mapPoiMarker);
        }

        super.populate();
    }

    /**
     * Runs on the handler after the delay; removeAllItems also cancels any other pending run and
     * repopulates.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            removeAllItems();
        }
    };

    public void setOnItemGestureListener(
            OnItemGestureListener<MapPoiMarker> onItemGestureListener) {
        mOnItemGestureListener = onItemGestureListener;
    }

    /**
     * Callback interface for item related events
     */
    public interface OnItemGestureListener<MapPoiMarker> {
        boolean onPoiSingleTapUp(int index, MapPoiMarker item);

        boolean onPoiLongPress(int index, MapPoiMarker item);
    }

    /**
     * Forwards only MapPoiMarker items to the listener, and any other item gets false; callers
     * check the listener for null first.
     */
    protected boolean onSingleTapUpHelper(int index, MarkerItem item) {
        if (item instanceof MapPoiMarker)
            return mOnItemGestureListener.onPoiSingleTapUp(index, (MapPoiMarker)item);

        return false;
    }

    protected boolean onLongPressHelper(int index, MarkerItem item) {
        // Only MapPoiMarker items are reported to the listener on a long press.
        if (item instanceof MapPoiMarker)
            return mOnItemGestureListener.onPoiLongPress(index, (MapPoiMarker)item);

        return false;
    }

    /**
     * Single-tap action: a MapPoiMarker goes to the listener first; if the listener does not take
     * it, the marker's bubble opens when it has a title or a description.
     */
    private final ActiveItem mActiveItemSingleTap = new ActiveItem() {
        @Override
        public boolean run(int index) {

            if (mOnItemGestureListener == null)
                return false;

            MarkerItem item = mItemList.get(index);

            if (item instanceof MapPoiMarker) {
                if (onSingleTapUpHelper(index, item))
                    return true;

                // standard behaviour to show bubble
                if (((item.description != null)&&
                        (item.description.length()!=0)) ||
                        ((item.title!=null) &&
                                (item.title.length()!=0))) {

                    MapPoiMarker marker = (MapPoiMarker) item;

                    marker.showBubble(mPoiBubble, mapView);
                    return true;
                }
                // Returning true even without a bubble still makes activateSelectedItems redraw
                // the layer and report the tap as handled.
                return true;
            }
            else if (item instanceof AdventurePoiMarker) {
                // Items reaching this branch are not MapPoiMarker, so the helper returns false and
                // the bubble logic always runs.
                if (onSingleTapUpHelper(index, item))
                    return true;

                // standard behaviour to show bubble
                if (((item.description != null)&&
                        (item.description.length()!=0)) ||
                        ((item.title!=null) &&
                                (item.title.length()!=0))) {

                    AdventurePoiMarker marker = (AdventurePoiMarker) item;

                    marker.showBubble(mPoiBubble, mapView);
                    return true;
                }
                return true;
            }
            else
                return onSingleTapUpHelper(index, item);
        }
    };

    /**
     * Long-press action: returns false when no listener is set, and otherwise reports only
     * MapPoiMarker items.
     */
    private final ActiveItem mActiveItemLongPress = new ActiveItem() {
        @Override
        public boolean run(int index) {

            if (mOnItemGestureListener == null)
                return false;

            return onLongPressHelper(index, mItemList.get(index));
        }
    };

    /**
     * Scratch point reused for the screen projection of each marker during a tap search.
     */
    private final Point mTmpPoint = new Point();

    /**
     * Only taps and long presses are handled; any other gesture returns false.
     */
    @Override
    public boolean onGesture(Gesture gesture, MotionEvent e) {
        if (gesture instanceof Gesture.Tap) {
            return activateSelectedItems(e, mActiveItemSingleTap);
        } else if (gesture instanceof Gesture.LongPress) {
            return activateSelectedItems(e, mActiveItemLongPress);
        }
        return false;
    }

    /**
     * Runs the task for the lowest on-screen marker containing the tap position,
     * or, if none contains it, for the marker closest to the tap within 50 pixels.
     */
    protected boolean activateSelectedItems(MotionEvent e, ActiveItem task) {

        // Taps and long presses are ignored entirely while a path is being edited.
        if (PathEditor.isInEdit())
            return false;

        int size = mItemList.size();
        if (size == 0)
            return false;

        // The tap position is measured from the screen centre, the same origin as the projected
        // marker positions it is compared with.
        int eventX = (int) e.getX() - mMap.getWidth() / 2;
        int eventY = (int) e.getY() - mMap.getHeight() / 2;

        // Markers outside this bounding box are skipped before any projection.
        BoundingBox bbox = mMap.getBoundingBox(128);
        Viewport mapViewport = mMap.viewport();

        int awaiting = -1;
        // Squared pixel radius, 50 * 50 = 2500: a marker 30 px across and 40 px down from the tap
        // gives exactly 2500 and still counts as near.
        double distance = 50 * 50;
        int closest = -1;

        // Largest screen y among the markers that contain the tap, so when icons overlap the
        // lowest one on screen wins.
        double bmost = -Double.MAX_VALUE;

        for (int i = 0; i < size; i++) {

            MarkerItem item = mItemList.get(i);

            if (!(item instanceof MapPoiMarker) && !(item instanceof AdventurePoiMarker))
                continue;

            //if might be possible that item is outside viewport
            if (!bbox.contains(item.geoPoint))
                continue;

            mapViewport.toScreenPoint(item.getPoint(), mTmpPoint);

            // Offset between the marker's anchor and the tap, passed to the symbol's hit test.
            float x = (float) (mTmpPoint.x - eventX);
            float y = (float) (mTmpPoint.y - eventY);

            if (item.getMarker().isInside(x, y)) {
                if (mTmpPoint.y > bmost) {
                    bmost = mTmpPoint.y;
                    awaiting = i;
                }
            }

            // Nearest-marker tracking stops once any marker contains the tap, because a direct hit
            // always wins over a near miss.
            if (awaiting < 0) {
                double dist = x * x + y * y;
                if (dist > distance)
                    continue;

                closest = i;
                distance = dist;
            }
        }
        // If no icon contains the tap but a marker is 20 px away (400 ≤ 2500), that marker is
        // chosen; with none within 50 px it stays -1 and nothing runs.
        if (awaiting < 0)
            awaiting = closest;

        if (awaiting >= 0) {
            // Only an action that returns true triggers the renderer update and the map redraw;
            // otherwise false is returned.
            if (task.run(awaiting)) {
                // update for changed bitmap
                mMarkerRenderer.update();
                mMap.render();
                return true;
            }
        }

        return false;
    }

    /**
     * Anti-aliased, dithered paint in the given colour that both fills and strokes with a 1 px
     * line.
     */
    protected Paint createPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        return paint;
    }

    /**
     * Rebuilds the rendered markers from the current list, for example after addItem(int,
     * MarkerItem), which does not populate.
     */
    public void refresh() {
        super.populate();
    }

    /**
     * Matches existing markers by poi id and keeps the last match; both the removal and the add
     * repopulate the layer.
     */
    public synchronized void replaceItem(MapPoiMarker marker){
        MarkerItem item = marker;
        MarkerItem found = null;
        for(MarkerItem poi : mItemList) {
            if ( ((MapPoiMarker)poi).getPoi().getId() == marker.getPoi().getId())
                found = poi;
        }
        // When a marker with the same poi id exists, it is removed and the passed marker is added
        // at the end of the list.
        if (found != null){
            removeItem(found);
        }
        addItem(item);
    }

    /**
     * The base layer's populate reads items through this method and size().
     */
    @Override
    public MarkerItem createItem(int i) {
        return mItemList.get(i);
    }

    @Override
    public int size() {
        return mItemList.size();
    }

    public boolean addItem(MarkerItem item) {
        boolean res = mItemList.add(item);

        populate();

        return res;
    }

    /**
     * Unlike the other mutators this one does not repopulate, so call refresh() to show the item.
     */
    public void addItem(int pos, MarkerItem item) {
        mItemList.add(pos, item);
    }

    public boolean addItems(List<MarkerItem> items) {
        boolean res = mItemList.addAll(items);

        populate();

        return res;
    }

    /**
     * Also cancels the pending timed clear, so it cannot fire after new markers are added.
     */
    public void removeAllItems() {
        if (handler != null)
            handler.removeCallbacks(runnable);

        mItemList.clear();
        super.populate();
    }

    public boolean removeItem(MarkerItem item) {
        boolean res = mItemList.remove(item);
        populate();

        return res;
    }

    public MarkerItem removeItem(int pos) {
        MarkerItem item = mItemList.remove(pos);
        populate();

        return item;
    }

    /**
     * Compares uids by reference with ==, so an equal but distinct uid object does not match.
     */
    public MarkerItem getByUid(Object uid) {
        for (MarkerItem item : mItemList) {
            if (item.getUid() == uid)
                return item;
        }
        return null;
    }
}
