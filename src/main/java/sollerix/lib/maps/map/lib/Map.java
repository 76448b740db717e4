/*
 * The base for a map provider, which builds its list of map items once on first use. It answers
 * whether any item fits the application's regions.
 */
package sollerix.lib.maps.map.lib;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.MapRegion;

public abstract class Map
{

	private MapItems maps;

	public abstract String getName();
	
	public String getShortName()
	{
		return getName();
	}

	protected abstract MapItems initMaps();
	
	/**
	 * The list is built only once, but every call sets the parent name on each item again.
	 */
	public MapItems getMaps()
	{
		if (maps == null)
		{
			maps = initMaps();
		}
		for (MapItem item : maps)
		{
			item.setParentName(getShortName());
		}
		return maps;
	}
	
	public boolean isValid()
	{
		return true;
	}
	
	/**
	 * Returns true as soon as any item lists Global or one of the application's regions. If the
	 * application's region list is empty, the result is false even for Global.
	 */
	public boolean filterRegion()
	{
		MapRegion[] regions = AppBase.instance().getMapRegions();
		for (MapItem item : getMaps())
		{
			for (MapRegion region : regions)
			{
				for (MapRegion mapRegion : item.getMapRegions())
				{
					if (mapRegion == MapRegion.Global || mapRegion == region)
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
}
