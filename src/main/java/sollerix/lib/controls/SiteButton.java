/*
 * Shows one site entry, either a site type or a region, as an inflated row with an image, a name
 * and a show/hide icon. Each setValue overload stores the entry's id and fills in the name and
 * image, and the Region overload also marks the button as a region. Tapping the show/hide icon
 * does not change any state here. It passes the inverted flag to the registered listener, and the
 * flag and icon change only when setVisible is called.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.sites.Region;
import sollerix.lib.sites.SiteType;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class SiteButton extends FrameLayout
{
	/**
	 * Id of the last SiteType or Region passed to setValue, or 0 until setValue is first called.
	 */
	private long localId;
	private ImageView img;
	private ImageView btn;
	private TextView txt;
	private boolean hasRegion;
	private boolean visible;
	private SiteButtonEventListener listener;

	public SiteButton(Context context)
	{
		super(context);
		init(context);
	}

	public SiteButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public SiteButton(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public SiteButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void init(Context context)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the layout to this view and returns it, so the
		// lookups below search this control's new children.
		View startMenu = inflater.inflate(R.layout.control_site_button, this);
		img = (ImageView)startMenu.findViewById(R.id.imgSite);
		btn = (ImageView)startMenu.findViewById(R.id.imgView);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				invertVisibility();
			}
		});
		txt = (TextView)startMenu.findViewById(R.id.txtName);
	}

	/// <summary>If 'true' this value is a region</summary>
	public boolean isRegion()
	{
		return hasRegion;
	}

	public long getLocalId()
	{
		return localId;
	}

	/// <summary>
	/// Sets the site type properties
	/// </summary>
	public void setValue(SiteType my)
	{
		// hasRegion is left as it is here, so it stays true if a Region was set earlier.
		localId = my.getId();
		if (txt != null)
			txt.setText(my.getName());
		if (img != null)
			img.setImageDrawable(my.getDrawable());
	}

	/// <summary>
	/// Sets the region properties
	/// </summary>
	public void setValue(Region my)
	{
		localId = my.getId();
		hasRegion = true;
		if (txt != null)
			txt.setText(my.getName());
		if (img != null)
			img.setImageDrawable(my.getDrawable());
	}

	public void setVisible(boolean visible)
	{
		// This flag sets both the icon and the value reported on the next click: when it is true
		// the icon is ic_btn_show and a click reports false.
		this.visible = visible;
		btn.setImageResource(this.visible ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
	}

	private void invertVisibility()
	{
		// With no listener a click has no effect, because this method never changes visible
		// itself.
		if (listener == null)
			return;
		listener.onVisibilityChange(this, !visible);
	}

	/// <summary>
	/// Set the event listener
	/// </summary>
	public void setSiteButtonEventListener(SiteButtonEventListener listener)
	{
		this.listener = listener;
	}

	public interface SiteButtonEventListener
	{
		/// <summary>
		/// Event for click on control
		/// </summary>
		void onVisibilityChange(SiteButton item, boolean visible);
	}
}
