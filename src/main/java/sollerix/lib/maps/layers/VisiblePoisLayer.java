/*
 * Shows the POIs of the currently selected adventure tags as map markers and turns taps and long
 * presses on them into listener calls. refresh rebuilds the shared item list from the visible POIs
 * and repopulates the marker layer, which reads items back through createItem and size. onGesture
 * routes a tap or long press to activateSelectedItems, which picks one item by hit testing and
 * then runs the matching ActiveItem. An event that a task handles redraws the markers. Gestures
 * are ignored while the path editor is in edit mode.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.maps.data.adventures.AdventurePhotoMarker;
import sollerix.lib.maps.data.adventures.AdventurePoiInfoView;
import sollerix.lib.maps.data.adventures.AdventurePoiMarker;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.providers.InfoWindow;

import android.content.res.Resources;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.core.BoundingBox;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerSymbol;

public class VisiblePoisLayer extends MarkerLayer implements GestureListener {
	
	private final MapView mapView;
	private OnItemGestureListener<AdventurePoiMarker> mOnItemGestureListener;
	private final List<MarkerItem> mItemList;
	/**
	 * Bubble shown on a single tap for POIs that have a title or description; it is created once
	 * and reused for every marker.
	 */
	private final InfoWindow mPoiBubble;
	
	/**
	 * Tap handler: the listener gets the first say. If it declines, a POI marker with a non-empty
	 * title or description opens the bubble. A tap on any POI marker counts as handled even when
	 * nothing is shown.
	 */
	private final ActiveItem mActiveItemSingleTap = new ActiveItem() {
		@Override
		public boolean run(int index) {
					
			if (mOnItemGestureListener == null)
				return false;
			
			MarkerItem item = mItemList.get(index);
			
			if (item instanceof AdventurePoiMarker) {
				if(onSingleTapUpHelper(index, item))
					  return true;
				 if ((item.description != null && item.description.length() != 0) || (item.title != null && item.title.length() != 0))
				    	((AdventurePoiMarker)item).showBubble(mPoiBubble, mapView);
				 return true;
			} else
				  return onSingleTapUpHelper(index, item);
		}
	};
	
	/**
	 * Long press goes straight to the listener; without a listener the press is not consumed.
	 */
	private final ActiveItem mActiveItemLongPress = new ActiveItem() {
		@Override
		public boolean run(int index) {
			if (mOnItemGestureListener == null)
				return false;

			MarkerItem item = mItemList.get(index);
		
			return onLongPressHelper(index, item);
		}
	};
	
	public VisiblePoisLayer(final MapView mapView, OnItemGestureListener<AdventurePoiMarker> listener) {
		// No default symbol is passed because each item built in refresh carries its own marker
		// symbol.
		super(mapView.map(), (MarkerSymbol) null);
		
		this.mapView = mapView;
		this.mItemList = new ArrayList<MarkerItem>();
		this.mOnItemGestureListener = listener;
		this.mPoiBubble = new sollerix.lib.maps.data.adventures.AdventurePoiInfoView(mapView);
		
		// Fills the layer at once, so markers appear without a separate refresh call.
		refresh();
	}
	
	/**
	 * Rebuilds from scratch on every call, so markers vanish for POIs that are no longer visible
	 * or whose tag was deselected. Call it after the tag selection or POI visibility changes.
	 */
	public void refresh(){
		mItemList.clear();
		
		Resources res = AppBase.context().getResources();
		for (AdventureTag tagObject : Shared.getConfig().selectedTags().tags()) {
			String tag = tagObject.getTag();
			List<Poi> pois = Pois.getVisible(tag) ;		
			for (Poi poi : pois) {
				AdventurePoiMarker item = new AdventurePoiMarker(poi);
				 
				// The POI's image resource becomes a bitmap symbol centred on the POI location.
				item.setMarker(new MarkerSymbol(AndroidGraphics.drawableToBitmap(res.getDrawable(poi.getImage())), MarkerSymbol.HotspotPlace.CENTER));
				item.setTitle(poi.getName());
				
				mItemList.add(item);
			}
		}
		
		// Must follow the list rebuild so the layer re-reads size and createItem.
		super.populate();
	}
	
	public interface OnItemGestureListener<T> {
		public boolean onPoiSingleTapUp(final int index, AdventurePoiMarker item);
		public boolean onPoiLongPress(final int index, AdventurePoiMarker item);
	}
	
	
	public void setOnItemGestureListener(OnItemGestureListener<AdventurePoiMarker> listener) {
		mOnItemGestureListener = listener;
	}
	
	/**
	 * Items other than AdventurePoiMarker are reported as not handled.
	 */
	protected boolean onSingleTapUpHelper(final int index, MarkerItem item) {
		if (item instanceof AdventurePoiMarker)
			  return mOnItemGestureListener.onPoiSingleTapUp(index, (AdventurePoiMarker)item);
		
		return false;
	}
	
	protected boolean onLongPressHelper(final int index, MarkerItem item) {
		return mOnItemGestureListener.onPoiLongPress(index, (AdventurePoiMarker)item);
	}
	
	
	@Override
	public boolean onGesture(Gesture g, MotionEvent e) {
		
		 if (g instanceof Gesture.Tap) {
			 return activateSelectedItems(e, mActiveItemSingleTap);
		 } else if (g instanceof Gesture.LongPress) {
			 return activateSelectedItems(e, mActiveItemLongPress);
		 }
		 
		return false;
	}
	
	
	
	  	private final Point mTmpPoint = new Point();
	  
		/**
		 * Calls ActiveItem.run() for the "selected" item. Among the items whose marker contains the
		 * event location the lowest one on screen is chosen; otherwise the nearest item within the
		 * finger radius is used. This is used for both tap and long press.
		 * 
		 * @param e
		 *            The event whose location determines the selected item.
		 * @param task
		 *            The task to run on the activated item.
		 * @return false if no items are there to be activated, otherwise task.run(index)'s result.
		 */
		protected boolean activateSelectedItems(MotionEvent e, ActiveItem task) {
			// Selection is suppressed while the path editor is editing, when the layer is
			// disabled, or when the layer has no items.
			if (PathEditor.isInEdit())
				  return false;
			  
			  if (!super.isEnabled()) {
					return false;
				}
				final int size = mItemList.size();
				if (size == 0) {
					return false;
				}
				
				// Shifts the touch into centre-relative coordinates, the same frame toScreenPoint
				// fills mTmpPoint with, so dx and dy below are offsets from the marker's anchor.
				int eventX = (int) e.getX() - mMap.getWidth() / 2;
				int eventY = (int) e.getY() - mMap.getHeight() / 2;
				
				
				int i;
				MarkerItem item;
				i = -1;
				final int FINGER_SIZE = 50;
				
				double dist;
				double minCandidatePos = -Double.MAX_VALUE;
			
				// Distances are compared squared: a 50-pixel finger radius gives 2500, so a marker
				// at dx 30, dy 40 (30*30 + 40*40 = 2500) still qualifies as nearest.
				double minDist = FINGER_SIZE * FINGER_SIZE;
				int indexDist = -1;
				
				// Items outside the view, widened by 128, are skipped before any projection.
				BoundingBox boundingBox = mMap.getBoundingBox(128);
				
				// Get the Items touched by the event
				for (int index = 0; index < size; index++) {
					item = mItemList.get(index);
					if (item instanceof AdventurePhotoMarker || item instanceof AdventurePoiMarker) {
						if(!boundingBox.contains(item.geoPoint))
							continue;
						
						mMap.viewport().toScreenPoint(item.getPoint(), mTmpPoint);
						float dx = (float)(mTmpPoint.x-eventX);
						float dy = (float)(mTmpPoint.y-eventY);
						
						if (item.getMarker().isInside(dx, dy)) {
							// Among markers whose symbol contains the touch, the one with the
							// largest screen y wins. If markers at y 10 and y 40 are both hit, the
							// one at 40, lower on screen, is chosen.
							if (mTmpPoint.y > minCandidatePos) {
								minCandidatePos = mTmpPoint.y;
								i = index;
							}
						}
						
						dist = (dx * dx + dy * dy);
						// Nearest-item tracking runs only until the first direct hit; once i is
						// set, the fallback is no longer used.
						if(dist<= minDist && i<0){
							minDist = dist;
							indexDist = index;
						}
					}
				}
				
				// Falls back to the nearest item within the radius; i stays -1 when none is close
				// enough.
				if(i<0)
					i=indexDist;
				
				if (i >= 0) {
				  if (task.run(i)) {
					// A handled task can change marker state, such as opening a bubble, so the
					// markers are refreshed and the map redrawn.
					mMarkerRenderer.update();
					mMap.render();
					return true;
				  }
				}
				return false;
		}
		
		/**
		 * Utility method.
		 * 
		 * @param color
		 *            the paint color.
		 * @return a new Paint object.
		 */
		protected Paint createPaint(int color) {
			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(color);
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setStrokeWidth(1);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			return paint;
		}
	
	@Override
	public MarkerItem createItem(int i) {
			return mItemList.get(i);
	}
	
	@Override
	public int size() {
		// Returns the list size; the cap never lowers it, since a list size already fits in an
		// int.
		return Math.min(mItemList.size(), Integer.MAX_VALUE);
	}
	
	public MarkerItem getByUid(Object uid){
	   for(MarkerItem item : mItemList){
		   // Compares uids by reference, so only the very same uid object matches; returns null
		   // when none does.
		   if(item.getUid() == uid)
			   return item;
	   }
	   
	   return null;
	}
	
	 /**
	  * Empties the layer and repopulates it, so the renderer drops all markers until the next
	  * refresh.
	  */
	 public void clear() {
		mItemList.clear();
		super.populate();
	 }
}
