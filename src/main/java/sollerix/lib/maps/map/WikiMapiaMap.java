/*
 * A raster map item that builds each tile URL from its own template instead of the base URL passed
 * to the parent class. It is marked as downloadable and covers the global region.
 */
package sollerix.lib.maps.map;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.lib.MapItem;

import android.content.Context;

import org.oscim.core.Tile;

public class WikiMapiaMap extends MapItem
{

	private String url;
	
	public WikiMapiaMap(Context context, String mapId, String url, int nameResId, int descriptionResId, int minZoomLevel, int maxZoomLevel, int priority)
	{
		super("http://tile.openstreetmap.org", "", minZoomLevel, maxZoomLevel, priority, 0);
		super.setSupportsDownload(true);
		name = context.getString(nameResId);
		description = context.getString(descriptionResId);
		this.mapId = mapId;
		this.url = url;
	}

	@Override
	public int getIcon()
	{
		return R.drawable.ic_wikimapia;
	}

	@Override
	public String getTileUrl(Tile tile)
	{
		// {S} is (x mod 4) + (y mod 4) * 4, which is 0 to 15 for non-negative tiles. For example,
		// x=5, y=6 gives 1 + 2*4 = 9.
		return url.replace("{Z}", Integer.toString(tile.zoomLevel)).replace("{X}", Integer.toString(tile.tileX)).replace("{Y}", Integer.toString(tile.tileY)).replace("{S}", String.valueOf(((tile.tileX % 4)+(tile.tileY % 4) * 4)));
	}

	@Override
	public MapRegion[] getMapRegions()
	{
		return new MapRegion[] {MapRegion.Global};
	}

	@Override
	public Shared.MapType getMapType()
	{
		return Shared.MapType.Raster;
	}

}
