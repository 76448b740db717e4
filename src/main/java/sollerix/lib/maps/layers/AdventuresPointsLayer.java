/*
 * Shows adventures as clustered marker symbols and hands taps and long presses on them to a
 * listener. Markers live in the layer's own list, and each list change is followed by populate,
 * which reads size and createItem. Both report nothing while the layer is disabled, which is how
 * disabling empties the map. The renderer comes from createCluster, and tap handling reads that
 * renderer's cluster entries, so a hit reports its cluster size along with the marker.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.cluster.ClusterItem;
import sollerix.lib.maps.layers.cluster.ClusterItems;
import sollerix.lib.maps.layers.cluster.ClusterMarkerRenderer;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.ThemeColors;

import android.graphics.Color;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.oscim.core.BoundingBox;
import org.oscim.core.MapPosition;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerRenderer;
import org.oscim.layers.marker.MarkerRendererFactory;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;
import org.oscim.renderer.LayerRenderer;

public class AdventuresPointsLayer extends ItemizedLayer implements GestureListener {

    /**
     * Every item is cast to AdventureMarker when read, so only such markers belong here.
     */
    private final List<MarkerItem> mItemList;
    private ClusterMarkerRenderer renderer;
    private OnItemGestureListener<AdventureMarker> mOnItemGestureListener;

    private final Point mTmpPoint = new Point();
    private final MarkerSymbol mDefaultMarker;

    public interface OnItemGestureListener<T> {
        boolean onItemSingleTapUp(int index, int count, T item);
        boolean onItemLongPress(int index, int count, T item);
    }

    public AdventuresPointsLayer(Map map, MarkerSymbol defaultMarker,
                                 OnItemGestureListener<AdventureMarker> listener) {
        // The superclass builds mRenderer from the factory, which is why the cast to
        // ClusterMarkerRenderer below holds.
        super(map, createCluster(defaultMarker));

        renderer = (ClusterMarkerRenderer) mRenderer;
        // Needs renderer already assigned, since validateMap calls it.
        validateMap(map.getMapPosition());

        mItemList = new ArrayList<>();
        mDefaultMarker = defaultMarker;
        mOnItemGestureListener = listener;
    }

    public void validateMap(MapPosition position) {
        // Example: zoom 16 passes true to the renderer and zoom 17 passes false.
        renderer.setEnabled(position.getZoomLevel() < 17);
    }

    private static MarkerRendererFactory createCluster(MarkerSymbol defaultMarker) {

        return new MarkerRendererFactory() {

                    @Override
                    public MarkerRenderer create(MarkerLayer markerLayer) {
                        return new ClusterMarkerRenderer(markerLayer, defaultMarker,
                                new ClusterMarkerRenderer.ClusterStyle(Color.WHITE, ThemeColors.getThemeColorPrimaryDark()));
                    }
                };
    }

    public void setOnItemGestureListener (
            OnItemGestureListener<AdventureMarker> listener) {
        mOnItemGestureListener = listener;
    }

    public void initVisibility() {
        boolean visible = Preferences.instance().getAdventuresVisible();
        // Returning on no change avoids a needless populate and redraw.
        if (visible == super.isEnabled())
            return;
        setEnabled(visible);
    }

    @Override
    public void setEnabled(boolean enable) {

        // populate after the flag flips makes size switch between 0 and the list size, so markers
        // appear or vanish; render then requests a redraw.
        super.setEnabled(enable);
        super.populate();
        mMap.render();
    }

    public void refresh()
    {
       super.populate();
    }

    public ArrayList<Adventure> getAdvetures(Adventure exclude)
    {
        ArrayList<Adventure> list = new ArrayList<>();
        for(MarkerItem item : mItemList) {
            AdventureMarker marker = (AdventureMarker)item;
            Adventure adventure = marker.getAdventure();
            // A null exclude returns every adventure; otherwise markers are matched by id.
            if (exclude != null && adventure.getId() == exclude.getId())
                continue;
            list.add(adventure);
        }
        return list;
    }

    public synchronized void replaceItem(Adventure adventure) {

        AdventureMarker marker = new AdventureMarker(adventure);
        marker.setMarker(SvgBitmap.createAdventureMapBitmap(adventure, SvgBitmap.ViewType.Map));

        replaceItem(marker);
    }

    public synchronized void replaceItem(AdventureMarker marker) {

        MarkerItem temp = null;
        // The scan runs to the end, so with duplicate ids only the last match is removed.
        for(MarkerItem item : mItemList) {
            AdventureMarker temp_item = (AdventureMarker)item;
            Adventure temp_adventure = temp_item.getAdventure();
            if (temp_adventure.getId() == marker.getAdventure().getId()) {
                temp = temp_item;
            }
        }

        if (temp != null) {
            removeItem(temp);
        }

        // An invisible adventure has its old marker removed and no replacement added, so this call
        // also hides it.
        if (!marker.getAdventure().isVisible())
            return;

        addItem(marker);
    }

    @Override
    public MarkerItem createItem(int index) {
        if (!super.isEnabled())
            return null;
        return mItemList.get(index);
    }

    @Override
    public int size() {
        if (!super.isEnabled())
            return 0;
        return mItemList == null ? 0 : mItemList.size();
    }

    public boolean addItem(MarkerItem item) {

        // Items without a position are rejected before the list changes, with no populate.
        if(item.geoPoint == null)
            return false;

        boolean result = mItemList.add(item);
        populate();

        return result;
    }

    public void clear()
    {
        mItemList.clear();
        populate();
    }

    /**
     * No populate here; the caller must refresh before the marker shows.
     */
    public void addItem(int pos, MarkerItem item) {
        mItemList.add(pos, item);
    }

    public boolean addItems(List<MarkerItem> items) {

        boolean result = mItemList.addAll(items);
        populate();

        return result;
    }


    @Override
    public void removeAllItems() {

        removeAllItems(true);
    }

    @Override
    public void removeAllItems(boolean withPopulate) {

        mItemList.clear();

        // Passing false lets a caller batch several changes and populate once.
        if (withPopulate)
            populate();
    }

    public boolean removeItem(MarkerItem item) {
        boolean result = mItemList.remove(item);
        populate();

        return result;
    }

    @Override
    public MarkerItem removeItem(int pos) {
        MarkerItem result = mItemList.remove(pos);
        populate();

        return result;
    }

    @SuppressWarnings("unchecked")
    protected boolean onSingleTapUpHelper(int index, int count, MarkerItem item) {

        return mOnItemGestureListener.onItemSingleTapUp(index, count, (AdventureMarker) item);
    }

    @SuppressWarnings("unchecked")
    protected boolean onLongPressHelper(int index, int count, MarkerItem item) {

        return mOnItemGestureListener.onItemLongPress(index, count, (AdventureMarker) item);
    }

    @SuppressWarnings("unchecked")
    protected boolean activateSelectedItems(MotionEvent motionEvent,
                                            AdventureActiveItem what) {

        if (PathEditor.isInEdit())
            return false;

        if (!super.isEnabled())
            return false;

            LayerRenderer renderer = mRenderer;
            if (renderer == null)
                return false;

            ClusterItems list = null;

            // the renderer's item array is private, read it reflectively
            try {
                // Reads MarkerRenderer's private mItems array; if that fails, list stays null and
                // the tap is not handled.
                Field f = MarkerRenderer.class.getDeclaredField("mItems");
                f.setAccessible(true);
                Object obj = f.get(renderer);
                if (obj == null)
                    return false;
                list = new ClusterItems((Object[]) obj);
            } catch (Exception ex) {
            }

            if (list == null)
                return false;

            int size = list.size();
            if (size == 0)
                return false;

            int x = (int) motionEvent.getX() - mMap.getWidth() / 2;
            int y = (int) motionEvent.getY() - mMap.getHeight() / 2;

            BoundingBox boxMap = mMap.getBoundingBox(128);
            int indexItem = -1;
            int indexTotal = -1;

            double distanceSelected = 50*50;
            double distanceTotal = -Double.MAX_VALUE;

            for (int i = 0; i < size; i++) {

                ClusterItem cluster_item = list.get(i);
                // Items merged into another cluster are skipped; the representative's clusterSize
                // reaches the listener.
                if (cluster_item.clusteredOut)
                    continue;

                MarkerItem item = cluster_item.item;
                // Markers whose point lies outside the map's bounding box are skipped before the
                // hit test.
                if (!boxMap.contains(item.geoPoint))
                    continue;

                mMap.viewport().toScreenPoint(item.getPoint(), mTmpPoint);
                float dx = (float) (mTmpPoint.x - x);
                float dy = (float) (mTmpPoint.y - y);

                MarkerSymbol itemMarker = item.getMarker();
                if (itemMarker == null)
                    itemMarker = mDefaultMarker;

                // The marker symbol's own hit test decides a direct hit; among hits the largest
                // screen y wins, e.g. markers at y 5 and y 40 pick the one at 40.
                if (itemMarker.isInside(dx, dy) && mTmpPoint.y > distanceTotal) {
                    distanceTotal = mTmpPoint.y;
                    indexItem = i;
                }

                if (indexItem >= 0)
                    continue;

                // Without a direct hit, the marker nearest the tap within 50 units is used as a
                // fallback.
                double distance = (dx * dx + dy * dy);
                if (distance > distanceSelected)
                    continue;

                indexTotal = i;
                distanceSelected = distance;
            }

            if (indexItem < 0)
                indexItem = indexTotal;

            if (indexItem < 0)
                return false;
            // The index refers to the renderer's cluster list, not to mItemList.
            if (!what.run(indexItem, list))
                return false;

            mMarkerRenderer.update();
            mMap.render();
            return true;
    }

    public boolean onGesture(Gesture g, MotionEvent e) {
        if (g instanceof Gesture.Tap) {
            return activateSelectedItems(e, mActiveItemSingleTap);
        } else if (g instanceof Gesture.LongPress) {
            return activateSelectedItems(e, mActiveItemLongPress);
        }
        return false;
    }

    public interface AdventureActiveItem {
        boolean run(int index, ClusterItems list);
    }

    private final AdventureActiveItem mActiveItemSingleTap = new AdventureActiveItem() {
        @Override
        public boolean run(int index, ClusterItems list) {
            if (mOnItemGestureListener == null)
                return false;

            ClusterItem clusterItem = list.get(index);
            return onSingleTapUpHelper(index, clusterItem.clusterSize, clusterItem.item);
        }
    };

    private final AdventureActiveItem mActiveItemLongPress = new AdventureActiveItem() {
        @Override
        public boolean run(int index, ClusterItems list) {
            if (mOnItemGestureListener == null)
                return false;

            ClusterItem clusterItem = list.get(index);
            return onLongPressHelper(index, clusterItem.clusterSize, clusterItem.item);
        }
    };

    public MarkerItem getByUid(Object uid) {
        for (MarkerItem item : mItemList) {
            // Compares with ==, so only the identical uid object matches, not an equal one.
            if (item.getUid() == uid)
                return item;
        }
        return null;
    }

}
