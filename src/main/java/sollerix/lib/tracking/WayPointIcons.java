/*
 * Builds a list of way-point icons for one category and the map marker symbols drawn from them.
 * Category 0 reads parallel resource arrays of ids, drawables, labels and hotspot codes, and the
 * first entry can be dropped. Any other category keeps only the ids from a named resource array
 * that have asset files, and orders them by id. The constructor also creates a default marker from
 * the first icon and a centred plus-sign pointer marker. Lookups by id search the list in order
 * and fall back to the first icon, index 0 or the default marker when nothing matches.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.map.MapIndex;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.marker.MarkerSymbol.HotspotPlace;

public class WayPointIcons extends ArrayList<WayPointIcon>
{
	/**
	 * Returned by createMapSymbol(int) when no icon matches or its symbol cannot be built; stays
	 * null if the list is empty or the first symbol fails to load.
	 */
	private MarkerSymbol defaultMarker;
	private MarkerSymbol pointerMarker;
	private Context context;
	private Resources resources;
	private String packageName;
	private int categoryId;

	/**
	 * The no-argument constructor sets no resources or markers, so both marker getters return
	 * null, and getById or getBySymbol throw IndexOutOfBoundsException on the empty list.
	 */
	public static WayPointIcons empty()
	{
		return new WayPointIcons();
	}

	WayPointIcons()
	{
		// dummy
	}

	public WayPointIcons(Context context, int categoryId, String assetFilesPath, boolean all)
	{
		this.context = context;
		this.categoryId = categoryId;
		
        this.resources = context.getResources();
        this.packageName = context.getPackageName();

		if (categoryId == 0)
		{
			// Read in step by index below, so the drawable, string and hotspot arrays must each
			// have at least as many entries as ids.
			int[] ids = resources.getIntArray(R.array.way_point_ids);
			int[] drawables = getArray(R.array.way_point_drawables);
			String[] strings = resources.getStringArray(R.array.way_point_strings);
			int[] hcodes = resources.getIntArray(R.array.way_point_hotspots);
			
			// All four arrays are cropped together so index i still refers to the same icon in
			// each.
			if (!all && categoryId == 0)
			{
				// skip the first item
				ids = cropFirst(ids);
				drawables = cropFirst(drawables);
				strings =cropFirst(strings);
				hcodes = cropFirst(hcodes);
			}
			
			for (int i = 0; i < ids.length; i++)
			{
				super.add(new WayPointIcon(ids[i], drawables[i], strings[i], "", getHotSpot(hcodes[i])));
			}

			// Built from index 0 after cropping, so with all set to false the default marker comes
			// from the second resource entry.
			defaultMarker = createMapSymbol(drawables[0], getHotSpot(hcodes[0]));
		}
		else
		{
			createTopoNavigatorIcons(assetFilesPath);
			if (super.size() > 0)
			{
				// Only runs when at least one asset icon was found; otherwise defaultMarker stays
				// null.
				defaultMarker = createMapSymbol(super.get(0).getSvgPointerPath(), super.get(0).getHotspotPlace());
			}
		}

		pointerMarker = createMapSymbol(R.drawable.ic_plus, MarkerSymbol.HotspotPlace.CENTER);
	}

	public static final class MapItems extends ArrayList<MapItem>
	{
	}
	
	/**
	 * Negates the comparison of the stored ids, which are themselves negated, so items end up in
	 * ascending order of the original id; for ids 5 and 12 the stored -5 and -12 compare as 1,
	 * negated to -1, and 5 comes first.
	 */
	private static class MapItemComparer implements Comparator<MapItem>
    {
        @Override
        public int compare(MapItem item1, MapItem item2)
        {
        	return -Integer.compare(item1.id(), item2.id());
        }
    }
	
	public static class MapItem
	{
		private final int id;
		private final String path;
		private String text = "";
		private String pointerPath;
		private String listPath;
		
		/**
		 * The id is stored negated while path uses the original value, so root "icons/" with id 12
		 * gives id -12 and path "icons/12".
		 */
		MapItem(String root, int id)
		{
			this.id = -id;
			this.path = root + id;
		}
		
		int id()
		{
			return this.id;
		}
		
		String path()
		{
			return this.path;
		}
		
		String pointerPath()
		{
			return this.pointerPath;
		}
		
		void setPointerPath(String path)
		{
			this.pointerPath = path;
		}
		
		String listPath()
		{
			return this.listPath;
		}
		
		void setListPath(String path)
		{
			this.listPath = path;
		}
		
		public String text()
		{
			return this.text;
		}
		
		public void setText(String text)
		{
			this.text = text;
		}
		
		@Override
		public String toString()
		{
			return id + ": " + path;
		}
	}


	private void createTopoNavigatorIcons(String assetFilesPath)
	{
		WayPointIconShare.Assets assets = WayPointCategories.assets();
		
		MapItems search = new MapItems();
		
		String category = "way_point_categories_" + categoryId;
		// Finds the array by its name at runtime; an unknown category gives 0, and getIntArray(0)
		// then throws Resources.NotFoundException.
		int resourceId = resources.getIdentifier(category, "array", context.getPackageName());

		int[] array = resources.getIntArray(resourceId);
		for (int id : array)
		{
			// Ids with no asset are skipped, so the list can be shorter than the resource array or
			// empty.
			if (assets.contains(id))
			{
				MapItem item = new MapItem(assets.root(), id);
				
				String text = MapIndex.getPoiDescription(id, resources, packageName);
				if (text == null)
					text = "";
				item.setText(text);
				
				item.setPointerPath(assets.getPointer(id));
				item.setListPath(assets.getList(id));
				search.add(item);
			}
		}
		
		Collections.sort(search, new MapItemComparer());
		
		for (MapItem item : search)
		{
			super.add(new WayPointIcon(assetFilesPath, item));
		}
	}

	public int getCategoryId()
	{
		return categoryId;
	}
	
	/**
	 * Copies every element after the first; an empty input throws NegativeArraySizeException
	 * because the new length is -1.
	 */
	private int[] cropFirst(int[] array)
	{
		// make int array one element smaller than the original
		int[] newArray = new int[array.length - 1];
		for (int i = 0; i < newArray.length; i++)
		{
			newArray[i] = array[i + 1]; 
		}
		return newArray;
	}
	
	private String[] cropFirst(String[] array)
	{
		// make string array one element smaller than the original
		String[] newArray = new String[array.length - 1];
		for (int i = 0; i < newArray.length; i++)
		{
			newArray[i] = array[i + 1]; 
		}
		return newArray;
	}

	/**
	 * Compares the long argument with each icon's id; when none matches the first icon is
	 * returned.
	 */
	public WayPointIcon getById(long id)
	{
		for (WayPointIcon s : this)
			if (s.getId() == id)
				return s;
		// if we get here, no match was found
		return super.get(0);
	}

	public WayPointIcon getBySymbol(int symbol)
	{
		for (WayPointIcon s : this)
			if (s.getId() == symbol)
				return s;
		// if we get here, no match was found
		return super.get(0);
	}

	/**
	 * Returns the list position of the icon with this id, or 0 when absent, which selects the
	 * first icon.
	 */
	public int getSelectedIndex(int id)
	{
		for (int i = 0; i < super.size(); i++)
			if (super.get(i).getId() == id)
				return i;
		// if we get here, no match was found
		return 0;
	}
	
	public MarkerSymbol getPointerMapSymbol()
	{
		return pointerMarker;
	}

	public MarkerSymbol getDefaultMapSymbol()
	{
		return defaultMarker;
	}

	/**
	 * Builds a new symbol on each call from the matching icon's pointer path; if no icon matches
	 * or creation fails and returns null, defaultMarker is returned.
	 */
	public MarkerSymbol createMapSymbol(int id)
	{
		MarkerSymbol markerSymbol = null;

		for (int i = 0; i < this.size(); i++)
		{
			if (id == super.get(i).getId())
			{
				markerSymbol = createMapSymbol(super.get(i).getSvgPointerPath(), super.get(i).getHotspotPlace());
				break;
			}
		}

		return markerSymbol == null ? defaultMarker : markerSymbol;
	}

	/**
	 * Any exception while converting the drawable is swallowed and null is returned, so callers
	 * must handle a null symbol.
	 */
	private MarkerSymbol createMapSymbol(int drawable, MarkerSymbol.HotspotPlace place)
	{
		MarkerSymbol symbol = null;

		try
		{
            Bitmap bitmap = AndroidGraphics.drawableToBitmap(resources, drawable);
			symbol = new MarkerSymbol(bitmap, place, true);
		}
        catch (Exception ex)
		{
			//ignore
		}

		return symbol;
	}
	
	private MarkerSymbol createMapSymbol(String path, MarkerSymbol.HotspotPlace place)
	{
		MarkerSymbol symbol = null;

		try
		{
			AndroidBitmap bitmap = SvgBitmap.createMapBitmap(path);
			symbol = new MarkerSymbol(bitmap, place, true);
		}
        catch (Exception ex)
		{
			//ignore
		}

		return symbol;
	}

	public HotspotPlace getHotSpotById(int id)
	{
		HotspotPlace place = HotspotPlace.CENTER;

		for (int i = 0; i < this.size(); i++)
		{
			if (super.get(i).getId() == id)
			{
				place = super.get(i).getHotspotPlace();
				break;
			}
		}
		return place;
	}
	
	/**
	 * Maps hotspot codes 0 to 8 to positions, clockwise from the upper left after 0 for the
	 * centre; code 3 gives UPPER_RIGHT_CORNER, and any other value, such as 9 or -1, gives
	 * BOTTOM_CENTER.
	 */
	public static HotspotPlace getHotSpot(int id)
	{
		switch (id)
		{
		case 0: return HotspotPlace.CENTER;
		case 1: return HotspotPlace.UPPER_LEFT_CORNER;
		case 2: return HotspotPlace.TOP_CENTER;
		case 3: return HotspotPlace.UPPER_RIGHT_CORNER;
		case 4: return HotspotPlace.RIGHT_CENTER;
		case 5: return HotspotPlace.LOWER_RIGHT_CORNER;
		case 6: return HotspotPlace.BOTTOM_CENTER;
		case 7: return HotspotPlace.LOWER_LEFT_CORNER;
		case 8: return HotspotPlace.LEFT_CENTER;
		}
		
		return HotspotPlace.BOTTOM_CENTER;
	}

    private int[] getArray(int resourceId)
	{
		// Resolves each entry to its resource id, using 0 for entries that are not resource
		// references; the TypedArray is recycled once all ids are copied out.
		TypedArray arr = resources.obtainTypedArray(resourceId);
		int length = arr.length();
		int[] intArray = new int[length];

		for (int i = 0; i < length; i++)
		{
			intArray[i] = arr.getResourceId(i, 0);
		}

		arr.recycle();

		return intArray;
	}

	/**
	 * Returns the icon's image id, or 0 when no icon has this id.
	 */
	public int getImageId(int id)
	{
		for (int i = 0; i < this.size(); i++)
		{
			if (id == super.get(i).getId())
			{
				return super.get(i).getIcoId();
			}
		}
		return 0;
	}
}
