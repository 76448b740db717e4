/*
 * Shows markers for one route: a start flag, a stop flag and one marker per route step, or a
 * single flag placed by addStartMarker or addEndMarker. refreshItems records the requested route
 * as pending and loads its steps on a worker thread. The result comes back through a Handler to
 * refreshItemsInner, which rebuilds the item list only if that route is still the pending one.
 * MarkerLayer reads the layer's own item list through size and createItem whenever populate runs,
 * so list edits show only after populate. Taps and long presses pick a step marker on screen and
 * pass it to the gesture listener or open its info bubble.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.AdventurePoiInfoView;
import sollerix.lib.maps.data.routes.RoutesStepMarker;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.providers.InfoWindow;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPoints;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouteStepsLayer extends MarkerLayer implements GestureListener {
    final static Logger log = LoggerFactory.getLogger(RouteStepsLayer.class);
    /**
     * Receives the item's index in the layer list, which counts the flags, together with the
     * tapped step marker.
     */
    public interface OnItemGestureListener<T> {
        boolean onPoiSingleTapUp(int index, RoutesStepMarker item);
        boolean onPoiLongPress(int index, RoutesStepMarker item);
    }
    private final Paint textPainter;
    private final Paint textFillPainter;
    /**
     * These are ARGB colours: text is drawn in opaque black over a partly transparent white fill.
     */
    private static final int FG_COLOR = 0xFF000000;
    private static final int BG_COLOR = 0xB4FFFFFF;
    /**
     * Holds the id of the route whose markers were built last; it is reset to null when
     * refreshItems gets null.
     */
    private Long lastRouteID = null;
    /**
     * Holds the route most recently asked for. A step load that finishes for any other route is
     * discarded.
     */
    private Route pendingRoute = null;

    /**
     * Holds the items in draw order. When built from a route it holds the start flag, then the
     * stop flag, then one marker per step.
     */
    private final List<MarkerItem> mItemList;
    private OnItemGestureListener<RoutesStepMarker> mOnItemGestureListener;
    private final InfoWindow mPoiBubble;
    private final MapView mapView;
    private final Point mTmpPoint = new Point();

    /**
     * For a step marker the listener gets the first chance. If it returns false the marker's
     * bubble is shown, and the tap still counts as handled.
     */
    private final ActiveItem mActiveItemSingleTap = new ActiveItem() {
        @Override
        public boolean run(int index) {

            if (mOnItemGestureListener == null)
                return false;

            MarkerItem markerItem = mItemList.get(index);

            if(markerItem instanceof RoutesStepMarker){
                if(onSingleTapUpHelper(index, markerItem) == true){
                    return true;
                }

                ((RoutesStepMarker) markerItem).showBubble(mPoiBubble, mapView);
                return true;
            }

            return onSingleTapUpHelper(index, markerItem);
        }
    };

    /**
     * Long presses only reach the listener, and the helper returns false for anything that is not
     * a step marker.
     */
    private final ActiveItem mActiveItemLongPress = new ActiveItem() {
        @Override
        public boolean run(int index) {
            if (mOnItemGestureListener == null)
                return false;
            return onLongPressHelper(index, mItemList.get(index));
        }
    };
    private final MarkerSymbol startFlag;
    private final MarkerSymbol stopFlag;

    /**
     * The start flag also serves as the default marker symbol handed to MarkerLayer.
     */
    public RouteStepsLayer(MapView map, MarkerSymbol startFlag, MarkerSymbol stopFlag, OnItemGestureListener<RoutesStepMarker> listener) {
        super(map.map(), startFlag);
        defBulletSize = map.getContext().getResources().getInteger(R.integer.milestone_bullet);
        int fntSize = map.getContext().getResources().getInteger(R.integer.milestone_text);
        mapView = map;
        this.startFlag = startFlag;
        this.stopFlag = stopFlag;
        mItemList = new ArrayList<MarkerItem>();
        mOnItemGestureListener = listener;

        textPainter = CanvasAdapter.newPaint();
        textPainter.setStyle(Paint.Style.FILL);
        textPainter.setTypeface(Paint.FontFamily.BLACK, Paint.FontStyle.BOLD);
        textPainter.setColor(FG_COLOR);
        textPainter.setTextSize(fntSize);

        textFillPainter = CanvasAdapter.newPaint();
        textFillPainter.setStyle(Paint.Style.FILL);
        textFillPainter.setColor(BG_COLOR);


        mPoiBubble = new AdventurePoiInfoView(map);
    }

    public Long getLastRoute(){return lastRouteID;}

    /**
     * Replaces every current item with one start flag. A following addEndMarker replaces it again,
     * so only one flag is ever shown this way.
     */
    public void addStartMarker(TrackPoint point)
    {
        mItemList.clear();
        MarkerItem start_flag = new MarkerItem("", "", new GeoPoint(point.getLatitude(), point.getLongitude()));
        start_flag.setMarker(startFlag);
        mItemList.add(start_flag);

        setEnabled(true);
    }

    public void addEndMarker(TrackPoint point)
    {
        mItemList.clear();
        MarkerItem start_flag = new MarkerItem("", "", new GeoPoint(point.getLatitude(), point.getLongitude()));
        start_flag.setMarker(stopFlag);
        mItemList.add(start_flag);

        setEnabled(true);
    }

    /**
     * Empties the list and disables the layer; setEnabled repopulates so the old markers
     * disappear.
     */
    public void clearStartEnd()
    {
        mItemList.clear();
        setEnabled(false);
    }
    /**
     * Repopulating and rendering on every call makes list edits made just before it visible,
     * whether enabling or disabling.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        super.populate();

        mMap.render();
    }

    /**
     * A null route clears the markers at once. Any other route loads in the background, and a
     * later call with a different route makes that earlier result be ignored.
     */
    public void refreshItems(Route r)
    {
        pendingRoute = r;
        if(r==null){
            lastRouteID = null;
            mItemList.clear();
            refreshEnded();
        }else {
            StepsLoader loader = new StepsLoader(this, r);
            loader.post();
        }
    }

    private void refreshItemsInner(Route r)
    {
        // This identity check against pendingRoute drops the results of superseded loads.
        if(r != pendingRoute)
            return;
        mItemList.clear();
        lastRouteID = r.getId();

        TrackPoints line_points = r.getPoints();

        // Flags need at least one point; with exactly one point both flags sit on it.
        if(line_points.size()>0) {
            TrackPoint p = line_points.get(0);
            MarkerItem start_flag = new MarkerItem("", "", new GeoPoint(p.getLatitude(), p.getLongitude()));
            start_flag.setMarker(startFlag);
            mItemList.add(start_flag);

            p = line_points.get(line_points.size() - 1);
            MarkerItem stop_flag = new MarkerItem("", "", new GeoPoint(p.getLatitude(), p.getLongitude()));
            stop_flag.setMarker(stopFlag);
            mItemList.add(stop_flag);
        }

        Resources r_res = AppBase.context().getResources();

        for (Route.Step step : r.getSteps())
        {
            step.updateImage(mapView.getContext());

            // The step's first way point indexes the route points and places the marker. It must
            // lie inside the point list or get throws.
            TrackPoint start = line_points.get(step.getWay_points()[0]);
            TrackPoint stop = line_points.get(step.getWay_points()[1]);

            RoutesStepMarker step_marker = new RoutesStepMarker(step, start);

            // Every step marker uses the same circular pointer drawable centred on its point,
            // rebuilt as a new bitmap for each step.
            step_marker.setMarker(new MarkerSymbol(AndroidGraphics.drawableToBitmap(r_res.getDrawable(R.drawable.ic_pointer_circle)), MarkerSymbol.HotspotPlace.CENTER));

            mItemList.add(step_marker);
        }

        refreshEnded();
    }

    private void refreshEnded()
    {
        super.populate();
        mMap.render();

    }

    /**
     * index counts steps only, so with a list of size 5 the valid indexes are 0 to 2 and anything
     * else is ignored.
     */
    public void selectStep(int index, boolean showContent)
    {
        // the step markers follow the start and stop flags
        if(mItemList != null && mItemList.size()>index+2) {
            ((RoutesStepMarker)mItemList.get(index+2)).showBubble(mPoiBubble, mapView, showContent);
        }
    }

    public void setOnItemGestureListener(OnItemGestureListener<RoutesStepMarker> onItemGestureListener) {
        this.mOnItemGestureListener = onItemGestureListener;
    }
    /**
     * Items that are not step markers are never passed to the listener.
     */
    protected boolean onSingleTapUpHelper(int index, MarkerItem item) {
        if(item instanceof RoutesStepMarker) {
            return mOnItemGestureListener.onPoiSingleTapUp(index, (RoutesStepMarker) item);
        }

        return  false;
    }

    protected boolean onLongPressHelper(int index, MarkerItem item) {
        if(item instanceof RoutesStepMarker) {
            return mOnItemGestureListener.onPoiLongPress(index, (RoutesStepMarker) item);
        }
        return  false;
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
     * Only step markers inside the map's bounding box are considered. A marker whose symbol
     * contains the tap wins, and among several such markers the one lowest on screen, with the
     * largest y, is picked. Until any direct hit is found, the closest marker within the distance
     * limit is kept as a fallback.
     */
    protected boolean activateSelectedItems(MotionEvent e, ActiveItem task) {
        if (PathEditor.isInEdit())
            return false;

        if (!isEnabled())
            return false;

        int numItems = mItemList.size();
        if (numItems == 0)
            return false;

        // point in layer coordinates
        int x = (int) e.getX() - mMap.getWidth() / 2;
        int y = (int) e.getY() - mMap.getHeight() / 2;

        int selected = -1;
        int nearest = -1;
        // This limit is in squared pixels, so the fallback reaches 50 pixels. A tap 30 pixels
        // right of and 40 below a marker gives 900 + 1600 = 2500, which is not greater than the
        // limit, so that marker qualifies.
        double minDist = 2500;

        Point tmp = mTmpPoint;

        double maxY = -Double.MAX_VALUE;

        BoundingBox bbox = mMap.getBoundingBox(128);

        for (int i = 0; i < numItems; i++) {
            MarkerItem item = mItemList.get(i);

            if(!(item instanceof RoutesStepMarker))
                continue;

            // quick check for possible inclusion
            if (!bbox.contains(item.geoPoint))
                continue;

            mMap.viewport().toScreenPoint(item.getPoint(), tmp);

            float dx = (float) (tmp.x - x);
            float dy = (float) (tmp.y - y);

            MarkerSymbol it = item.getMarker();

            if (it.isInside(dx, dy) && tmp.y > maxY) {
                maxY = tmp.y;
                selected = i;
            }

            // Once a direct hit exists the nearest-marker search stops, so the fallback only
            // reflects markers seen before the first hit.
            if (selected < 0) {
                double d = dx * dx + dy * dy;
                if (d > minDist)
                    continue;
                minDist = d;
                nearest = i;
            }
        }

        if (selected < 0)
            selected = nearest;

        if (selected >= 0) {
            // The renderer is refreshed only when the task reports that it handled the item.
            if (task.run(selected)) {
                // there was an active item
                mMarkerRenderer.update();
                mMap.render();
                return true;
            }
        }

        return false;
    }

    private final int defBulletSize;

    private MarkerSymbol createAdvancedSymbol(MarkerItem item, Bitmap symbol) {
        Bitmap bitmap;
        boolean withText = item.title != null && item.title.length() > 0;
        boolean withRating = item.description != null && item.description.length() > 0;
        if (!withText && !withRating)
            return null;

        int padding = 6;
        int padd = 12;
        int defBullet = defBulletSize + padd;

        String txtVal = withText ? item.title : item.description;
        int measuredWidth = (int) textPainter.getTextWidth(txtVal);
        int measuredHeight = (int)textPainter.getTextHeight(txtVal);

        int txtBgWidth = measuredWidth + padding;
        int txtBgHeight = measuredHeight + 6;


        String ratingBGval = "";
        int ratingBGw = 0;
        int ratingBGh = 0;

        if(withRating){
            ratingBGval = item.description;
            int measuredRatingWidth = (int)textPainter.getTextWidth(ratingBGval);
            int measuredRatingHeight = (int)textPainter.getTextHeight(ratingBGval);

            ratingBGw = measuredRatingWidth + padding;
            ratingBGh = measuredRatingHeight + padding;
        }

        int w = Math.max(txtBgWidth, ratingBGw);
        w = Math.max(w, symbol.getWidth());
        int h = txtBgHeight + symbol.getWidth() + defBullet ;
        bitmap = CanvasAdapter.newBitmap(w, h, 0);
        Canvas canvas = CanvasAdapter.newCanvas();
        canvas.setBitmap(bitmap);

        // add tile and title
        int childCount = 9;
        Bitmap txtBG = CanvasAdapter.newBitmap(measuredWidth + childCount, measuredHeight + childCount, 0);
        Canvas title_bg = CanvasAdapter.newCanvas();
        title_bg.setBitmap(txtBG);

        if(withText) {
            title_bg.drawCircle(0, 0, 2*w, textFillPainter);
            title_bg.drawText(item.title, 3, measuredHeight + 3, textPainter);
        }
        if(withRating) {
            Bitmap ratingBG = CanvasAdapter.newBitmap(ratingBGw + 3, ratingBGh + 3, 0);
            Canvas ratingBG_bg = CanvasAdapter.newCanvas();
            ratingBG_bg.setBitmap(ratingBG);

            ratingBG_bg.drawCircle(0, 0, 2*w, textFillPainter);
            ratingBG_bg.drawText(ratingBGval, 3, measuredHeight + 3, textPainter);
            canvas.drawBitmap(ratingBG, w * 0.5f - ratingBGw * 0.5f,  h - (ratingBGh + 3));
        }

        canvas.drawBitmap(txtBG, w * 0.5f - txtBgWidth * 0.5f, 0);
        canvas.drawBitmap(symbol, w * 0.5f - symbol.getWidth() * 0.5f, h * 0.5f - symbol.getWidth() * 0.5f);

        return new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER, true);
    }

    public void refresh() {
        super.populate();
    }

    /**
     * Step markers are matched by the first way point. When one matches, the old marker is removed
     * and the passed marker is added at the end of the list.
     */
    public synchronized void replaceItem(RoutesStepMarker marker)
    {
        MarkerItem old = null;

        for(MarkerItem it:mItemList)
        {
                if(it instanceof RoutesStepMarker && ((RoutesStepMarker)it).getStep().getWay_points()[0]==marker.getStep().getWay_points()[0])
                    old = it;
        }
        if(old != null) {
            removeItem(old);
        }

        addItem(marker);
    }

    public void setZoomLevel(int i){}

    @Override
    public MarkerItem createItem(int i) {
        return mItemList.get(i);
    }

    @Override
    public int size() {
        return Math.min(mItemList.size(), Integer.MAX_VALUE);
    }

    public boolean addItem(MarkerItem item) {
        boolean result = mItemList.add(item);
        populate();
        return result;
    }

    /**
     * Unlike the other add and remove methods this does not call populate, so the item shows only
     * after the next populate, for instance through refresh.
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

    /**
     * With false the list is emptied without populate, so the drawn markers stay until populate
     * runs.
     */
    public void removeAllItems(boolean fromUiThread) {
        mItemList.clear();
        if (fromUiThread) {
            populate();
        }
    }

    public boolean removeItem(MarkerItem markerItem) {
        boolean result = mItemList.remove(markerItem);
        populate();
        return result;
    }

    public MarkerItem removeItem(int location) {
        MarkerItem result = mItemList.remove(location);
        populate();
        return result;
    }

    /**
     * Uids are compared by reference, not with equals.
     */
    public MarkerItem getByUid(Object uid) {
        for (MarkerItem itm : mItemList) {
            if (itm.getUid() == uid)
                return itm;
        }
        return null;
    }

    /**
     * Loads a route's steps on a worker thread and posts the route back with what set to -1, the
     * only message the handler acts on.
     */
    private static class StepsLoader implements Runnable {
        private static RouteStepsLayer layer;
        private ExecutorService executor;
        private final Route route;
        /**
         * Built without an explicit Looper, so refreshItemsInner runs on the thread that first
         * loaded this class.
         */
        private static final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                if (what == -1) {
                    layer.refreshItemsInner((Route) msg.obj);
                }
            }
        };

        StepsLoader(RouteStepsLayer viewLayer, Route r) {
            layer = viewLayer;
            route = r;
        }

        private void post(){
            executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        @Override
        public void run() {
            try {
                // If loading throws, no message is sent: the markers stay as they were and
                // pendingRoute still refers to this route.
                route.loadSteps();
                Message msg = handler.obtainMessage(-1, route);
                handler.sendMessage(msg);
            }catch (Exception e)
            {

            }
            // Each loader owns a one-thread pool that is shut down after its single task.
            executor.shutdown();
            executor = null;
        }
    }
}
