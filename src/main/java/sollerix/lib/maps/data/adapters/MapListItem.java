/*
 * Plain mutable row model for the map lists. Every field starts null or false and is set through
 * its setter. Nothing ties the flags together, so a row may be marked as both header and separator
 * if a caller sets both. The reader must check the separator flag before using the map item.
 */
package sollerix.lib.maps.data.adapters;

import sollerix.lib.maps.map.lib.MapItem;

/**
 * Row of the map lists: a separator with a provider name, or a map with its provider name as
 * type; header marks the first map of a provider.
 */
public class MapListItem
	{
	private String text;
	private String type;
	private boolean header;
	private boolean separator;
	private MapItem mapItem;

	public String getText()
		{
		return text;
		}

	public void setText(String text)
		{
		this.text = text;
		}

	public String getType()
		{
		return type;
		}

	public void setType(String type)
		{
		this.type = type;
		}

	public boolean isHeader()
		{
		return header;
		}

	public void setHeader(boolean header)
		{
		this.header = header;
		}

	public boolean isSeparator()
		{
		return separator;
		}

	public void setSeparator(boolean separator)
		{
		this.separator = separator;
		}

	public MapItem getMapItem()
		{
		return mapItem;
		}

	public void setMapItem(MapItem mapItem)
		{
		this.mapItem = mapItem;
		}
	}
