/*
 * Flattens the maps from MapSource into one list of rows. It keeps only maps whose filterRegion
 * passes and only map items that match the app's regions. When asked, a separator row with the
 * map's name goes before each kept map, even if none of its items pass. The first kept item of
 * each map is flagged as header.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.map.MapSource;
import sollerix.lib.maps.map.lib.Map;
import sollerix.lib.maps.map.lib.MapItem;

import java.util.ArrayList;

public class MapListItems 
	extends ArrayList<MapListItem> 
	{
	private static final long serialVersionUID = 6686352619404788716L;
	
	private final MapRegion[] regions;

	public MapListItems(boolean addSeparators)
		{
		// Regions are captured once, so later region changes do not affect this list.
		this.regions = AppBase.instance().getMapRegions();
		
		for (Map map : MapSource.instance().getMaps())
			{
			if (!map.filterRegion())
				continue;
			
			// Reset per map, so only that map's first kept item becomes the header.
			boolean header = true;
			
			if (addSeparators)
				{
				MapListItem itemAdd = new MapListItem();
				itemAdd.setText(map.getName());
				itemAdd.setSeparator(true);
				super.add(itemAdd);
				}

			for (MapItem mapItem : map.getMaps())
				{
				if (!filterRegion(mapItem))
					continue;
				
				MapListItem item = new MapListItem();
				item.setText(mapItem.getName());
				item.setType(map.getName());
				item.setHeader(header);
				item.setMapItem(mapItem);
				super.add(item);
				header = false;
				}
			}
		}
	
	public void validateSize()
		{
		for (MapListItem item : this)
			{
			if(item.isSeparator())
				continue;
			
			MapItem mapItem = item.getMapItem();
			
			if (mapItem == null)
				continue;
			
			mapItem.validateSize();
			}
		}
	
	/**
	 * True when any region of the item is Global or equals an app region. The Global test sits
	 * inside the outer loop, so an empty regions array gives false even for a Global item.
	 */
	private boolean filterRegion(MapItem item)
		{
		for (MapRegion region : regions)
			{
			for (MapRegion mapRegion : item.getMapRegions())
				{
				if (mapRegion == MapRegion.Global || mapRegion == region)
					return true;
				}
			}
		return false;
		}
	}
