package sollerix.lib.maps.layers;

import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.providers.InfoWindow;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemInfoView;
import sollerix.lib.signs.work.WorkItemMarker;
import sollerix.lib.signs.work.WorkItems;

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

/**
 * Marker layer showing the work items.
 * 
 */
public class WorkItemsLayer extends MarkerLayer implements GestureListener
{
	/**
	 * Loads the visible work items off the main thread on a single-thread executor, then asks the
	 * layer to refresh through a handler bound to the thread that created it.
	 */
	private static class SitesLoader implements Runnable {

		/**
		 * Static, so each new loader replaces the layer that the shared handler refreshes.
		 */
		private static WorkItemsLayer layer;
		private ExecutorService executor;

		// handler class to retrieve messages
		private static Handler handler = new Handler() {
			@Override
			@SuppressWarnings("unchecked")
			public void handleMessage(Message message) {
				for (WorkItem site : (List<WorkItem>) message.obj) {
					layer.addPoi(site);
				}
				layer.refresh();
			}
		};

		SitesLoader(WorkItemsLayer layer) {
			SitesLoader.layer = layer;
		}

		private 
		void post() {
			executor = Executors.newFixedThreadPool(1);
			executor.execute(this);
		}

		@Override 
		public 
		void run() {
			try {
				final long id = Project.getSelectedId();
				final WorkItems items = new WorkItems();
				final List<WorkItem> visible = new ArrayList<WorkItem>();
				for (WorkItem site : items) {
				    // A selected project id of 0 shows visible items from every project; otherwise
				    // only visible items of the selected project are added.
				    if ((id == 0 || id == site.getProject()) && site.isVisible()) {
		            	// Collected here; the markers are added on the handler's thread.
		            	visible.add(site);
				    }
				}
				Message message = handler.obtainMessage(-1, visible);
				handler.sendMessage(message);
			} catch (Exception e) { }
			// Runs on the executor's own thread, so shutdown only stops new tasks and lets this
			// one finish.
			executor.shutdown();
			executor = null;
		}
	}

	public WorkItemsLayer(MapView mapView, WorkItemsLayer.OnItemGestureListener<WorkItemMarker> gestureReceiver) {
		// The null default symbol means every marker needs its own symbol, which addPoi sets.
		super(mapView.map(), (MarkerSymbol) null);
		this.mapView = mapView;
		this.mItemList = new ArrayList<MarkerItem>();
		mOnItemGestureListener = gestureReceiver;
		mPoiBubble = new WorkItemInfoView(mapView);
		// Loading starts during construction, so markers arrive asynchronously after the
		// constructor returns.
		load();
	}

	public void load() {
		// Clears the list without populating; the rendered markers stay until the loader's refresh
		// calls populate.
		mItemList.clear();
		(new SitesLoader(this)).post();
	}

	private 
	synchronized 
	void addPoi(WorkItem site) 
	{
		// WorkItem.create may yield null, in which case nothing is added.
		if (site == null) {
			return;
		}
		WorkItemMarker marker = new WorkItemMarker(site);
		marker.setMarker(new MarkerSymbol(site.getAndroidBitmap(SvgBitmap.ViewType.RoundMap), MarkerSymbol.HotspotPlace.CENTER));
		marker.setTitle(site.getName());
		// Does not populate; callers populate afterwards, either directly or through refresh.
		this.mItemList.add(marker);
	}

	private 
	synchronized 
	void removePoi(WorkItem site) 
	{
		// The list holds markers, so this removes nothing unless the list contains the given
		// object itself; populate still runs.
		this.mItemList.remove(site);
		super.populate();
	}

	static final Logger log = LoggerFactory.getLogger(WorkItemsLayer.class);

	private MapView mapView;

	private int mDrawnItemsLimit = Integer.MAX_VALUE;
	private List<MarkerItem> mItemList;
	private WorkItemsLayer.OnItemGestureListener<WorkItemMarker> mOnItemGestureListener;

	private InfoWindow mPoiBubble;

	private final Point mTmpPoint = new Point();
	
	/**
	 * @param listener 
	 *            OnItemGesture listener
	 */
	public void setOnItemGestureListener(
			WorkItemsLayer.OnItemGestureListener<WorkItemMarker> listener)
	{
		mOnItemGestureListener = listener;
	}

	/**
	 * Called when an item in MarkerLayer receive a onTap event
	 * 
	 * @param index 
	 *            index of the MarkerItem that has been tapped
	 * @param item 
	 *            The 'tapped' MarkerItem
	 * @return true if event was handled
	 */
	protected 
	boolean onSingleTapUpHelper(int index, MarkerItem item) 
	{
		if (item instanceof WorkItemMarker) {
			// The listener is non-null here only because the active-item tasks check it first.
			return mOnItemGestureListener.onPoiSingleTapUp(index, (WorkItemMarker)item);
		}
		return false;
	}

	/**
	 * Called when an item in MarkerLayer receive a onLongPressed event
	 * 
	 * @param index 
	 *            index of the MarkerItem that has been LongPressed
	 * @param item 
	 *            The 'long pressed' MarkerItem
	 * @return true if event was handled
	 */
	protected boolean onLongPressHelper(int index, MarkerItem item)
	{
		// The cast throws ClassCastException for any item that is not a WorkItemMarker.
		return mOnItemGestureListener.onPoiLongPress(index, (WorkItemMarker)item);
	}

	/**
	 * Handles a tap on an item: notifies the listener or shows the item's bubble.
	 */
	private final ActiveItem mActiveItemSingleTap = new ActiveItem() {
		@Override
		public boolean run(int index) {
			/* notify item tapped */
			if (mOnItemGestureListener == null) {
				return false;
			}
			MarkerItem poi = mItemList.get(index);
			if (poi instanceof WorkItemMarker) {
				if (onSingleTapUpHelper(index, poi)) {
					return true;
				}
				// show the bubble only when there is a description or a title
				if (poi.description != null && poi.description.length() != 0
						|| poi.title != null && poi.title.length() != 0) {
					((WorkItemMarker)poi).showBubble(mPoiBubble, mapView);
				}
				// A tap on a work item marker counts as handled even when no bubble is shown.
				return true;
			}
			
			return onSingleTapUpHelper(index, poi);
		}
	};

	private final ActiveItem mActiveItemLongPress = new ActiveItem() {
		@Override
		public boolean run(int index) {
			/* notify item tapped */
			if (mOnItemGestureListener == null) {
				return false;
			}
			MarkerItem poi = mItemList.get(index);
			return onLongPressHelper(index, poi);
		}
	};

	/**
	 * Delegate the 'raw touch event' to this Layer MarkerRenderer instance.
	 * 
	 * @param gesture 
	 *            One and only one of {@link Gesture}
	 * @param event 
	 *            The raw touch event
	 * @return true if handled
	 */
	@Override
	public boolean onGesture(Gesture gesture, MotionEvent event) 
	{
		if (gesture instanceof Gesture.Tap) {
			return activateSelectedItems(event, mActiveItemSingleTap);
		} else if (gesture instanceof Gesture.LongPress) {
			return activateSelectedItems(event, mActiveItemLongPress);
		}
		return false;
	}

	/**
	 * Finds the item under the touch point (or the nearest one) and runs the task on it.
	 * 
	 * @param e 
	 *            the touch event coming from the system
	 * @param task 
	 *            the ActiveItem object to be executed
	 * @return true if an item was found and the task handled it
	 */
	protected boolean activateSelectedItems(MotionEvent e,	ActiveItem task) 
	{
		final List<MarkerItem> items = mItemList;
		
		// Taps and long presses pass through while a path is being edited.
		if (PathEditor.isInEdit()) {
			return false;
		}
		
		final int size = items.size();
		if (size == 0) {
			return false;
		}
		
		// Touch coordinates are shifted so they are relative to the map centre, in the same frame
		// as toScreenPoint.
		int curX = (int)e.getX() - mMap.getWidth() / 2;
		int curY = (int)e.getY() - mMap.getHeight() / 2;

		// Only markers inside this slightly expanded view box are considered.
		final BoundingBox bbox = mMap.getBoundingBox(128);
		final Viewport mapViewPort = mMap.viewport();

		// Squared distance, 50 px radius, so comparisons need no square root: a marker 30,40 px
		// away has distance 900+1600=2500 and still qualifies.
		final double SEARCH_MARGIN = 50.0 * 50.0;
		double distMin = SEARCH_MARGIN;
		double lastOneY = -Double.MAX_VALUE;
		int lastfound = -1;
		int zClosest = -1;
		
		for (int i = 0; i < size; i++) {
			MarkerItem item = items.get(i);
			if (!(item instanceof WorkItemMarker)) {
				continue;
			}
			if (bbox.contains(item.geoPoint)) {
				mapViewPort.toScreenPoint(item.getPoint(), mTmpPoint);
				float x = (float)(mTmpPoint.x - curX);
				float y = (float)(mTmpPoint.y - curY);
				// Among markers whose symbol contains the touch point, the one lowest on screen,
				// with the greatest y, wins.
				if (item.getMarker().isInside(x, y) && mTmpPoint.y > lastOneY) {
					lastOneY = mTmpPoint.y;
					zClosest = i;
				}
				// Nearest-marker tracking stops once any direct hit is found; it is used only when
				// nothing was hit.
				if (zClosest < 0) {
					// no hit yet: remember the nearest item within the search margin
					double distCurrent = x * x + y * y;
					if (distCurrent > distMin) {
					    continue;
					}
					distMin = distCurrent;
					lastfound = i;
				}
			}
		}
		zClosest = zClosest < 0 ? lastfound : zClosest;
		if (zClosest >= 0) {
			if (task.run(zClosest)) {
				// Redraws only when the task reports the gesture as handled.
				mMarkerRenderer.update();
				mMap.render();
				return true;
			}
		}
		return false;
	}
	
	public synchronized 
	void replaceItem(long id) {
		MarkerItem delete = null;
		for (MarkerItem item : mItemList) {
			// Assumes every list entry is a WorkItemMarker; any other item throws
			// ClassCastException.
			WorkItemMarker marker = (WorkItemMarker) item;
			if (marker.getPoi().getId() == id) {
				// If several markers match, the last one is removed.
				delete = item;
			}
		}
		if (delete != null) {
			// removeItem already populates, and so does the call below, so the layer populates
			// twice.
			removeItem(delete);
		}
		// Re-reads the item by id; a null result leaves the item removed.
		WorkItem site = WorkItem.create(id);
		addPoi(site);
		super.populate();
	}

	public synchronized 
	void removeItem(long id) {
		MarkerItem delete = null;
		for (MarkerItem item : mItemList) {
			WorkItemMarker marker = (WorkItemMarker) item;
			if (marker.getPoi().getId() == id) {
				delete = item;
			}
		}
		if (delete == null) {
			return;
		}
		removeItem(delete);
		super.populate();
	}

	public interface OnItemGestureListener<T> 
	{	
		boolean onPoiSingleTapUp(int index, WorkItemMarker item);
		boolean onPoiLongPress(int index, WorkItemMarker item);
	}

	@Override
	public MarkerItem createItem(int i) {
		return mItemList.get(i);
	}

	@Override
	public int size() {
		// Caps what the base layer draws at mDrawnItemsLimit, which is unlimited by default.
		return Math.min(mItemList.size(), mDrawnItemsLimit);
	}

	/*
	 * Repopulates the layer after a short delay.
	 */
	private 
	void refresh() {
		// Handler is created on the thread running refresh, which is the loader handler's thread,
		// and repopulates 250 ms later.
		new Handler().postDelayed(new Runnable() {
			public 
			void run() {
				populate();
			}
		}, 250);
	}

	public void removeAllItems() {
		removeAllItems(true);
	}

	public void removeAllItems(boolean doPopulate) {
		mItemList.clear();
		if (doPopulate) {
			populate();
		}
	}

	public boolean removeItem(MarkerItem item) {
		boolean out = mItemList.remove(item);
		populate();
		return out;
	}

	public MarkerItem removeItem(int i) {
		MarkerItem out = mItemList.remove(i);
		populate();
		return out;
	}

	 
	/**
	 * Return a MarkerItem by its Object's uid
	 * 
	 * @param uid 
	 *            the uid Object to looking for
	 * 
	 * @return MarkerItem if object found null otherwise
	 */
	public 
	MarkerItem getByUid(Object uid) 
	{
		for (MarkerItem item : mItemList) {
			// Compares by reference, so an equal but distinct uid object does not match.
			if (item.getUid() == uid) {
				return item;
			}
		}
		return null;	
	}

}
