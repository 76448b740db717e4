package sollerix.lib.maps.data.adapters;

/**
 * Interface for adapter extended from {@link android.widget.BaseAdapter}
 */
public interface IAdventureAdapter 
	{
	/**
	 * @return length of adventure.
	 */
	long getLength();
	
	/**
	 * @return ascent of adventure.
	 */
	int getAscent();
	
	/**
	 * @return descent of adventure
	 */
	int getDescent();
	
	/**
	 * Checks if all points are visible
	 * @return True if all points are visible.
	 */
	boolean isAllShown();
	
	/**
	 * Checks if all points are hidden
	 * @return True if all points are hidden.
	 */
	boolean isAllHidden();
	}
