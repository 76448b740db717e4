/*
 * Fills a popup bubble from a map item. The title, description and sub-description text views each
 * show their value, or are hidden when the value is null or empty, and the image view is hidden
 * when the item has no image. Views are found by ID in the layout inflated by the base class, and
 * any view the layout lacks is skipped. Tapping anywhere on the bubble closes it, and closing does
 * nothing extra here.
 */
package sollerix.lib.maps.providers;

import sollerix.lib.R;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.oscim.android.MapView;

public class DefaultInfoWindow extends InfoWindow

{
	//------------------------------------------------------------------------------------------------------------------------
	public DefaultInfoWindow(int resId, MapView mapView, boolean supportEdit)
	{
		super(resId, mapView, supportEdit);
		
		// The whole bubble is the tap target, so any tap on it calls the base close().
		this.view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				close();
			}
		});
	}

	//------------------------------------------------------------------------------------------------------------------------
	public void onOpen(ExtendedOverlayItem item)
	{
		// findViewById returns null when the layout lacks this ID, so each field is optional.
		TextView txtTitle = (TextView)(this.view.findViewById(R.id.bubble_title));
		if (txtTitle != null)
		{
			String title = item.getTitle();
			// Hiding with GONE rather than blanking the text lets the bubble shrink around the
			// fields that remain.
			if ((title == null) || (title.length() <= 0))
			{
				txtTitle.setVisibility(View.GONE);
			}
			else
			{
				txtTitle.setText(title);
				txtTitle.setVisibility(View.VISIBLE);
			}
		}
		
		TextView txtDescription = (TextView)(this.view.findViewById(R.id.bubble_description));
		if (txtDescription != null)
		{
			String description = item.getDescription();
			if ((description == null) || (description.length() <= 0))
			{
				txtDescription.setVisibility(View.GONE);
			}
			else
			{
				txtDescription.setText(description);
				txtDescription.setVisibility(View.VISIBLE);
			}
		}
		
		TextView txtSubDescription = (TextView)(this.view.findViewById(R.id.bubble_subdescription));
		if (txtSubDescription != null)
		{
			String subDescription = item.getSubDescription();
			if ((subDescription == null) || (subDescription.length() <= 0))
			{
				txtSubDescription.setVisibility(View.GONE);
			}
			else
			{
				txtSubDescription.setText(subDescription);
				txtSubDescription.setVisibility(View.VISIBLE);
			}
		}
		
		ImageView imageView = (ImageView) this.view.findViewById(R.id.bubble_image);
		// A layout with no image view stops here, after the text fields are already filled.
		if (imageView == null)
			return;
		
		Drawable image = item.getImage();
		
		if (image != null)
		{
			imageView.setImageDrawable(image);
			imageView.setVisibility(View.VISIBLE);
		}
		else
		{
			imageView.setVisibility(View.GONE);
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	public void onClose()
	{
		/* by default, do nothing */
	}
}
