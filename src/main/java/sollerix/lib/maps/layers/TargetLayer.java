/*
 * Shows one target marker for a TrackPoint on a vtm marker layer and reports taps on it. setTarget
 * replaces the item list with a single TargetMarker whose symbol is built once from the
 * "pois/target" asset, and clearTarget empties the list; both call populate() so the map matches.
 * Gestures go through onGesture to activateSelectedItems, which hit-tests TargetMarker items in
 * screen space and gives the chosen index to an ActiveItem that calls the listener. The general
 * item methods edit the same list that setTarget overwrites.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePoiMarker;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.tracking.TrackPoint;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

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

public class TargetLayer extends MarkerLayer implements GestureListener {
    final static Logger log = LoggerFactory.getLogger(TargetLayer.class);
    private List<MarkerItem> mItemList;
    /**
     * Last point given to setTarget; null after clearTarget or before any target is set.
     */
    private TrackPoint point;
    /**
     * Shared by every marker that setTarget creates, so the SVG is rendered only once per layer.
     */
    private final MarkerSymbol symbol;
    private OnItemGestureListener<AdventurePoiMarker> mOnItemGestureListener;
    /**
     * Not changed here, so size() equals the list size.
     */
    private int mDrawnItemsLimit = Integer.MAX_VALUE;
    private final Point mTmpPoint = new Point();

    public interface OnItemGestureListener<T> {

        /**
         * Method fired on POI single tap event.
         *
         * @param index  position of the tapped POI.
         * @param marker tapped POI marker.
         * @return true if tap is handled.
         */
        boolean onPoiSingleTapUp(int index, TargetMarker marker);

        /**
         * Method fired on POI long press event.
         *
         * @param index  position of the long pressed tapped POI.
         * @param marker long pressed POI marker.
         * @return true if press is handled.
         */
        boolean onPoiLongPress(int index, TargetMarker marker);
    }

    public TargetLayer(MapView mapView, OnItemGestureListener<AdventurePoiMarker> onItemGestureListener) {
        super(mapView.map(), (MarkerSymbol) null);
        mItemList = new ArrayList<MarkerItem>();
        mOnItemGestureListener = onItemGestureListener;
        // Big view type, so the target icon renders at size 60 with a centred hotspot.
        symbol = new MarkerSymbol(SvgBitmap.createMapBitmap("pois/target", SvgBitmap.ViewType.Big), MarkerSymbol.HotspotPlace.CENTER);
    }

    /**
     * Drops any previous items, including ones added through addItem, leaving exactly this marker
     * at index 0. The marker takes its position from point, so point must not be null.
     */
    public void setTarget(TrackPoint point)
    {
        this.point = point;
        mItemList.clear();
        TargetMarker marker = new TargetMarker(point);
        marker.setMarker(symbol);
        mItemList.add(marker);
        populate();
    }

    /**
     * Synchronized, unlike setTarget; getPoint() returns null afterwards.
     */
    public synchronized void clearTarget()
    {
        point = null;
        mItemList.clear();
        populate();
    }

    public TrackPoint getPoint() { return point; }

    /**
     * Set OnItemGesture Listener.
     *
     * @param onItemGestureListener listener to be added.
     */
    public void setOnItemGestureListener(OnItemGestureListener<AdventurePoiMarker> onItemGestureListener) {
        mOnItemGestureListener = onItemGestureListener;
    }

    /**
     * False for non-target items; otherwise the listener decides.
     */
    protected boolean onSingleTapUpHelper(int index, MarkerItem item) {
        if (!(item instanceof TargetMarker)) {
            return false;
        }
        return mOnItemGestureListener.onPoiSingleTapUp(index, (TargetMarker) item);

    }

    protected boolean onLongPressHelper(int index, MarkerItem item) {
        return mOnItemGestureListener.onPoiLongPress(index, (TargetMarker) item);
    }

    /**
     * Tap and long press go to activateSelectedItems; other gestures return false, so other layers
     * can take them.
     */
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
     * Method is executed when Item is tapped and will activate Item from tap event.
     * ActiveItem interface has custom logic what to do with Item when is activated.
     * Activation radius is in pixel on current screen zoom.
     *
     * @param e      motion event
     * @param action custom interface holding Item activation actions
     * @return true if Item is successfully activated.
     */
    protected boolean activateSelectedItems(MotionEvent e, ActiveItem action) {
        // Taps are ignored while the path editor is active.
        if (PathEditor.isInEdit())
            return false;

        int index = -1;
        // Radius in squared pixels: a target 20 px left of and 20 px above the tap has d = 800 and
        // is accepted.
        double distance = 50 * 50; // distance in pixels
        double smallestY = -Double.MAX_VALUE;

        final int size = mItemList.size();
        if (size == 0) {
            return false;
        }

        // The tap as an offset from the map centre, the same frame as the toScreenPoint results.
        int eventX = (int) e.getX() - mMap.getWidth() / 2;
        int eventY = (int) e.getY() - mMap.getHeight() / 2;

        BoundingBox bbox = mMap.getBoundingBox(128);
        Viewport mv = mMap.viewport();

        int nearest = -1;

        for (int i = 0; i < size; i++) {
            MarkerItem item = mItemList.get(i);
            // Skips non-target items and any item outside getBoundingBox(128).
            if (!(item instanceof TargetMarker) || !bbox.contains(item.geoPoint))
                continue;

            mv.toScreenPoint(item.getPoint(), mTmpPoint);

            float x = (float) (mTmpPoint.x - eventX);
            float y = (float) (mTmpPoint.y - eventY);

            // A symbol that contains the tap beats any distance match; among several hits, the one
            // lowest on screen (greatest y) is kept.
            if (item.getMarker().isInside(x, y)) {
                if (mTmpPoint.y > smallestY) {
                    smallestY = mTmpPoint.y;
                    index = i;
                }
            }
            // Until a direct hit is found, the closest item inside the radius is remembered, and
            // each accepted item shrinks the radius.
            if (index < 0) {
                double d = x * x + y * y;
                if (d > distance) {
                    continue;
                }
                distance = d;
                nearest = i;
            }
        }

        // With no direct hit, the nearest item is used; with neither, nothing runs.
        if (index < 0)
            index = nearest;

        // The render update happens only when the action returns true.
        if (index >= 0 && action.run(index)) {
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }
        return false;
    }

    protected Paint createPaint(int bg) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(bg);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        return paint;
    }

    public void refresh() {
        populate();
    }

    /**
     * For a target, the listener's own result is ignored and the tap is reported as handled, so it
     * is consumed even when the listener returns false.
     */
    private final ActiveItem mActiveItemSingleTap = new ActiveItem() {
        @Override
        public boolean run(int index) {
            if (mOnItemGestureListener == null) {
                return false;
            }
            MarkerItem item = mItemList.get(index);
            if (item instanceof TargetMarker) {
                TargetLayer.this.onSingleTapUpHelper(index, item);
                return true;
            }
            // Non-target items reach here and get false from onSingleTapUpHelper.
            return TargetLayer.this.onSingleTapUpHelper(index, item);
        }
    };
    /**
     * A long press returns the listener's result, or false without a listener.
     */
    private final ActiveItem mActiveItemLongPress = new ActiveItem() {
        @Override
        public boolean run(int index) {
            if (mOnItemGestureListener == null) {
                return false;
            }
            MarkerItem item = mItemList.get(index);
            return TargetLayer.this.onLongPressHelper(index, item);
        }
    };

    /**
     * populate() reads the items through this method and size().
     */
    @Override
    public MarkerItem createItem(int index) {
        return mItemList.get(index);
    }

    @Override
    public int size() {
        return Math.min(mItemList.size(), mDrawnItemsLimit);
    }

    /**
     * Removes the last item whose adventure id equals the new one and then appends the new item;
     * both steps populate.
     */
    public synchronized void replaceItem(AdventureMarker item)
    {
        AdventureMarker found = null;
        for (MarkerItem marker : mItemList)
        {
            AdventureMarker current = (AdventureMarker)marker;
            if (current.getAdventure().getId() == item.getAdventure().getId())
            {
                found = current;
            }
        }
        if (found != null)
            removeItem(found);

        addItem(item);
    }

    public boolean addItem(MarkerItem item) {
        boolean added = mItemList.add(item);
        populate();
        return added;
    }

    /**
     * Does not populate; call refresh() to show the insert.
     */
    public void addItem(int position, MarkerItem item) {
        mItemList.add(position, item);
    }

    public boolean addItems(List<MarkerItem> items) {
        boolean added = mItemList.addAll(items);
        populate();
        return added;
    }

    public void removeAllItems() {
        removeAllItems(true);
    }

    /**
     * Passing false leaves the drawn markers stale until the next populate().
     */
    public void removeAllItems(boolean withPopulate) {
        mItemList.clear();
        if (withPopulate)
            populate();
    }

    public boolean removeItem(MarkerItem item) {
        boolean removed = mItemList.remove(item);
        populate();
        return removed;
    }

    public MarkerItem removeItem(int position) {
        MarkerItem item = mItemList.remove(position);
        populate();
        return item;
    }

    /**
     * Compares uids by identity; returns null if none matches.
     */
    public MarkerItem getByUid(Object uid){
        for(MarkerItem item:mItemList){
            if(item.getUid()==uid)
                return item;
        }
        return null;
    }

}
