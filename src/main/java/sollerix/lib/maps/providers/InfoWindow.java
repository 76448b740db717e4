/*
 * Shows a popup bubble for a map item on top of the map view. The layout is inflated once and
 * wrapped in a full-size RelativeLayout, which is added to the map view's parent on each open and
 * removed on close. Public open() converts the item's position to screen coordinates and may pan
 * the map first. The private open() then closes all registered bubbles, lets the subclass fill the
 * view through onOpen(), attaches the layout and positions it with margins. A static list shared
 * by all instances holds open bubbles so clearBubbles() can close them together, and a bubble
 * joins it, and counts as open, only 250 ms after it is shown.
 */
package sollerix.lib.maps.providers;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

public abstract class InfoWindow
{
	//------------------------------------------------------------------------------------------------------------------------
	private static final ArrayList<InfoWindow> openedBubbles = new ArrayList<>();

	//------------------------------------------------------------------------------------------------------------------------
	private final MapView mapView;
	/**
	 * Inflated content, filled by subclasses in onOpen(); it stays inside bubbleLayout for the
	 * life of the window.
	 */
	protected View view;
	private final RelativeLayout bubbleLayout;
	
	/**
	 * Same object as bubbleLayout's layout params; position() edits its margins in place.
	 */
	private final RelativeLayout.LayoutParams layoutPos;
	/**
	 * Set true only by the delayed task in the private open() and false by close(); close() acts
	 * only while it is true.
	 */
	private boolean visible;
	private InfoViewEventListener listener;
	/**
	 * When true, open() never pans the map before showing the bubble.
	 */
	private final boolean supportEdit;
	/**
	 * Runs the delayed task that marks the bubble visible on the main thread; the private open()
	 * clears its queue so a reopen cancels an earlier pending task.
	 */
	private final Handler showHandler = new Handler(Looper.getMainLooper(), new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message message)
		{
			return true;
		}
	});
	
	//------------------------------------------------------------------------------------------------------------------------
	public InfoWindow(int layoutResId, MapView mapView, boolean supportEdit)
	{
		this.mapView = mapView;
		this.supportEdit = supportEdit;
		ViewGroup parent = (ViewGroup) mapView.getParent();
		Context context = mapView.getContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated against the parent for layout params but not attached to it; the view goes into
		// bubbleLayout instead.
		view = inflater.inflate(layoutResId, parent, false);
		RelativeLayout.LayoutParams los = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		bubbleLayout = new RelativeLayout(context);
		bubbleLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		bubbleLayout.setLayoutParams(los);
		layoutPos = los;
		
		view.setDrawingCacheEnabled(true);
		bubbleLayout.setDrawingCacheEnabled(true);
		bubbleLayout.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE | ViewGroup.PERSISTENT_SCROLLING_CACHE);
		bubbleLayout.setAlwaysDrawnWithCacheEnabled(true);
		
		// Starts hidden and closed; nothing is attached to the map until the private open() runs.
		bubbleLayout.setWillNotDraw(true);
		bubbleLayout.addView(view);
		visible = false;
		bubbleLayout.setVisibility(View.GONE);
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	public View getView()
	{
		return this.view;
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	public void open(ExtendedOverlayItem item, Drawable markerDrawable)
	{
		open(item, markerDrawable, true);
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	public void open(final ExtendedOverlayItem item, Drawable markerDrawable, boolean enablePan)
	{
		// An item without a point cannot be placed, so no bubble opens.
		final GeoPoint point = item.getPoint();
		if (point == null)
			return;
		
		if (markerDrawable != null)
		{
			int width = markerDrawable.getIntrinsicWidth();
			int height = markerDrawable.getIntrinsicHeight();
			Point hot = getHotspot(MarkerSymbol.HotspotPlace.TOP_CENTER, width, height);
			Point zero = getHotspot(MarkerSymbol.HotspotPlace.CENTER, width, height);
			// For a 20x40 marker, hot is (10,-40) and zero starts at (10,-20), so zero ends as
			// (0,20), the centre measured from the top-centre hotspot.
			zero.offset(-hot.x, -hot.y);
		}
		
		final Map map = mapView.map();
		final org.oscim.core.Point screenPoint = new org.oscim.core.Point();
		map.viewport().toScreenPoint(point, screenPoint);

		// Panning happens only when requested and editing is not supported; offsets under 10 px on
		// both axes count as already at the centre.
		if (enablePan && !supportEdit)
		{
			if ((Math.abs(screenPoint.x) >= 10.0) || (Math.abs(screenPoint.y) >= 10.0))
			{
				/* point is away from the map center, pan to it first */
				MapPosition mapPosition = map.getMapPosition();
				mapPosition.setPosition(item.getPoint());
				map.animator().animateTo(500, mapPosition);
				
				// The 600 ms delay outlasts the 500 ms pan animation, so the point is converted
				// again after the map has moved and the bubble opens at its final place.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run()
					{
						map.viewport().toScreenPoint(point, screenPoint);
						open(item, (int) screenPoint.x, (int) screenPoint.y);
					}
				}, 600);
			}
			else
			{
				open(item, (int) screenPoint.x, (int) screenPoint.y);
			}
		}
		else
		{
			open(item, (int) screenPoint.x, (int) screenPoint.y);
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	private Point getHotspot(MarkerSymbol.HotspotPlace place, int width, int height)
	{
		Point p = new Point();
		// A null place falls back to bottom centre, giving (width/2, 0).
		if (place == null)
			place = MarkerSymbol.HotspotPlace.BOTTOM_CENTER;
		
		// Y grows negative upward from the marker's bottom edge: TOP_CENTER of a 20x40 marker is
		// (10,-40) and CENTER is (10,-20).
		switch (place)
		{
			case BOTTOM_CENTER:
				p.set(width / 2, 0);
				break;
				
			case CENTER:
				p.set(width / 2, -height / 2);
				break;
				
			case TOP_CENTER:
				p.set(width / 2, -height);
				break;
				
			case RIGHT_CENTER:
				p.set(width, -height / 2);
				break;
				
			case LEFT_CENTER:
				p.set(0, -height / 2);
				break;
				
			case UPPER_RIGHT_CORNER:
				p.set(width, -height);
				break;
			
			case LOWER_RIGHT_CORNER:
				p.set(width, 0);
				break;

			case UPPER_LEFT_CORNER:
				p.set(0, -height);
				break;

			case LOWER_LEFT_CORNER:
				p.set(0, 0);
				break;
			
			case NONE:
				p.set(0, 0);
				break;
		}
		
		return p;
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	private void open(final ExtendedOverlayItem item, int x, int y)
	{
		// Closes every registered bubble, this one included if it is open, before the new content
		// is shown.
		InfoWindow.clearBubbles();
		
		final InfoWindow t = this;
		// Content is filled before close(), so a bubble that was visible fires onClose() and its
		// listener after onOpen().
		onOpen(item);
		
		/* close before rebuilding the drawing cache */
		close();
		view.buildDrawingCache();
		bubbleLayout.setVisibility(View.VISIBLE);

		final ViewGroup parent = (ViewGroup) mapView.getParent();
		// Without a parent the layout is left visible but detached, and the bubble is never marked
		// open.
		if (parent == null)
			return;
		
		// Cancels a registration pending from an earlier open so it cannot add this bubble twice.
		this.showHandler.removeCallbacksAndMessages(null);
		// Removing first keeps addView from failing when the layout is still attached, and re-adds
		// it on top of the map.
		parent.removeView(bubbleLayout);
		parent.addView(bubbleLayout);
		// Y is negated before position() stores it in the margins.
		position(x, -y);
		
		this.showHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Until this runs, isOpen() returns false and close() has no effect.
				visible = true;
				openedBubbles.add(t);
			}
		}, 250);
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	private void position(int x, int y)
	{
		// With screen point (30,40), position gets (30,-40); on a map 800 px high the margins
		// become left 30, right -30, top 40, bottom -40+400=360.
		layoutPos.leftMargin = x;
		layoutPos.rightMargin = -x;
		layoutPos.topMargin = -y;
		layoutPos.bottomMargin = y + mapView.getHeight() / 2;
		bubbleLayout.setLayoutParams(layoutPos);

		/* request a re-layout with the new margins */
		bubbleLayout.requestLayout();
	}

	//------------------------------------------------------------------------------------------------------------------------
	public void close()
	{
		if (visible)
		{
			visible = false;
			// getParent() is null when the layout is not attached; the exception that raises is
			// swallowed so the rest of the close still runs.
			try
			{
				((ViewGroup) bubbleLayout.getParent()).removeView(bubbleLayout);
			} catch (Exception e)
			{

			}
			onClose();
			openedBubbles.remove(this);
			
			if  (listener != null)
				listener.onClose();
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	public boolean isOpen()
	{
		return this.visible;
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	public static void addBubble(InfoWindow bubble)
	{
		// Registers without setting visible, so close() on this bubble does nothing until it has
		// been shown.
		openedBubbles.add(bubble);
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	public static void removeBubble(InfoWindow bubble)
	{
		// close() already drops a visible bubble from the list; the explicit remove also covers
		// one that is not visible.
		bubble.close();
		openedBubbles.remove(bubble);
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	public static boolean clearBubbles()
	{
		boolean anyClosed = false;

		/* iterate over a copy, close() removes the bubble from the list */
		for (InfoWindow bubble : new ArrayList<>(openedBubbles))
		{
			// Returns true whenever the list held any bubble, even if none was visible and close()
			// did nothing.
			anyClosed = true;
			bubble.close();
		}

		// Drops entries whose close() did nothing because they were not visible.
		openedBubbles.clear();

		return anyClosed;
	}

	//------------------------------------------------------------------------------------------------------------------
	public interface InfoViewEventListener
	{
		void onClose();
	}

	//------------------------------------------------------------------------------------------------------------------
	public void setInfoViewEventListener(InfoViewEventListener listener)
	{
		// Only one listener is kept; it is told after a visible bubble closes.
		this.listener = listener;
	}
	
	//------------------------------------------------------------------------------------------------------------------
	public abstract void onOpen(ExtendedOverlayItem item);
	public abstract void onClose();
}
