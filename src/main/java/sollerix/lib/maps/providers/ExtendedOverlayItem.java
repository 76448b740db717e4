/*
 * Adds bubble contents to VTM's MarkerItem. The title and description setters write the inherited
 * fields, while the sub description and image are stored here. showBubble hands the item and its
 * image to an InfoWindow.
 */
package sollerix.lib.maps.providers;

import android.graphics.drawable.Drawable;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerItem;

/**
 * Map marker that also carries what its bubble shows: title, description, sub description and
 * image. The layers hand it to VTM as a plain MarkerItem.
 */
public class ExtendedOverlayItem extends MarkerItem
{
	private String subDescription;
	/**
	 * Null until setImage is called, and then handed to the bubble as is.
	 */
	private Drawable image;

	public ExtendedOverlayItem(String title, String description, GeoPoint point)
	{
		super(title, description, point);
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getSubDescription()
	{
		return subDescription;
	}

	public void setSubDescription(String subDescription)
	{
		this.subDescription = subDescription;
	}

	public Drawable getImage()
	{
		return image;
	}

	public void setImage(Drawable image)
	{
		this.image = image;
	}

	/**
	 * Opens the bubble on this item; subclasses fill the bubble's own fields first.
	 */
	public void showBubble(InfoWindow bubble, MapView mapView)
	{
		// Opens the bubble with this item and its image. Callers that want more in the bubble must
		// set it before calling this.
		bubble.open(this, image);
	}
}
