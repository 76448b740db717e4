/*
 * Shows user locations as markers with SVG icons and opens an info bubble or notifies a listener
 * when one is tapped or long-pressed. Markers live in mItemList, which the MarkerLayer reads
 * through size() and createItem() when populate() runs, so list changes appear only after
 * populate(). Gestures go through activateSelectedItems, which finds the marker under or near the
 * touch and passes its index to the single-tap or long-press task. replaceItem swaps a location's
 * marker by matching its mail.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.providers.InfoWindow;
import sollerix.lib.userlocation.UserLocation;
import sollerix.lib.userlocation.UserLocationInfoView;
import sollerix.lib.userlocation.UserLocationPoiMarker;
import sollerix.lib.userlocation.UserLocations;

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

public class UserLocationLayer extends MarkerLayer implements GestureListener {

    static final Logger log = LoggerFactory.getLogger(UserLocationLayer.class);

    private InfoWindow mPoiBubble;
    private MapView mapView;
    private OnItemGestureListener<UserLocationPoiMarker> mOnItemGestureListener;

    /**
     * Caps how many items size() reports; at Integer.MAX_VALUE every item is drawn.
     */
    private int mDrawnItemsLimit = Integer.MAX_VALUE;
    private List<MarkerItem> mItemList;

    public UserLocationLayer(MapView mapView, OnItemGestureListener<UserLocationPoiMarker> listener) {
        super(mapView.map(), (MarkerSymbol) null);
        this.mapView = mapView;
        mItemList = new ArrayList<>();
        mOnItemGestureListener = listener;
        mPoiBubble = new UserLocationInfoView(mapView);
    }

    /**
     * Null is ignored. The list is rebuilt with populate deferred until all locations are added,
     * so the marker layer is rebuilt once.
     */
    public synchronized void addLocations(UserLocations locations) {
        if (locations == null) {
            return;
        }
        mItemList.clear();
        for (UserLocation location : locations) {
            addPoi(location, false);
        }
        super.populate();
    }

    public void addPoi(UserLocation poi) {
        addPoi(poi, true);
    }

    /**
     * The icon is centred on the location. With update false the caller must run populate() for
     * the marker to show.
     */
    public synchronized void addPoi(UserLocation poi, boolean update) {
        UserLocationPoiMarker poiMarker = new UserLocationPoiMarker(poi);
        MarkerSymbol markerSymbol = new MarkerSymbol(SvgBitmap.createMapBitmap(poi.getImage(), SvgBitmap.ViewType.Map), MarkerSymbol.HotspotPlace.CENTER);
        poiMarker.setMarker(markerSymbol);
        poiMarker.setTitle(poi.getFullName());
        mItemList.add(poiMarker);
        if (update) {
            super.populate();
        }
    }

    private synchronized void removePoi(UserLocationPoiMarker poi) {
        mItemList.remove(poi);
        super.populate();
    }

    public void setOnItemGestureListener(OnItemGestureListener<UserLocationPoiMarker> listener) {
        mOnItemGestureListener = listener;
    }

    protected boolean onSingleTapUpHelper(int index, MarkerItem item) {
        if (item instanceof UserLocationPoiMarker) {
            return mOnItemGestureListener.onPoiSingleTapUp(index, (UserLocationPoiMarker) item);
        }
        return false;
    }

    /**
     * The cast holds for indices from activateSelectedItems, which skips any item that is not a
     * UserLocationPoiMarker.
     */
    protected boolean onLongPressHelper(int index, MarkerItem item) {
        return mOnItemGestureListener.onPoiLongPress(index, (UserLocationPoiMarker) item);
    }

    public boolean onGesture(Gesture g, MotionEvent tapEvent) {
        if (g instanceof Gesture.Tap) {
            return activateSelectedItems(tapEvent, mActiveItemSingleTap);
        } else if (g instanceof Gesture.LongPress) {
            return activateSelectedItems(tapEvent, mActiveItemLongPress);
        }
        return false;
    }

    /**
     * The listener gets the tap first; if it does not consume it, a bubble opens only when the
     * marker has a title or description. A location marker tap is reported as handled either way.
     */
    private final ActiveItem mActiveItemSingleTap = new ActiveItem() {

        @Override
        public boolean run(int index) {

            if (mOnItemGestureListener == null) {
                return false;
            }

            MarkerItem item = mItemList.get(index);

            if (item instanceof UserLocationPoiMarker) {
                if (UserLocationLayer.this.onSingleTapUpHelper(index, item)) {
                    return true;
                }

                if ((item.description != null && item.description.length() != 0)
                        || (item.title != null && item.title.length() != 0)) {

                    ((UserLocationPoiMarker) item).showBubble(mPoiBubble, mapView);
                }

                return true;
            }

            return UserLocationLayer.this.onSingleTapUpHelper(index, item);
        }
    };

    private final ActiveItem mActiveItemLongPress = new ActiveItem() {

        @Override
        public boolean run(int index) {

            if (mOnItemGestureListener == null) {
                return false;
            }

            return onLongPressHelper(index, mItemList.get(index));
        }
    };

    /**
     * Hit testing is off while a path is being edited.
     */
    protected boolean activateSelectedItems(MotionEvent e, ActiveItem task) {

        if (PathEditor.isInEdit()) {
            return false;
        }

        final int size = mItemList.size();
        if (size == 0) {
            return false;
        }

        // Shifts the touch into coordinates relative to the map centre so it can be compared with
        // the toScreenPoint results below.
        int eventX = (int) e.getX() - mMap.getWidth() / 2;
        int eventY = (int) e.getY() - mMap.getHeight() / 2;
        BoundingBox hitBox = mMap.getBoundingBox(128);
        int index = -1;
        int distIndex = -1;
        double eventXY = -Double.MAX_VALUE;
        // Squared pixel distance, so the fallback radius is 50 px.
        double mindist = 50 * 50;
        Viewport viewport = mMap.viewport();

        // A marker hit wins; otherwise the nearest marker within 50 px is taken
        for (int i = 0; i < size; i++) {
            MarkerItem item = mItemList.get(i);
            if (!(item instanceof UserLocationPoiMarker) || !hitBox.contains(item.geoPoint)) {
                continue;
            }

            viewport.toScreenPoint(item.getPoint(), mTmpPoint);

            float dx, dy;
            dx = (float) (mTmpPoint.x - eventX);
            dy = (float) (mTmpPoint.y - eventY);
            // Among markers whose symbol contains the touch, the lowest on screen (largest y)
            // wins.
            if (item.getMarker().isInside(dx, dy)) {
                if (mTmpPoint.y > eventXY) {
                    eventXY = mTmpPoint.y;
                    index = i;
                }
            }

            // Only while no symbol hit has been found is the nearest marker within 50 px
            // remembered; dx 30, dy 30 gives 1800 and qualifies, while dx 40, dy 40 gives 3200 and
            // does not.
            if (index < 0) {
                double len = dx * dx + dy * dy;
                if (len > mindist) {
                    continue;
                }
                mindist = len;
                distIndex = i;
            }
        }

        if (index < 0) {
            index = distIndex;
        }

        // The marker renderer is refreshed and the map redrawn only when the task reports the
        // gesture handled.
        if (index >= 0 && task.run(index)) {
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }

        return false;
    }

    /**
     * Anti-aliased, dithered paint of the given colour that fills and strokes at width 1.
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

    public void refresh() {
        super.populate();
    }

    /**
     * Scratch point reused by each hit test for screen positions.
     */
    private final Point mTmpPoint = new Point();

    public interface ActiveItem {
        boolean run(int index);
    }

    public interface OnItemGestureListener<T> {
        boolean onPoiSingleTapUp(int index, UserLocationPoiMarker item);

        boolean onPoiLongPress(int index, UserLocationPoiMarker item);

    }

    /**
     * If several markers share the mail, the last one in the list is the one removed. When none
     * matches, the location is just added; addPoi then repopulates.
     */
    public synchronized void replaceItem(UserLocation poi) {
        MarkerItem item = null;
        for (MarkerItem element : mItemList) {
            // Items added through addItem that are not UserLocationPoiMarkers are skipped.
            if (!(element instanceof UserLocationPoiMarker)) {
                continue;
            }
            UserLocationPoiMarker candidate = (UserLocationPoiMarker) element;
            if (candidate.getPoi().getMail().equals(poi.getMail())) {
                item = element;
            }
        }
        if (item != null) {
            removeItem(item);
        }
        addPoi(poi);
    }

    @Override
    public MarkerItem createItem(int i) {
        return mItemList.get(i);
    }

    @Override
    public int size() {
        return Math.min(mItemList.size(), mDrawnItemsLimit);
    }

    public boolean addItem(MarkerItem item) {
        boolean result = mItemList.add(item);
        populate();
        return result;
    }

    /**
     * Unlike the other add and remove methods this does not call populate(), so the item shows
     * only after a later populate() or refresh().
     */
    public void addItem(int location, MarkerItem item) {
        mItemList.add(location, item);
    }

    public boolean addItems(List<MarkerItem> items) {
        boolean result = mItemList.addAll(items);
        populate();
        return result;
    }

    public void removeAllItems() {
        removeAllItems(true);
    }

    public void removeAllItems(boolean withPopulate) {
        mItemList.clear();
        if (withPopulate) {
            populate();
        }
    }

    public boolean removeItem(MarkerItem item) {
        boolean result = mItemList.remove(item);
        populate();
        return result;
    }

    public MarkerItem removeItem(int location) {
        MarkerItem result = mItemList.remove(location);
        populate();
        return result;
    }

    /**
     * Matches by reference identity (==), so an equal but distinct uid object is not found;
     * returns null when nothing matches.
     */
    public MarkerItem getByUid(Object uid) {
        for (MarkerItem item : mItemList) {
            if (item.getUid() == uid) {
                return item;
            }
        }
        return null;
    }
}
