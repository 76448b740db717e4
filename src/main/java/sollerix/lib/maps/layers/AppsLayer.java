/*
 * Keeps a list of app marker items and feeds it to the MarkerLayer base, which reads items through
 * size and createItem whenever populate runs. refresh reloads apps through Apps.load, but only
 * under the Sollerix provider, and it leaves out the app whose key matches the configured
 * application tag. Taps and long presses arrive in onGesture. activateSelectedItems then picks one
 * visible AppMarker near the touch, and an ActiveItem passes it to the gesture listener. On a tap,
 * the marker's bubble opens in the shared AppInfoView unless the listener consumes the tap. Most
 * mutators call populate after changing the list, so the renderer sees the new items.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.App;
import sollerix.lib.appvariant.Apps;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.providers.InfoWindow;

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

public class AppsLayer extends MarkerLayer implements GestureListener {
    static final Logger log = LoggerFactory.getLogger(AppsLayer.class);

    public interface OnItemGestureListener<T> {

        /**
         * Method fired on a tap on an item.
         *
         * @param index    index of item
         * @param item     item singleTapped
         * @return true if the event is consumed, false if the event can result in other worked out.
         */
        boolean onPoiSingleTapUp(int index, AppMarker item);

        /**
         * Method fired on a long press on an item.
         *
         * @param index    index of item
         * @param item     item singleTapped
         * @return true if the event is consumed, false if the event can result in other worked out.
         */
        boolean onPoiLongPress(int index, AppMarker item);
    }

    private MapView mapView;
    /**
     * The only store behind size and createItem; the indices handed to listeners are positions in
     * this list.
     */
    private List<MarkerItem> mItemList;
    /**
     * One AppInfoView is shared by every marker; showBubble sets its app before opening it.
     */
    private InfoWindow mPoiBubble;
    private OnItemGestureListener<AppMarker> mOnItemGestureListener;
    /**
     * With no listener, the tap is left unhandled. For an AppMarker, the bubble opens when the
     * listener returns false, and the tap counts as handled either way.
     */
    private final ActiveItem mActiveItemSingleTap = new ActiveItem() {
        @Override
        public boolean run(int index) {
            if (mOnItemGestureListener == null)
                return false;

            MarkerItem item = mItemList.get(index);
            if (item instanceof AppMarker) {
                if (!onSingleTapUpHelper(index, item))
                    ((AppMarker)item).showBubble(mPoiBubble, mapView);
                return true;
            }
            // activateSelectedItems selects only AppMarker items, so this path is reached only by
            // other callers of run.
            return onSingleTapUpHelper(index, item);
        }
    };
    private final ActiveItem mActiveItemLongPress = new ActiveItem() {
        @Override
        public boolean run(int index) {
            if (mOnItemGestureListener == null)
                return false;

            return onLongPressHelper(index, mItemList.get(index));
        }
    };

    private final Point mTmpPoint = new Point();

    public AppsLayer(MapView mapView, OnItemGestureListener<AppMarker> listener) {

        // No default symbol is given; addApp gives each AppMarker its own marker through
        // setMarker.
        super(mapView.map(), (MarkerSymbol) null);
        this.mapView = mapView;
        mItemList = new ArrayList();
        mOnItemGestureListener = listener;
        mPoiBubble = new AppInfoView(mapView);
        // refresh runs last, after the list and the bubble exist, because it fills the list.
        refresh();
    }

    private void addApp(App app) {
        // The app that matches the configured application tag is not put on the map.
        if(app.getKey().equals(Shared.getConfig().applicationTag()))
            return;
        AppMarker appMarker = new AppMarker(app);
        appMarker.setMarker(app.getMarker());
        appMarker.setTitle(app.getName());
        appMarker.setDescription(app.getDescription());
        mItemList.add(appMarker);
        // populate runs once per added app, and refresh calls it again after the loop.
        super.populate();
    }

    public void setOnItemGestureListener(OnItemGestureListener<AppMarker> l) {
        mOnItemGestureListener = l;
    }

    protected boolean onSingleTapUpHelper(int index, MarkerItem item) {
        if (item instanceof AppMarker)
            return mOnItemGestureListener.onPoiSingleTapUp(index, (AppMarker) item);
        return false;
    }

    protected boolean onLongPressHelper(int index, MarkerItem item) {
        // Casts without a check; the selection code passes only indices of AppMarker items.
        return mOnItemGestureListener.onPoiLongPress(index, (AppMarker) item);
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        if (g instanceof Gesture.Tap)
            return activateSelectedItems(e, mActiveItemSingleTap);

        else if (g instanceof Gesture.LongPress)
            return activateSelectedItems(e, mActiveItemLongPress);

        return false;
    }

    /**
     * Helper method to trigger an ActiveItem.
     */
    protected boolean activateSelectedItems(MotionEvent e, ActiveItem task) {
        // While the path editor is editing, gestures are left for other layers.
        if(PathEditor.isInEdit())
            return false;
        int size = mItemList.size();
        if (size == 0)
            return false;

        // The touch becomes an offset from the map centre, the same frame in which toScreenPoint
        // results are compared below.
        int x = (int) e.getX() - mMap.getWidth() / 2;
        int y = (int) e.getY() - mMap.getHeight() / 2;

        double distance = Double.MAX_VALUE;
        int selected = -1;
        double selectedY = -Double.MAX_VALUE;

        // Markers outside this box, taken with an expand argument of 128, are skipped before any
        // screen math.
        BoundingBox bbox = mMap.getBoundingBox(128);
        Viewport viewport = mMap.viewport();

        for (int i = 0; i < size; i++) {
            MarkerItem markerItem = mItemList.get(i);
            // Only app markers can be selected.

            if(!(markerItem instanceof AppMarker))
                continue;

            // Check if GeoPoint is visible
            if(!bbox.contains(markerItem.geoPoint))
                continue;

            // A hit on a marker wins, preferring the lowest one on screen;
            // otherwise the nearest marker in range is taken.
            viewport.toScreenPoint(markerItem.getPoint(), mTmpPoint);
            float dx = (float) (mTmpPoint.x - x);
            float dy = (float) (mTmpPoint.y - y);
            // A hit sets distance to 0, which switches off the distance test for every later item,
            // so a near miss can never replace a hit.
            if (markerItem.getMarker().isInside(dx, dy)) {
                    if (mTmpPoint.y > selectedY) {
                        selected = i;
                        distance = 0;
                        selectedY = mTmpPoint.y;
                    }
            }

            // The squared distance is checked against 2500: dx 30 and dy 40 gives exactly 2500 and
            // is kept, while dy 41 gives 2581 and is skipped. Because of <=, a later marker wins a
            // tie.
            if(distance > 0) {
                double d = (dx * dx) + (dy * dy);
                if (d > 2500) // ~ within 50 px
                    continue;

                if (d <= distance) {
                    distance = d;
                    selected = i;
                }
            }
        }

        // The renderer update and map redraw happen only when a marker was found and its task
        // reports the gesture as handled.
        if (selected >= 0 && task.run(selected)) {
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }

        return false;
    }

    protected Paint createPaint(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setAntiAlias(true);
        p.setDither(true);
        p.setStrokeWidth(1);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        return p;
    }

    /**
     * Only loads apps for the Sollerix provider; otherwise the existing list is left untouched.
     */
    public synchronized void refresh() {
        if(Shared.getConfig().applicationProvider() !=  Shared.ProviderType.Sollerix)
            return;

        // The list is emptied before loading, so a second refresh does not add the same apps
        // twice.
        mItemList.clear();
        Apps apps = Apps.load(Shared.getConfig().hasRegions());
        // Validation runs on the loaded apps before any marker is built from them.
        AppBase.instance().getAppImplementation().validateAppState(apps);
        for(App app: apps) {
            addApp(app);
        }
        super.populate();
    }

    public void clear() {
        mItemList.clear();
        super.populate();
    }

    @Override
    public MarkerItem createItem(int i) {
        return mItemList.get(i);
    }

    @Override
    public int size() {
        return Math.min(mItemList.size(), Integer.MAX_VALUE);
    }

    public boolean addItem(MarkerItem item) {
        boolean added = mItemList.add(item);
        populate();
        return added;
    }

    public void addItem(int pos, MarkerItem item) {
        // This overload does not call populate, so the base layer sees the insert only at the next
        // populate.
        mItemList.add(pos, item);
    }

    public boolean addItems(List<MarkerItem> item) {
        boolean added = mItemList.addAll(item);
        populate();
        return added;
    }

    public void removeAllItems() {
        removeAllItems(true);
    }

    /**
     * Passing false lets a caller clear and refill the list with a single populate at the end.
     */
    public void removeAllItems(boolean doPopulate) {
        mItemList.clear();

        if (doPopulate)
            populate();
    }

    public boolean removeItem(MarkerItem item) {
        boolean removed = mItemList.remove(item);
        populate();
        return removed;
    }

    public MarkerItem removeItem(int pos) {
        MarkerItem removed = mItemList.remove(pos);
        populate();
        return removed;
    }

    public MarkerItem getByUid(Object uid) {
        for (MarkerItem item : mItemList) {
            // Uses identity (==), so only the same uid object matches; an equal but separate
            // object returns null.
            if (item.getUid() == uid)
                return item;
        }
        return null;
    }
}
