/*
 * Shows the waypoints as clustered map markers and turns taps and long presses on them into
 * listener calls. refresh loads the stored waypoints, keeps those of the selected project, and
 * gives each marker a symbol that stacks the icon under a text label. onGesture sends both
 * gestures through activateSelectedItems, which reads the renderer's cluster items, picks the item
 * hit and runs an ActiveItem action on it. A single tap on a lone waypoint swaps it for a centred
 * copy and opens the info bubble, and reset puts the original back. setTarget hides one waypoint's
 * marker until clearTarget restores it, and validateMap turns clustering off from zoom 17 up.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.R;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.cluster.ClusterItem;
import sollerix.lib.maps.layers.cluster.ClusterItems;
import sollerix.lib.maps.layers.cluster.ClusterMarkerRenderer;
import sollerix.lib.maps.providers.InfoWindow;
import sollerix.lib.signs.Project;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointIcons;
import sollerix.lib.tracking.WayPoints;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.BoundingBox;
import org.oscim.core.MapPosition;
import org.oscim.core.Point;
import org.oscim.core.PointF;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerRenderer;
import org.oscim.layers.marker.MarkerRendererFactory;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Layer that draws a clustered marker for each waypoint, with its title in a
 * bubble, and handles taps and long presses on them.
 */
public class WayPointsLayer extends ItemizedLayer implements GestureListener {

    /**
     * validateMap enables clustering only below this zoom level, so from this level up every
     * waypoint is drawn on its own.
     */
    public static final int LAST_LEVEL = 17;

    /**
     * Fallback symbol for hit-testing an item that carries no marker symbol of its own.
     */
    private final MarkerSymbol mDefaultMarker;
    private final MapView mapView;
    private final WayPointIcons icons;
    private final Paint textPainter;
    private final Paint textFillPainter;
    /**
     * Scratch point reused by every projection in activateSelectedItems, so the hit-test loop
     * allocates no point objects.
     */
    private final Point mTmpPoint = new Point();
    /**
     * Bubble for the selected waypoint; a point click inside it is passed to the two-argument
     * onSingleTapUpHelper.
     */
    private final InfoWindow mPoiBubble;

    /**
     * A lone waypoint is replaced by a pointer copy and gets the bubble, while clusters and other
     * items go to the listener with their cluster size. A tap that lands on the pointer itself
     * returns false, so nothing is redrawn.
     */
    private final WayPointsLayer.ActiveItem mActiveItemSingleTap = new WayPointsLayer.ActiveItem ()
    {
        @Override
        public boolean run (int index, ClusterItems items)
        {
            // With no listener, every tap is ignored, and the bubble does not open either.
            if (mOnItemGestureListener == null) return false;
            ClusterItem cli = items.get(index);
            if (cli.clusterSize == 1 && cli.item instanceof WayPointMarker) {
                WayPointMarker marker = (WayPointMarker) cli.item;
                if (!marker.isPointer()) {
                    // reset must run first so any earlier selection is restored; otherwise current
                    // and temp would be overwritten and the earlier original marker would stay out
                    // of the list.
                    reset();
                    setToPointer(marker);
                    marker.showBubble(mPoiBubble, mapView);
                    return true;
                }
                else
                    return false;
            }
            else
                return onSingleTapUpHelper(index, cli.clusterSize, cli.item);
        }
    };

    /**
     * The chosen item is cast to WayPointMarker without the type check that the tap action makes.
     */
    private final WayPointsLayer.ActiveItem mActiveItemLongPress = new WayPointsLayer.ActiveItem ()
    {
        @Override
        public boolean run (int index, ClusterItems items)
        {
            if (mOnItemGestureListener == null) return false;
            return onThisLongPressHelper(index, (WayPointMarker) items.get(index).item);
        }
    };

    private OnItemGestureListener<WayPointMarker> mOnItemGestureListener;
    /**
     * The same object as mRenderer, cast once so validateMap can switch clustering on and off.
     */
    private ClusterMarkerRenderer renderer;
    /**
     * The original marker that setToPointer took out of the list; reset adds it back.
     */
    private WayPointMarker current;
    /**
     * The centred copy that stands in for current while it is selected.
     */
    private WayPointMarker temp;
    /**
     * The marker hidden by setTarget, kept so that clearTarget can re-add it.
     */
    private WayPointMarker target;

    /**
     * For example, zoom 16 keeps clustering on and zoom 17 turns it off.
     */
    public void validateMap (MapPosition position)
    {
        renderer.setEnabled(position.getZoomLevel() < LAST_LEVEL);
    }

    public WayPointsLayer (MapView mapView, WayPointIcons icons, OnItemGestureListener<WayPointMarker> listener)
    {
        // createCluster is static because it runs before any instance field is set; the renderer
        // it builds becomes mRenderer.
        super(mapView.map(), createCluster(icons.getDefaultMapSymbol()));

        renderer = (ClusterMarkerRenderer)mRenderer;
        // Runs before mapView and icons are assigned, which works because validateMap only reads
        // renderer, set on the line above.
        validateMap(mapView.map().getMapPosition());

        this.mapView = mapView;
        this.icons = icons;
        mPoiBubble = new WayPointInfoView(mapView, new WayPointInfoView.BubbleListener()
        {
            @Override
            public void onPointClick (WayPoint point, int key)
            {
                onSingleTapUpHelper(point, key);
            }
        });

        mDefaultMarker = icons.getDefaultMapSymbol();
        mOnItemGestureListener = listener;

        // setup text rendering
        float scale = mapView.getContext().getResources().getInteger(R.integer.waypoint_text);

        // Black label text, drawn over the translucent white fill from textFillPainter.
        textPainter = CanvasAdapter.newPaint();
        textPainter.setStyle(Paint.Style.FILL);
        textPainter.setColor(FG_COLOR);
        textPainter.setTextSize(scale);

        textFillPainter = CanvasAdapter.newPaint();
        textFillPainter.setStyle(Paint.Style.FILL);
        textFillPainter.setColor(BG_COLOR);
    }

    private final static int FG_COLOR = 0xff000000;
    /**
     * ARGB white with alpha 0xB4, which is 180 of 255.
     */
    private final static int BG_COLOR = 0xB4FFFFFF;

    private static MarkerRendererFactory createCluster (final MarkerSymbol defaultSymbol)
    {
        return new MarkerRendererFactory()
        {

            @Override
            public MarkerRenderer create (MarkerLayer layer)
            {
                return new ClusterMarkerRenderer(layer, defaultSymbol, new ClusterMarkerRenderer.ClusterStyle(0xffffffff, 0xff0073ac));
            }
        };
    }

    /**
     * The marker is matched by waypoint id. Any earlier target is restored first, so at most one
     * marker is hidden at a time. If no id matches, target stays null and the list is unchanged.
     */
    public void setTarget (WayPoint point)
    {
        clearTarget();

        for (MarkerInterface mi : mItemList) {
            if (!(mi instanceof WayPointMarker))
                continue;
            WayPointMarker item = (WayPointMarker) mi;
            if (item.getWayPoint().getId() == point.getId()) {
                target = item;
                break;
            }
        }
        if (target == null)
            return;
        super.removeItem(target);
    }

    /**
     * Does nothing when no marker is hidden.
     */
    public void clearTarget ()
    {
        if (target == null)
            return;
        super.addItem(target);
        target = null;
    }

    public void setOnItemGestureListener (OnItemGestureListener<WayPointMarker> listener)
    {
        mOnItemGestureListener = listener;
    }

    /**
     * removeItem matches by waypoint id, and the copy shares the original's waypoint, so the copy
     * must be added after the removal or it would be removed instead.
     */
    private synchronized void setToPointer (WayPointMarker marker)
    {
        current = marker;
        // A null marker only clears current and leaves temp as it is.
        if (marker == null)
            return;

        WayPointMarker item = new WayPointMarker(marker.getWayPoint(), MarkerSymbol.HotspotPlace.CENTER);
        removeItem(marker);
        addItem(item);
        temp = item;
    }

    /**
     * Can be called when nothing is selected; it then only clears temp.
     */
    public synchronized void reset ()
    {
        if (temp != null) {
            // Matching is by id, but current is out of the list at this point, so only the pointer
            // copy matches.
            removeItem(temp);
        }
        temp = null;
        if (current == null)
            return;
        addItem(current);
        current = null;
        super.populate();
    }

    /**
     * Creates a new list of waypoints in this layer
     */
    public void refresh ()
    {
        // The list is rebuilt from scratch. current, temp and target are not cleared here.
        mItemList.clear();
        // A selected id of 0 keeps the points of every project. A selected id of 5 keeps only
        // points whose project is 5.
        long project = Project.getSelectedId();
        WayPoints points = new WayPoints(true);
        for (WayPoint database : points) {
            if (project != 0 && project != database.getProject())
                continue; //filters out points not in the selected project
            WayPointMarker item = new WayPointMarker(database, icons, mapView.getContext());
            // Each marker's label-and-icon symbol is built from the marker's own bitmap.
            item.setMarker(createAdvancedSymbol(item, new AndroidBitmap(item.getBitmap())));
            super.addItem(item);
        }
        super.populate();
    }

    /**
     * Creates a new MarkerSymbol for this GeoPoint. The MarkerSymbol contains
     * the bitmap with bubble and symbol
     */
    private MarkerSymbol createAdvancedSymbol (WayPointMarker item, Bitmap symbol)
    {
        MarkerSymbol.HotspotPlace hotspot = item.getHotspot();
        int textLen = item.title == null ? 0 : item.title.length();

        int padding = 3;
        int margin = 3;
        int dy = symbol.getHeight() + margin;
        int textWidth = (int)textPainter.getTextWidth(item.title);
        int textHeight = (int)textPainter.getTextHeight(item.title);

        int bBoxWidth = textWidth + 2 * padding;
        int bBoxHeight = textHeight + 2 * padding;

        int width = symbol.getWidth();
        int height = symbol.getHeight();

        // The bitmap is as wide as the wider of icon and label box. Its height adds the icon, the
        // label box and dy (the icon height plus margin).
        int bitmapWidth = Math.max(Math.max(bBoxWidth, 0), width);
        int bitmapHeight = height + bBoxHeight + dy;

        Bitmap bitmap = CanvasAdapter.newBitmap(bitmapWidth, bitmapHeight, 0);

        Canvas canvas = CanvasAdapter.newCanvas();
        canvas.setBitmap(bitmap);

        // draw circle
        Bitmap textBitmap = CanvasAdapter.newBitmap(textWidth + 3 * padding, textHeight + 3 * padding, 0);
        Canvas tempCanvas = CanvasAdapter.newCanvas();
        tempCanvas.setBitmap(textBitmap);

        // For a 32x32 icon and a 60x12 title, bBox is 66x18 and the label bitmap 69x21. A circle
        // of radius 132 centred at its corner fills all of it with the background colour.
        tempCanvas.drawCircle(0, 0, 2 * bitmapWidth, textFillPainter);

        // draw text
        tempCanvas.drawText(item.title, padding, textHeight + padding, textPainter);

        // Same example: the bitmap is 66x85. Without a CENTER hotspot the label goes at y
        // 85-32-18-15 = 20 and the icon at 53. With CENTER the label goes at 0 and the icon at
        // 26.5.
        float y = hotspot == MarkerSymbol.HotspotPlace.CENTER
                ? 0
                : bitmapHeight - height - bBoxHeight - 15;

        float symbolY = hotspot == MarkerSymbol.HotspotPlace.CENTER
                ? bitmapHeight * 0.5f - height * 0.5f
                : bitmapHeight - height;

        float mx = bitmapWidth * 0.5f;

        // The label's left edge is mx minus half the box width; in the example that is 33 - 33 =
        // 0.
        canvas.drawBitmap(textBitmap, mx - bBoxWidth * 0.5f, y);
        canvas.drawBitmap(symbol, mx - width * 0.5f, symbolY);

        return new MarkerSymbol(bitmap, hotspot, true);
    }

    /**
     * Updates the contents of the waypoint.
     *
     * @param item WayPointMarker that needs to update on the map.
     */
    public synchronized void replaceItem (WayPointMarker item)
    {
        MarkerItem mi = null;
        for (MarkerInterface i : mItemList) {
            // Every listed item is cast to WayPointMarker.
            if (((WayPointMarker) i).getWayPoint().getId() == item.getWayPoint().getId()) {
                mi = (MarkerItem) i;
                break;
            }
        }
        if (mi != null)
            removeItem(mi);
        if (!item.getWayPoint().getVisible())
            return;

        item.setMarker(createAdvancedSymbol(item, new AndroidBitmap(item.getBitmap())));
        addItem(item);
    }

    @Override
    public MarkerItem createItem (int i)
    {
        return (MarkerItem) mItemList.get(i);
    }

    /**
     * Repopulates at once so the renderer sees the new item.
     */
    public boolean addItem (MarkerItem item)
    {
        boolean added = mItemList.add(item);
        populate();
        return added;
    }

    /**
     * Unlike the other add methods, this one does not populate, so populate must be called before
     * the item shows.
     */
    public void addItem (int pos, MarkerItem item)
    {
        mItemList.add(pos, item);
    }

    public boolean addItems (List<MarkerItem> items)
    {
        boolean added = mItemList.addAll(items);
        populate();
        return added;
    }

    @Override
    public void removeAllItems ()
    {
        removeAllItems(true);
    }

    @Override
    public void removeAllItems (boolean withPopulate)
    {
        mItemList.clear();
        if (withPopulate)
            populate();
    }

    /**
     * Matching is by waypoint id rather than identity, so a new marker for the same waypoint
     * removes the stored one. Only the first match is removed, and false means none matched.
     */
    public boolean removeItem (WayPointMarker item)
    {
        MarkerItem mi = null;

        for (MarkerInterface i : mItemList) {
            if (((WayPointMarker) i).getWayPoint().getId() == item.getWayPoint().getId()) {
                mi = (MarkerItem) i;
                break;
            }
        }

        if (mi == null)
            return false;
        removeItem(mi);
        return true;
    }

    public boolean removeItem (MarkerItem item)
    {
        boolean removed = mItemList.remove(item);
        populate();

        return removed;
    }

    /**
     * Removes by list position and repopulates.
     */
    @Override
    public MarkerItem removeItem (int pos)
    {
        MarkerItem item = (MarkerItem) mItemList.remove(pos);
        populate();
        return item;
    }

    /**
     * reset runs before the listener so the pointer copy is gone when the listener acts. The
     * listener is called without a null check.
     */
    protected boolean onSingleTapUpHelper (int index, int clusterSize, MarkerItem item)
    {
        reset();
        return mOnItemGestureListener.onItemSingleTapUp(index, clusterSize, (WayPointMarker) item);
    }

    /**
     * Reached from the info bubble, whose own calls are not guarded by a listener null check.
     */
    protected boolean onSingleTapUpHelper (WayPoint wp, int index)
    {
        reset();
        return mOnItemGestureListener.onItemSingleTapUp(wp, index);
    }

    /**
     * A null exclude keeps all waypoints. A marker hidden by setTarget is out of the list and so
     * left out. A selected waypoint appears through its pointer copy.
     */
    public ArrayList<WayPoint> getPoints (WayPoint exclude)
    {
        ArrayList<WayPoint> waypoints = new ArrayList<>();
        for (MarkerInterface m : mItemList) {
            WayPoint wp = ((WayPointMarker) m).getWayPoint();
            if (exclude == null || wp.getId() != exclude.getId()) {
                waypoints.add(wp);
            }
        }
        return waypoints;
    }

    protected boolean onThisLongPressHelper (int index, WayPointMarker item)
    {
        return mOnItemGestureListener.onItemLongPress(index, item);
    }

    /**
     * Changes which Markers are in focus
     */
    @SuppressWarnings("unchecked")
    protected boolean activateSelectedItems (MotionEvent event, WayPointsLayer.ActiveItem task)
    {
        // If the path is in edit mode, return to avoid confusion of the user
        if (PathEditor.isInEdit()) {
            return false;
        }

        // Returns true only when an item was picked and its task reported handling it; the layer
        // is then redrawn.
        if (!super.isEnabled())
            return false;

        if (mRenderer == null)
            return false;

        // the renderer's item list is private, so it is read by reflection
        ClusterItems itemList = null;
        try {
            Field f = MarkerRenderer.class.getDeclaredField("mItems");
            f.setAccessible(true);
            Object items = f.get(mRenderer);
            //Nothing to return here
            if (items == null)
                return false;
            // The loop below reads these by positions taken from mItemList, so both must hold the
            // items in the same order.
            itemList = new ClusterItems((Object[]) items);

        } catch (Exception e) {
            //Nothing to activate
            return false;
        }

        //Nothing to return here
        if (itemList == null)
            return false;

        // check if an item was selected
        int size = mItemList.size();
        if (size == 0)
            return false;

        // Converts the touch to the screen-centre frame that toScreenPoint returns; on a 1080x1920
        // map, a tap at (540, 960) becomes (0, 0).
        int eventX = (int)event.getX() - mMap.getWidth() / 2;
        int eventY = (int)event.getY() - mMap.getHeight() / 2;

        MarkerItem item = null;

        double bestY = -Double.MAX_VALUE;
        // 2500 is 50 squared, so the fallback only accepts items within 50 pixels of the touch.
        double minDist = 50 * 50;
        int cur = -1;
        int nearest = -1;

        //TODO: build a better filtering strategy
        BoundingBox box = mMap.getBoundingBox(128);

        for (int i = 0; i < size; i++) {

            WayPointMarker wpm = null;

            ClusterItem cli = itemList.get(i);
            // Items folded into a cluster are skipped, so only single markers and cluster
            // representatives can be hit.
            if (cli.clusteredOut)
                continue;

            item = cli.item;
            MarkerSymbol.HotspotPlace hotspot = MarkerSymbol.HotspotPlace.CENTER;
            boolean isWayPointMarker = item instanceof WayPointMarker;
            if (isWayPointMarker) {
                wpm = (WayPointMarker) item;
                // The pointer copy is never picked, so a tap on it falls through to other items or
                // to nothing.
                if (wpm.isPointer())
                    continue;

                hotspot = wpm.getHotspot();
            }

            if (!box.contains(item.geoPoint))
                continue;

            mMap.viewport().toScreenPoint(item.getPoint(), mTmpPoint);

            float dx = (float)mTmpPoint.x - eventX;
            float dy = (float)mTmpPoint.y - eventY;

            MarkerSymbol it = item.getMarker();
            MarkerSymbol marker = it != null ? it : mDefaultMarker;

            if (isInside(wpm, marker, dx, dy, hotspot)) {
                // Among overlapping hits, the one lowest on screen, with the largest y, wins.
                if ((mTmpPoint.y > bestY)) {
                    bestY = mTmpPoint.y;
                    cur = i;
                }
            }

            // get nearest item to the center of the screen
            if (cur < 0) {
                double d = (dx * dx) + (dy * dy);
                if (d > minDist)
                    continue;

                minDist = d;
                nearest = i;
            }
        }

        if (cur < 0)
            cur = nearest;

        // activate the selected item
        if (cur >= 0) {
            // The task decides whether the choice counts; only then are the markers updated and
            // the map re-rendered.
            if (task.run(cur, itemList)) {
                this.mMarkerRenderer.update();
                this.mMap.render();
                return true;
            }
        }
        return false;
    }

    /**
     * The box uses the waypoint's own icon size when it has one, else the symbol bitmap, and is
     * shifted by the hotspot fractions. A 32x32 CENTER icon gives lx = ly = -16, so the box covers
     * dx and dy from -16 to 16.
     */
    private boolean isInside (WayPointMarker wayPoint, MarkerSymbol symbol, float x, float y, MarkerSymbol.HotspotPlace hotspot)
    {
        int height, width;
        if (wayPoint != null && wayPoint.getBitmap() != null) {
            width = wayPoint.getBitmap().getWidth();
            height = wayPoint.getBitmap().getHeight();
        }
        else {
            width = symbol.getBitmap().getWidth();
            height = symbol.getBitmap().getHeight();
        }

        PointF p = getOffset(hotspot);

        float lx = -width * p.x;
        float ly = -height * p.y;

        if (x < lx || y < ly || x > (lx + width) || y > (ly + height))
            return false;

        return true;
    }

    /**
     * Returns the point's position inside the box as fractions of width and height from the left
     * and top; NONE and any unlisted value fall back to the centre.
     */
    private PointF getOffset (MarkerSymbol.HotspotPlace hotspot)
    {
        switch (hotspot) {
            case NONE:
                return new PointF(0.5f, 0.5f);
            case BOTTOM_CENTER:
                return new PointF(0.5f, -0.5f);
            case TOP_CENTER:
                return new PointF(0.5f, 0.0f);
            case CENTER:
                return new PointF(0.5f, 0.5f);
            case RIGHT_CENTER:
                return new PointF(1.0f, 0.5f);
            case LEFT_CENTER:
                return new PointF(0.0f, 0.5f);
            case UPPER_LEFT_CORNER:
                return new PointF(0.0f, 0.0f);
            case UPPER_RIGHT_CORNER:
                return new PointF(1.0f, 0.0f);
            case LOWER_RIGHT_CORNER:
                return new PointF(1.0f, 1.0f);
            case LOWER_LEFT_CORNER:
                return new PointF(0.0f, 1.0f);
        }
        return new PointF(0.5f, 0.5f);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean onGesture (Gesture g, MotionEvent e)
    {
        // Both gestures share the same hit test and differ only in the action run; other gestures
        // are not consumed.
        if (g instanceof Gesture.Tap) {
            return activateSelectedItems(e, mActiveItemSingleTap);
        }
        else if (g instanceof Gesture.LongPress) {
            return activateSelectedItems(e, mActiveItemLongPress);
        }
        return false;
    }

    /**
     * The uid is compared by reference, so an equal but distinct object does not match; returns
     * null when nothing matches.
     */
    public MarkerItem getByUid (Object uid)
    {
        MarkerItem item = null;
        for (MarkerInterface i : mItemList) {
            item = (MarkerItem) i;
            if (item.getUid() == uid) {
                return item;
            }
        }
        return null;
    }

    /**
     * The index refers to the renderer's cluster items. Returning true makes the layer update its
     * markers and redraw.
     */
    public interface ActiveItem
    {
        public boolean run (int index, ClusterItems _mItems);
    }

    public interface OnItemGestureListener<T>
    {

        /**
         * Method is fired when a MarkerItem has been tapped.
         * For active clusters, the ClusterSize indicates how many items are on that spot.
         */
        public boolean onItemSingleTapUp (int index, int clusterSize, T item);

        /**
         * Method is fired when a waypoint has been selected in the info bubble.
         */
        public boolean onItemSingleTapUp (WayPoint wp, int index);

        /**
         * The index is the item's position in the renderer's cluster items.
         */
        public boolean onItemLongPress (int index, T item);
    }
}
