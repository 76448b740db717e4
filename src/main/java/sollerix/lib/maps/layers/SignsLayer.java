/*
 * Shows sign markers for the selected project and reports taps and long presses on them to a
 * listener. The layer keeps its own list, which size() and createItem() expose to the base marker
 * layer on each populate, so list changes show only after a populate. refresh, which the
 * constructor runs, rebuilds the list from all signs, while addSign and removeSign change it one
 * sign at a time. onGesture sends taps and long presses through activateSelectedItems, which picks
 * one sign and runs the matching action on it.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.R;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.Signs;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;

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

public class SignsLayer extends MarkerLayer implements GestureListener {

    static final Logger log = LoggerFactory.getLogger(SignsLayer.class);

    /**
     * Cap on how many items size() reports; nothing in this class changes it from
     * Integer.MAX_VALUE, so every sign in the list is drawn.
     */
    private int mDrawnItemsLimit = Integer.MAX_VALUE;
    private List<MarkerItem> mItemList;
    /**
     * A single symbol, made from the ic_sign drawable with its hotspot at bottom centre, that
     * every sign marker uses.
     */
    private MarkerSymbol marker;

    private OnItemGestureListener<SignMarker> mOnItemGestureListener;

    public SignsLayer(MapView mapView,
                      OnItemGestureListener<SignMarker> onItemGestureListener) {

        super(mapView.map(), (MarkerSymbol) null);

        Drawable drawable = mapView.getContext().getResources().getDrawable(R.drawable.ic_sign);

        marker = new MarkerSymbol( AndroidGraphics.drawableToBitmap(drawable), MarkerSymbol.HotspotPlace.BOTTOM_CENTER);

        mItemList = new ArrayList<MarkerItem>();
        mOnItemGestureListener = onItemGestureListener;

        // Runs after the symbol and the list exist, because refresh builds markers with that
        // symbol into that list.
        refresh();
    }

    /**
     * Appends without the project or visibility filter; the next refresh() drops this marker
     * unless the sign passes that filter.
     */
    public void addSign(Sign sign){
        SignMarker mapPoiMarker = new SignMarker(sign);

        mapPoiMarker.setMarker(marker);
        mapPoiMarker.setTitle(sign.getName());

        mItemList.add(mapPoiMarker);

        super.populate();
    }

    /**
     * Removes the marker by list equality and repopulates the layer.
     */
    public synchronized void removeSign(SignMarker sign){
        mItemList.remove(sign);
        super.populate();
    }

    public void setOnItemGestureListener(
            OnItemGestureListener<SignMarker> onItemGestureListener) {
        mOnItemGestureListener = onItemGestureListener;
    }

    /**
     * Callback interface for item related events
     */
    public interface OnItemGestureListener<T> {
        boolean onPoiSingleTapUp(int index, SignMarker item);

        boolean onPoiLongPress(int index, SignMarker item);
    }

    /**
     * Only SignMarker items reach the listener, and any other item gets false.
     */
    protected boolean onSingleTapUpHelper(int index, MarkerItem item) {
        if (item instanceof SignMarker)
            return mOnItemGestureListener.onPoiSingleTapUp(index, (SignMarker)item);

        return false;
    }

    /**
     * Casts without a check; activateSelectedItems only ever selects SignMarker items, so the cast
     * holds for the indexes it passes.
     */
    protected boolean onLongPressHelper(int index, MarkerItem item) {
        return mOnItemGestureListener.onPoiLongPress(index, (SignMarker)item);
    }

    /**
     * Both actions return false without a listener and otherwise return the listener's answer;
     * true makes activateSelectedItems redraw the layer.
     */
    private final ActiveItem mActiveItemSingleTap = new ActiveItem() {
        @Override
        public boolean run(int index) {

            if (mOnItemGestureListener == null)
                return false;

            MarkerItem item = mItemList.get(index);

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
     * Runs the task for the lowest on-screen sign containing the tap position,
     * or, if none contains it, for the sign closest to the tap within 50 pixels.
     */
    protected boolean activateSelectedItems(MotionEvent e, ActiveItem task) {

        // Unlike the search layer there is no path-editing check; an empty layer returns false at
        // once.
        int size = mItemList.size();
        if (size == 0)
            return false;

        int eventX = (int) e.getX() - mMap.getWidth() / 2;
        int eventY = (int) e.getY() - mMap.getHeight() / 2;

        BoundingBox bbox = mMap.getBoundingBox(128);
        Viewport mapViewport = mMap.viewport();

        int awaiting = -1;
        // Squared radius, 50 * 50 = 2500: a sign 30 px across and 40 px down from the tap is
        // exactly at the limit and still accepted.
        double distance = 50 * 50;
        int closest = -1;

        // Largest screen y among the hits, so the sign drawn lowest on screen wins when icons
        // overlap.
        double bmost = -Double.MAX_VALUE;

        for (int i = 0; i < size; i++) {

            MarkerItem item = mItemList.get(i);

            if (!(item instanceof SignMarker))
                continue;

            //if might be possible that item is outside viewport
            if (!bbox.contains(item.geoPoint))
                continue;

            mapViewport.toScreenPoint(item.getPoint(), mTmpPoint);

            float x = (float) (mTmpPoint.x - eventX);
            float y = (float) (mTmpPoint.y - eventY);

            if (item.getMarker().isInside(x, y)) {
                if (mTmpPoint.y > bmost) {
                    bmost = mTmpPoint.y;
                    awaiting = i;
                }
            }

            // Nearest-sign tracking stops once any sign contains the tap.
            if (awaiting < 0) {
                double dist = x * x + y * y;
                if (dist > distance)
                    continue;

                closest = i;
                distance = dist;
            }
        }
        // Falls back to the nearest sign within 50 px; if none is that close the index stays -1
        // and nothing runs.
        if (awaiting < 0)
            awaiting = closest;

        if (awaiting >= 0) {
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
     * Rebuilds the list from scratch: a selected id of 0 keeps the visible signs of every project,
     * while id 7 keeps only the visible signs whose project is 7. Markers added through addSign or
     * addItem are discarded.
     */
    public void refresh(){
        mItemList.clear();

        long id = Project.getSelectedId();

        for (Sign sign : Signs.getSigns()) {
            if ((id == 0 || id == sign.getProject()) && sign.isVisible()) {
                SignMarker mapPoiMarker = new SignMarker(sign);

                mapPoiMarker.setMarker(marker);
                mapPoiMarker.setTitle(sign.getName());

                mItemList.add(mapPoiMarker);
            }
        }

        super.populate();
    }

    @Override
    public MarkerItem createItem(int i) {
        return mItemList.get(i);
    }

    @Override
    public int size() {
        // Reports at most mDrawnItemsLimit items to the base layer.
        return Math.min(mItemList.size(), mDrawnItemsLimit);
    }

    public boolean addItem(MarkerItem item) {
        boolean res = mItemList.add(item);

        populate();

        return res;
    }

    /**
     * Does not repopulate, so the item stays unseen until a later populating call.
     */
    public void addItem(int pos, MarkerItem item) {
        mItemList.add(pos, item);
    }

    public boolean addItems(List<MarkerItem> items) {
        boolean res = mItemList.addAll(items);

        populate();

        return res;
    }

    public void removeAllItems() {
        removeAllItems(true);
    }

    /**
     * Passing false only clears the list and leaves the base layer unpopulated.
     */
    public void removeAllItems(boolean doPopulate) {
        mItemList.clear();
        if (doPopulate)
            populate();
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
