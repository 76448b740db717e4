package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.editor.PathEditor;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.BoundingBox;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marker layer for related adventures. While disabled it reports no items, so nothing is drawn or
 * hit.
 */
public class RelatedAdventuresPointsLayer extends MarkerLayer implements GestureListener {
	
	static final Logger log = LoggerFactory.getLogger(RelatedAdventuresPointsLayer.class);

	public interface OnItemGestureListener<T> {
		/**
		 * @param index
		 *            index of item
		 * @param item
		 *            the activated item
		 * @return true if event is consumed.
		 */
		boolean onItemSingleTapUp(int index, T item);

		/**
		 * @param index
		 *            index of item that was released (long pressed)
		 * @param item
		 *            the released (long pressed) item
		 * @return true if event is consumed.
		 */
		boolean onItemLongPress(int index, T item);
	}

	private final Point mTmpPoint = new Point();

	private final ActiveItem mActiveItemSingleTap = new ActiveItem() {
		/**
		 * Method to override for executing own action when item is tapped.
		 * 
		 * @return false for continuing the hit-detection, true for stopping.
		 */
		@Override
		public boolean run(int index) {
			OnItemGestureListener<AdventureMarker> listener = mOnItemGestureListener;
			if (listener == null)
				return false;

			MarkerItem item = mItemList.get(index);
			return onSingleTapUpHelper(index, item);
		}
	};

	private final ActiveItem mActiveItemLongPress = new ActiveItem() {
		/**
		 * Method to override for executing own action when item is tapped.
		 * 
		 * @return false for continuing the hit-detection, true for stopping.
		 */
		@Override
		public boolean run(int index) {
			OnItemGestureListener<AdventureMarker> listener = mOnItemGestureListener;
			if (listener == null)
				return false;

			MarkerItem item = mItemList.get(index);
			return onLongPressHelper(index, item);
		}
	};
	private final List<MarkerItem> mItemList;
	private final MarkerSymbol mDefaultMarker;
	private OnItemGestureListener<AdventureMarker> mOnItemGestureListener;
	
	public RelatedAdventuresPointsLayer(org.oscim.map.Map map, MarkerSymbol defaultMarker, OnItemGestureListener<AdventureMarker> listener) {
		super(map, defaultMarker);
		mDefaultMarker = defaultMarker;
		mOnItemGestureListener = listener;

		mItemList = new ArrayList<>();

		populate();
	}
	
	public void setOnItemGestureListener(OnItemGestureListener<AdventureMarker> listener) {
		mOnItemGestureListener = listener;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// populate() must follow the state change, since size() and createItem() depend on
		// isEnabled(). render() then redraws the map.
		super.setEnabled(enabled);
		super.populate();
		mMap.render();
	}

	public void refresh() {
		super.populate();
	}

	public synchronized void replaceItem(AdventureMarker newItem) {
		MarkerItem oldItem = null;

		for (MarkerItem poi : mItemList){
			if (((AdventureMarker)poi).getAdventure().getId() != newItem.getAdventure().getId()){
				continue;
			}

			oldItem = poi;
		}
		if (oldItem != null) {
			removeItem(oldItem);
		}

		// A hidden adventure's old marker is removed but not replaced.
		if (newItem.getAdventure().isVisible() == false){
			return;
		}

		addItem(newItem);
	}
	
	@Override
	public MarkerItem createItem(int i) {
		// A disabled layer reports size 0, so populate() never asks for items.
		if (!super.isEnabled()){
			return null;
		}
		return mItemList.get(i);
	}

	@Override
	public int size() {
		if (mItemList == null){
			return 0;
		}
		if (!super.isEnabled()){
			return 0;
		}
		// Nothing here lowers mDrawnItemsLimit, so every item is drawn.
		return Math.min(mItemList.size(), mDrawnItemsLimit);
	}
	
	private int mDrawnItemsLimit = Integer.MAX_VALUE;

	/**
	 * An item without a geoPoint is rejected with false and not added.
	 */
	public boolean addItem(MarkerItem item) {
		// Always specify position!
		if (item.geoPoint == null) {
			return false;
		}

		boolean result = mItemList.add(item);
		populate();
		return result;
	}

	public void clear() {
		mItemList.clear();
		populate();
	}

	/**
	 * This overload does not call populate(), so the item is not drawn until populate() or
	 * refresh() runs.
	 */
	public void addItem(int index, MarkerItem item) {
		mItemList.add(index, item);
	}

	public boolean addItems(List<MarkerItem> items) {
		boolean result = mItemList.addAll(items);

		populate();
		return result;
	}

	public void removeAllItems() {
		removeAllItems(true);
	}

	public void removeAllItems(boolean requestRedraw) {
		mItemList.clear();
		if (requestRedraw)
			populate();
	}

	public boolean removeItem(MarkerItem item) {
		boolean result = mItemList.remove(item);
		populate();
		return result;
	}

	public MarkerItem removeItem(int index) {
		MarkerItem item = mItemList.remove(index);
		populate();
		return item;
	}

	protected boolean onSingleTapUpHelper(int index, MarkerItem item) {
		return mOnItemGestureListener.onItemSingleTapUp(index, (AdventureMarker) item);
	}

	protected boolean onLongPressHelper(int index, MarkerItem item) {
		return mOnItemGestureListener.onItemLongPress(index, (AdventureMarker) item);
	}

	public static interface ActiveItem {
		/**
		 * Method to override for executing own action when item is tapped.
		 * 
		 * @return false for continuing the hit-detection, true for stopping.
		 */
		boolean run(int index);
	}

	/**
	 * Find and activate the item close to x/y.
	 */
	protected boolean activateSelectedItems(MotionEvent event, ActiveItem task) {
		// do not handle events if edit is active:
		if (PathEditor.isInEdit()) {
			return false;
		}

		if (!super.isEnabled()) {
			return false;
		}

		int size = mItemList.size();
		if (size == 0){
			return false;
		}

		// Shifted by half the map size into the frame of the projected marker points, so dx and dy
		// below are the marker's offset from the touch.
		int xmin = (int) event.getX() - super.mMap.getWidth() / 2;
		int ymin = (int) event.getY() - super.mMap.getHeight() / 2;

		// Widened by 128 so markers just outside the view can still be hit.
		BoundingBox bbox = super.mMap.getBoundingBox(128);

		// test if on an item
		int maxIndex = -1;
		int minNotHitIndex = -1;
		// Squared distance: 2500 is compared with dx*dx + dy*dy, giving a 50 pixel radius.
		double minNotHitDist = 50 * 50;

		double minHitY = -Double.MAX_VALUE;

		for (int i = 0; i < size; i++) {
			MarkerItem item = mItemList.get(i);

			if (!bbox.contains(item.geoPoint)){
				continue;
			}

			mMap.viewport().toScreenPoint(item.getPoint(), mTmpPoint);

			float dx = (float)(mTmpPoint.x - xmin);
			float dy = (float)(mTmpPoint.y - ymin);

			MarkerSymbol it = item.getMarker();

			// Items without their own symbol are hit-tested with the layer's default symbol.
			if (it == null)
				it = mDefaultMarker;

			// Among hits, the largest screen y wins. On equal y the earlier item is kept.
			if (it.isInside(dx, dy) && (mTmpPoint.y > minHitY)) {
				minHitY = mTmpPoint.y;
				maxIndex = i;
			}

			if (maxIndex < 0) {
				// no marker hit yet: remember the nearest item within 50 pixels
				double d = (dx * dx + dy * dy);
				// An item at exactly 50 pixels still counts, and a later item at equal distance
				// replaces an earlier one.
				if (!(d > minNotHitDist)) {
					minNotHitDist = d;
					minNotHitIndex = i;
				}
			}
		}

		if (maxIndex < 0)
			maxIndex = minNotHitIndex;

		// The redraw happens only when the task consumed the gesture.
		if (maxIndex >= 0 && task.run(maxIndex)) {
			mMarkerRenderer.update();
			mMap.render();
			
			return true;
		}

		return false;
	}

	@Override
	public boolean onGesture(org.oscim.event.Gesture gesture, org.oscim.event.MotionEvent event) {
		if (gesture instanceof Gesture.Tap) {
			return activateSelectedItems(event, mActiveItemSingleTap);
		}
		if (gesture instanceof Gesture.LongPress) {
			return activateSelectedItems(event, mActiveItemLongPress);
		}
		return false;
	}
	
	public MarkerItem getByUid(Object uid){
		for (MarkerItem item : mItemList){
			Object itemUid = item.getUid();
			// Identity comparison, so only the very same uid object matches.
			if (itemUid == uid){
				return item;
			}
		}

		return null;
	}

}
