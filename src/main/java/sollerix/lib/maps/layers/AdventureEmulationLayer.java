/*
 * Marker layer that keeps its own item list and hands items to the MarkerLayer base through
 * createItem and size. Most changes to the list call populate so the map redraws, and refresh
 * keeps one moving marker at the latest position.
 */
package sollerix.lib.maps.layers;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

public class AdventureEmulationLayer extends MarkerLayer {

	private final List<MarkerItem> mItemList;
	private final MarkerSymbol mDefaultMarker;
	private final long id;
	public long getId() { return id; }

	public AdventureEmulationLayer(Map map, MarkerSymbol marker, long id) {
		super(map, marker);
		
		mDefaultMarker = marker;
		this.id = id;
		mItemList = new ArrayList<MarkerItem>();
		populate();

	}
	
	/**
	 * The first item of the private Marker type is the moving one. It is created with the default
	 * symbol on the first call and only moved afterwards, so repeated calls never add more than
	 * one such item.
	 */
	public synchronized void refresh(GeoPoint point) {
		
		synchronized (mItemList) {
			Marker moving = null;
			for (MarkerItem mi : mItemList) {
				if (mi instanceof Marker) {
					moving = (Marker) mi;
					break;
				}
			}
			if (moving == null) {
				Marker marker = new Marker("", "", point);
				marker.setMarker(mDefaultMarker);
				
				mItemList.add(marker);
			} else {
				// moves the existing marker instead of replacing it
				moving.setPoint(point);
			}
		}
		super.populate();
	}

	@Override
	public MarkerItem createItem(int index) {
		return mItemList.get(index);
	}

	@Override
	public int size() {
		return mItemList.size();
	}

	public boolean addItem(MarkerItem item) {
		boolean ret = mItemList.add(item);
		populate();
		return ret;
	}

	/**
	 * Unlike the other add methods this one does not call populate, so the item shows only after a
	 * later populate.
	 */
	public void addItem(int location, MarkerItem item) {
		mItemList.add(location, item);
	}

	public boolean addItems(List<MarkerItem> items) {
		boolean ret = mItemList.addAll(items);
		populate();
		return ret;
	}

	/**
	 * Removes all items from the list.<br/>
	 * Calls {@link #populate()}
	 */
	public void removeAllItems() {
		removeAllItems(true);
	}

	/**
	 * Removes all items from the list. <br/>
	 * Needs call {@link #populate()} to update map <br/>
	 * Useful if removed and added new items in one part of code.
	 * @param populate Calls {@link #populate()}
	 */
	public void removeAllItems(boolean populate) {
		mItemList.clear();
		if(populate)
			populate();
	}

	public boolean removeItem(MarkerItem item) {
		boolean ret = mItemList.remove(item);
		populate();
		return ret;
	}

	public MarkerItem removeItem(int location) {
		MarkerItem ret = mItemList.remove(location);
		populate();
		return ret;
	}

	/**
	 * Matches with ==, so only the same uid object is found and an equal but distinct one is not;
	 * returns null when nothing matches.
	 */
	public MarkerItem getByUid(Object uid) {
		for (MarkerItem mi : mItemList) {
			if (mi.getUid() == uid)
				return mi;
		}

		return null;
	}

	private static class Marker extends MarkerItem {

		public Marker(String title, String snippet, GeoPoint point) {
			super(title, snippet, point);
		}
		/**
		 * Changes the position in place, so the item keeps its place and identity in the list.
		 */
		void setPoint(GeoPoint point) {
			this.geoPoint = point;
		}
	}
}
