/*
 * Builds a flat list for a category-grouped POI list, adding a separator item with the category
 * text and color whenever the category changes from that of the previous poi.
 */
package sollerix.lib.maps.data.adventures;

import android.content.Context;

import java.util.ArrayList;

public class PoiListItems extends ArrayList<PoiListItem> {
	
	private static final long serialVersionUID = 1934052094791687615L;

	/**
	 * Item indices step by two: for two pois of one category, the separator gets 1 and the pois
	 * get 2 and 4. A new category after index 5 gives a separator at 8 and its first poi at 9.
	 */
	public PoiListItems(Context context, Pois pois) {
		Poi.PoiCategory currentCategory = null;
		int index = 0;
		for (Poi poi: pois) {
			int itemIndex = index + 1;
			PoiListItem poiListItem = new PoiListItem(index);
			
			if (poi.getCategory() != currentCategory)
			{
				currentCategory = poi.getCategory();
				index += 2;
				
				poiListItem = new PoiListItem(itemIndex);
				poiListItem.setSeparator(true);
				poiListItem.setText( (String) context.getText(poi.getCategory().getTextId()));
				poiListItem.setColor(poi.getCategory().getColor());
				this.add(poiListItem);
				itemIndex = index;
			}
			
			index = itemIndex + 1;
			poiListItem = new PoiListItem(itemIndex);
			poiListItem.setSeparator(false);
			poiListItem.setPoi(poi);
			this.add(poiListItem);
		}
	}	
}
