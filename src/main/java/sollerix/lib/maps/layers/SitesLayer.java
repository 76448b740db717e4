/*
 * Shows map sites as tappable markers on a vtm marker layer. It keeps its own list of MarkerItem
 * objects, which populate() turns into drawn markers through size() and createItem(). load()
 * empties the layer and, only in the Sites application type, starts a one-thread background job.
 * That job reads the visible sites, builds a SitePoiMarker for each and hands the list to a
 * Handler, which adds them on the handler's thread. Taps and long presses reach onGesture, which
 * hit-tests the list in screen space and gives the chosen index to an ActiveItem; a single tap
 * goes to the gesture listener or opens the site info bubble.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.providers.InfoWindow;
import sollerix.lib.sites.Site;
import sollerix.lib.sites.SiteIcons;
import sollerix.lib.sites.SiteInfoView;
import sollerix.lib.sites.SitePoiMarker;
import sollerix.lib.sites.Sites;

import android.graphics.Paint;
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

public class SitesLayer extends MarkerLayer implements GestureListener {
    final static Logger log = LoggerFactory.getLogger(SitesLayer.class);
	/**
	 * Info bubble shared by all markers; created once as a SiteInfoView on the map view and passed
	 * to SitePoiMarker.showBubble on a tap.
	 */
	private InfoWindow mPoiBubble;
	/**
	 * Backing list for drawing and hit-testing; positions in it are the indexes the gesture
	 * listener and ActiveItem receive.
	 */
	private List<MarkerItem> mItemList;

	private OnItemGestureListener<SitePoiMarker> mOnItemGestureListener;
    private MapView mapView;
    /**
     * Never changed in this class, so size() reports the full list size.
     */
    private int mDrawnItemsLimit = Integer.MAX_VALUE;
    /**
     * Reused projection target in activateSelectedItems, so hit-testing allocates no Point per
     * marker.
     */
    private final Point mTmpPoint = new Point();

    /**
     * Callback for taps on site markers; index is the position in this layer's item list.
     */
    public interface OnItemGestureListener<T> {
        /**
         * Method fired on POI single tap event.
         *
         * @param index  position of the tapped POI.
         * @param marker tapped POI marker.
         * @return true if tap is handled.
         */
        boolean onPoiSingleTapUp(int index, SitePoiMarker marker);

        /**
         * Method fired on POI long press event.
         *
         * @param index  position of the long pressed tapped POI.
         * @param marker long pressed POI marker.
         * @return true if press is handled.
         */
        boolean onPoiLongPress(int index, SitePoiMarker marker);
    }

    /**
     * Builds the layer with no default symbol, because each marker gets its own symbol in
     * createPoi, and starts loading at once through load().
     */
    public SitesLayer(MapView mapView, OnItemGestureListener<SitePoiMarker> onItemGestureListener) {
        super(mapView.map(), (MarkerSymbol)null);
        this.mapView = mapView;
        mItemList = new ArrayList<MarkerItem>();

        mOnItemGestureListener = onItemGestureListener;
        mPoiBubble = new SiteInfoView(mapView);

        // Runs after the list and bubble exist, because load() clears and repopulates the list.
        load();
    }

    public void load()
    {
        // The list is cleared and populated first, so old markers disappear even when no loading
        // follows.
        mItemList.clear();
        populate();
        // Layers in other application types stay empty.
        if (Shared.getConfig().applicationType() != Shared.AppType.Sites)
            return;

        new SitesLoader(this).post();
    }

    /**
     * Background loader: each post() makes a single-thread executor that runs run() once.
     * sitesLayer is static, so the layer from the most recent construction receives the results,
     * both in run() and in the static handler.
     */
    private static class SitesLoader implements Runnable
    {
        private static SitesLayer sitesLayer;
        private ExecutorService executor;

        SitesLoader(SitesLayer sitesLayer) {
            SitesLoader.sitesLayer = sitesLayer;
        }

        private void post()
        {
            executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        public void run() {
            try {
                // The icon cache is cleared both before loading and after the message is sent.
                SiteIcons.clearAll();
                Sites points = Sites.loadVisible();
                // A null result ends the job without adding anything to the layer.
                if (points == null)
                    return;
                List<MarkerItem> markers = new ArrayList<MarkerItem>();
                for (Site p : points)
                    markers.add(sitesLayer.createPoi(p));
                // Adding the markers and populate() are deferred to the handler instead of being
                // done from this worker thread.
                Message msg = handler.obtainMessage(-1, markers);
                // The marker list travels as msg.obj; handleMessage ignores the what value and
                // casts obj back to List<MarkerItem>.
                handler.sendMessage(msg);
                SiteIcons.clearAll();
            } catch (Exception ex) {
            }
            // Reached after a normal run or a caught exception; shutdown lets the single thread
            // end once this task returns.
            executor.shutdown();
            executor = null;
        }

        /**
         * Created when SitesLoader is first initialized, inside load(); the no-argument Handler
         * binds to that thread's Looper, so addItems and populate run there and not on the worker.
         */
        private static Handler handler = new Handler() {
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
                sitesLayer.addItems((List<MarkerItem>) msg.obj);
            }
        };
    }

	
	/**
	 * Wraps a site in a SitePoiMarker with a centred symbol from the site's bitmap at the app's
	 * configured icon size. Setting the title to the site name also makes the marker eligible for
	 * the info bubble on a single tap.
	 */
	private SitePoiMarker createPoi(Site site)
	{
		SitePoiMarker marker = new SitePoiMarker(site);
        MarkerSymbol symbol = new MarkerSymbol(site.getAndroidBitmap(AppBase.instance().getSitesMapIconSize()), MarkerSymbol.HotspotPlace.CENTER);
        marker.setMarker(symbol);
        marker.setTitle(site.getName());
        return marker;
	}
	
	/**
	 * Synchronized on the layer, like replaceItem; the other list edits here are not synchronized.
	 */
	private synchronized void removePoi(SitePoiMarker marker)
	{
        mItemList.remove(marker);
        populate();
	}

    /**
     * Set OnItemGesture Listener.
     *
     * @param onItemGestureListener listener to be added.
     */
    public void setOnItemGestureListener(OnItemGestureListener<SitePoiMarker> onItemGestureListener) {
        mOnItemGestureListener = onItemGestureListener;
    }

    /**
     * Returns false for items that are not SitePoiMarker, otherwise the listener's answer; the
     * ActiveItem callers check the listener for null first.
     */
    protected boolean onSingleTapUpHelper(int index, MarkerItem item) {
        if (!(item instanceof SitePoiMarker)) {
            return false;
        }
        return mOnItemGestureListener.onPoiSingleTapUp(index, (SitePoiMarker) item);

    }

    /**
     * Passes the item straight to the listener's long-press callback as a SitePoiMarker.
     */
    protected boolean onLongPressHelper(int index, MarkerItem item) {
        return mOnItemGestureListener.onPoiLongPress(index, (SitePoiMarker) item);
    }

    /**
     * Routes taps and long presses to activateSelectedItems with the matching ActiveItem; other
     * gestures are not consumed.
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
        // While the path editor is editing, no marker reacts to taps.
        if (PathEditor.isInEdit())
            return false;

        int index = -1;
        // Squared radius for the fallback search: a marker counts as nearby if its projected point
        // is at most 50 px from the tap.
        double distance = 50 * 50; // distance in pixels
        // Tracks the greatest screen y among direct hits.
        double smallestY = -Double.MAX_VALUE;

        final int size = mItemList.size();
        if (size == 0) {
            return false;
        }

        // Converts the tap to offsets from the map centre, so it can be compared with
        // toScreenPoint results in the same frame.
        int eventX = (int) e.getX() - mMap.getWidth() / 2;
        int eventY = (int) e.getY() - mMap.getHeight() / 2;

        // Markers outside the bounding box from getBoundingBox(128) are skipped before projection.
        BoundingBox bbox = mMap.getBoundingBox(128);
        Viewport mv = mMap.viewport();

        int nearest = -1;

        for (int i = 0; i < size; i++) {
            MarkerItem item = mItemList.get(i);
            // Only SitePoiMarker items can be selected.
            if (!(item instanceof SitePoiMarker) || !bbox.contains(item.geoPoint))
                continue;

            mv.toScreenPoint(item.getPoint(), mTmpPoint);

            // x and y are the offset between the marker's projected point and the tap, which
            // MarkerSymbol.isInside tests against the symbol's area.
            float x = (float) (mTmpPoint.x - eventX);
            float y = (float) (mTmpPoint.y - eventY);

            // When several symbols contain the tap, the one with the greatest screen y wins; with
            // hits at y = 10 and y = 40, index ends on the y = 40 item.
            if (item.getMarker().isInside(x, y)) {
                if (mTmpPoint.y > smallestY) {
                    smallestY = mTmpPoint.y;
                    index = i;
                }
            }
            // The distance fallback runs only while no direct hit has been found, and after the
            // first hit nearest stops changing. Example: a marker 30 px right of and 40 px below
            // the tap gives d = 900 + 1600 = 2500, which is not above the limit, so it becomes
            // nearest and the limit becomes 2500.
            if (index < 0) {
                double d = x * x + y * y;
                if (d > distance) {
                    continue;
                }
                distance = d;
                nearest = i;
            }
        }

        // With no symbol under the tap, the closest marker within 50 px is used; if there is none,
        // index stays -1 and nothing is activated.
        if (index < 0)
            index = nearest;

        // Redraws only when the action reports that it handled the item.
        if (index >= 0 && action.run(index)) {
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }
        return false;
    }

    /**
     * Anti-aliased, dithered fill-and-stroke Paint in colour bg with a 1 px stroke.
     */
    protected Paint createPaint(int bg) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(bg);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        return paint;
    }
    
    /**
     * Rebuilds the drawn markers from the current list; needed after addItem(int, MarkerItem),
     * which does not populate.
     */
    public void refresh()
    {
    	populate();
    }

    /**
     * Single-tap action: with no listener nothing happens. For a site marker the listener decides
     * first; if it declines, the bubble opens when the item has a non-empty title or description.
     * Every site marker returns true, so the tap is consumed even when no bubble opens.
     */
    private final ActiveItem mActiveItemSingleTap = new ActiveItem() {
        @Override
        public boolean run(int index) {
            if (mOnItemGestureListener == null) {
                return false;
            }
            MarkerItem item = mItemList.get(index);
            if (item instanceof SitePoiMarker) {
                if (SitesLayer.this.onSingleTapUpHelper(index, item)) {
                    return true;
                }

                if ((item.description != null && item.description.length() != 0) ||(item.title != null && item.title.length() != 0)) {
                	((SitePoiMarker)item).showBubble(mPoiBubble, mapView);
                }

                return true;
            }
            // Reached only for non-site items, for which onSingleTapUpHelper returns false.
            return SitesLayer.this.onSingleTapUpHelper(index, item);
        }
    };
    /**
     * Long-press action: false without a listener, otherwise the listener's result.
     */
    private final ActiveItem mActiveItemLongPress = new ActiveItem() {
        @Override
        public boolean run(int index) {
            if (mOnItemGestureListener == null) {
                return false;
            }
            MarkerItem item = mItemList.get(index);
            return SitesLayer.this.onLongPressHelper(index, item);
        }
    };

    /**
     * Called by populate() for each index below size(); it returns the stored item and creates
     * nothing.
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
     * Looks for an existing item with the same adventure id, keeping the last match, removes it
     * and then appends the new item. removeItem and addItem each populate, so a replacement
     * populates twice.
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
     * Inserts without populate(); call refresh() afterwards to draw the change.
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
     * With false, only the list is cleared; the drawn markers stay until the next populate().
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
     * Matches by reference identity of the uid, not equals(); returns null when nothing matches.
     */
    public MarkerItem getByUid(Object uid){
    	for(MarkerItem item:mItemList){
    		if(item.getUid()==uid)
    			return item;
    	}
    	return null;
    }
}
