/*
 * A map provider offering a single Wikimapia raster layer. The layer is added only when the
 * configuration's map filter accepts its id.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.lib.Map;
import sollerix.lib.maps.map.lib.MapItems;

import android.content.Context;

public class WikiMapia extends Map
{

	public static final String WIKIMAPIA = "wiki_map";
	
	private String name;
	private String shortName;
	
	public WikiMapia(Context context)
	{
		this.name = context.getString(R.string.map_wikimap_name);
		// The short name is empty, and Map.getMaps sets it as the parent name of each item.
		this.shortName = "";
	}
	
	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public String getShortName()
	{
		return shortName;
	}

	@Override
	protected MapItems initMaps()
	{
		
		MapItems items = new MapItems();
		Context context = AppBase.context();
		
		// Wikimapia
		if (Shared.getConfig().filterMap(WIKIMAPIA))
		{
			// Zoom levels 6 to 21, priority 22; {S}, {X}, {Y} and {Z} are filled in by
			// WikiMapiaMap.getTileUrl.
			items.add(new WikiMapiaMap(context, WIKIMAPIA, "http://i{S}.wikimapia.org/?x={X}&y={Y}&zoom={Z}&type=map&lng=14", R.string.map_wikimap, R.string.map_wikimap_desc, 6, 21, 22));
		}		
		
		return items;
		
	}
	
}
