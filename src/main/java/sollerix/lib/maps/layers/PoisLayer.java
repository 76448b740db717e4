/*
 * Shows point-of-interest and photo markers on the map and turns taps and long presses near them
 * into listener calls. Markers live in mItemList. The base marker layer reads that list through
 * size() and createItem() each time populate() runs, so every change is followed by populate(),
 * except in addItem(int, MarkerItem). onGesture sends taps and long presses to
 * activateSelectedItems, which picks one item and passes its index to one of the two ActiveItem
 * callbacks. Markers added by addPoi remove themselves after 30 seconds and may open an info
 * bubble after a delay.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePhotoMarker;
import sollerix.lib.maps.data.adventures.AdventurePoiInfoView;
import sollerix.lib.maps.data.adventures.AdventurePoiMarker;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.providers.InfoWindow;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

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
import org.oscim.map.Viewport;

public class PoisLayer extends MarkerLayer implements GestureListener {
  /**
   * The listener gets the first chance at a POI tap. If it declines and the marker has neither a
   * title nor a description, the tap is still consumed but no bubble opens; otherwise the marker's
   * bubble opens over the map view. For other item types the call goes to onSingleTapUpHelper,
   * which returns false, so the tap is not consumed.
   */
  private final ActiveItem mActiveItemSingleTap = new ActiveItem() {
    /**
     * Method to override for executing own action when item is tapped.
     *
     * @return false for continuing the hit-detection, true for stopping.
     */
    @Override
    public boolean run(int index) {
      OnItemGestureListener<AdventurePoiMarker> listener = mOnItemGestureListener;
      if (listener == null){
        return false;
      }

      MarkerItem marker = mItemList.get(index);
      if (marker instanceof AdventurePoiMarker) {
        if (onSingleTapUpHelper(index, marker)){
          return true;
        }

        // nothing to show in the bubble
        if ((marker.description == null || marker.description.length() == 0) && (marker.title == null || marker.title.length() == 0)) {
          return true;
        }

        AdventurePoiMarker poi = ((AdventurePoiMarker) marker);
        poi.showBubble(mPoiBubble, mapView);
        return true;
      }

      return onSingleTapUpHelper(index, marker);
    }
  };

  /**
   * Long presses on items that are not AdventurePoiMarker give false through onLongPressHelper.
   */
  private final ActiveItem mActiveItemLongPress = new ActiveItem() {
    /**
     * Method to override for executing own action when item is tapped.
     *
     * @return false for continuing the hit-detection, true for stopping.
     */
    @Override
    public boolean run(int index) {
      OnItemGestureListener<AdventurePoiMarker> listener = mOnItemGestureListener;
      if (listener == null){
        return false;
      }

      MarkerItem item = mItemList.get(index);
      return onLongPressHelper(index, item);
    }
  };

  /**
   * Backing list for the base layer; the indexes passed to listeners and callbacks are positions
   * in this list.
   */
  private final List<MarkerItem> mItemList;
  private final InfoWindow mPoiBubble;
  /**
   * Scratch point that each projection in activateSelectedItems overwrites.
   */
  private final Point mTmpPoint = new Point();
  private final MapView mapView;
  private OnItemGestureListener<AdventurePoiMarker> mOnItemGestureListener;

  public PoisLayer(MapView mapView, OnItemGestureListener<AdventurePoiMarker> poiGestureListener) {
    // No default symbol is given, so hit testing relies on each item carrying its own
    // MarkerSymbol.
    super(mapView.map(), (MarkerSymbol) null);
    this.mapView = mapView;
    mItemList = new ArrayList<>();
    mOnItemGestureListener = poiGestureListener;

    mPoiBubble = new AdventurePoiInfoView(mapView);
  }

  public void addPoi(final Poi poi, long activateBubbleMillis){
    final AdventurePoiMarker marker = addPoi(poi);

    // Zero means no bubble, but the marker is still added and still expires after 30 seconds.
    if (activateBubbleMillis == 0){
      return;
    }

    // The bubble is posted to the main looper 50 ms after the requested delay, so it opens on the
    // UI thread whichever thread called this.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(new Runnable() {
        public void run () {
          marker.showBubble(mPoiBubble, mapView);
        }
      }, activateBubbleMillis + 50);
  }

  public AdventurePoiMarker addPoi(final Poi poi){
    Resources res = AppBase.context().getResources();

    final AdventurePoiMarker newMarker = new AdventurePoiMarker(poi);
    Drawable d = res.getDrawable(poi.getImage());
    MarkerSymbol markerSymbol = new MarkerSymbol(AndroidGraphics.drawableToBitmap(d), MarkerSymbol.HotspotPlace.CENTER);
    newMarker.setMarker(markerSymbol);
    newMarker.setTitle(poi.getName());

    mItemList.add(newMarker);
    populate();

    // new Handler() binds to the calling thread's looper, so this must run on a thread that has
    // one. If the list was cleared before the 30000 ms pass, removal finds nothing and only
    // repopulates.
    new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          removePoi(newMarker);
        }
      }, 30000);

    return newMarker;
  }

  public void clear(){
    mItemList.clear();
    populate();
  }

  private synchronized void removePoi(AdventurePoiMarker marker){
    mItemList.remove(marker);
    populate();
  }

  public void setOnItemGestureListener(OnItemGestureListener<AdventurePoiMarker> poiGestureListener) {
    mOnItemGestureListener = poiGestureListener;
  }

  protected boolean onSingleTapUpHelper(int index, MarkerItem item) {
    if (item instanceof AdventurePoiMarker){
      return mOnItemGestureListener.onPoiSingleTapUp(index, (AdventurePoiMarker) item);
    }
    return false;
  }

  protected boolean onLongPressHelper(int index, MarkerItem item) {
    if (item instanceof AdventurePoiMarker){
      return mOnItemGestureListener.onPoiLongPress(index, (AdventurePoiMarker) item);
    }
    return false;
  }

  @Override
  public boolean onGesture(org.oscim.event.Gesture gesture, org.oscim.event.MotionEvent event) {
    if (gesture instanceof Gesture.Tap) {
      return activateSelectedItems(event, mActiveItemSingleTap);
    }
    if (gesture instanceof Gesture.LongPress) {
      return activateSelectedItems(event, mActiveItemLongPress);
    }
    return false;
  }

  /**
   * Find and activate the item close to the event position.
   */
  protected boolean activateSelectedItems(org.oscim.event.MotionEvent event, ActiveItem task) {
    // do not handle events if edit is active:
    if (PathEditor.isInEdit()){
      return false;
    }

    int size = mItemList.size();
    if (size == 0){
      return false;
    }

    // Subtracting half the map size moves the touch into the centre-relative frame of the
    // projected marker points, so dx and dy become the marker's offset from the finger; a touch at
    // (500, 800) on a 1000 x 1600 map gives xmin = ymin = 0.
    int xmin = (int)event.getX() - mMap.getWidth() / 2;
    int ymin = (int)event.getY() - mMap.getHeight() / 2;

    // Items whose geo point lies outside this box, requested with a margin of 128, are skipped
    // before projection.
    BoundingBox bbox = mMap.getBoundingBox(128);
    Viewport viewport = mMap.viewport();

    int maxIndex = -1;
    int minNotHitIndex = -1;
    // Squared pixel distance, so the fallback only accepts items within 50 pixels of the touch.
    double minNotHitDist = 50 * 50;
    double minHitY = -Double.MAX_VALUE;

    for (int i = 0; i < size; i++) {
      MarkerItem item = mItemList.get(i);
      if (!(item instanceof AdventurePoiMarker) && !(item instanceof AdventurePhotoMarker)){
        continue;
      }
      if (!bbox.contains(item.geoPoint)){
        continue;
      }

      viewport.toScreenPoint(item.getPoint(), mTmpPoint);

      float dx = (float)(mTmpPoint.x - xmin);
      float dy = (float)(mTmpPoint.y - ymin);

      MarkerSymbol it = item.getMarker();
      // Among symbols that contain the touch, the one whose point is lowest on screen (largest y)
      // wins.
      if (it.isInside(dx, dy) && (mTmpPoint.y > minHitY)) {
        minHitY = mTmpPoint.y;
        maxIndex = i;
      }

      // Misses stop being tracked once any hit is found. With the touch above, a marker projected
      // at (30, 40) has d = 2500, equal to the limit, and is still kept, because only d > 2500 is
      // rejected.
      if (maxIndex < 0) {
        // no marker hit yet: remember the nearest item within 50 pixels
        double d = (dx * dx + dy * dy);

        if (d > minNotHitDist){
          continue;
        }

        minNotHitDist = d;
        minNotHitIndex = i;
      }

    }

    if (maxIndex < 0){
      maxIndex = minNotHitIndex;
    }

    // The view is redrawn only when the callback consumes the event; a false return leaves the
    // gesture to other layers.
    if (maxIndex >= 0 && task.run(maxIndex)) {
      mMarkerRenderer.update();
      mMap.render();
      return true;
    }

    return false;
  }

  /**
   * Marker callback interface
   */
  public interface OnItemGestureListener<T> {
    /**
     * @param index index of item
     * @param item  the activated item
     * @return true if event is consumed.
     */
    boolean onPoiSingleTapUp(int index, AdventurePoiMarker item);

    /**
     * @param index index of item that was released (long pressed)
     * @param item  the released (long pressed) item
     * @return true if event is consumed.
     */
    boolean onPoiLongPress(int index, AdventurePoiMarker item);
  }


  protected Paint createPaint(int color) {
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(color);
    p.setAntiAlias(true);
    p.setDither(true);
    p.setStrokeWidth(1);
    p.setStyle(Paint.Style.FILL_AND_STROKE);
    return p;
  }

  public void refresh() {
    super.populate();
  }

  public synchronized void replaceItem(AdventureMarker newItem) {
    MarkerItem oldItem = null;

    for (MarkerItem poi : mItemList){
      // The loop does not stop at a match, so when several items share the adventure id only the
      // last one is replaced; every item in the list must be an AdventureMarker for the cast.
      if (((AdventureMarker)poi).getAdventure().getId() != newItem.getAdventure().getId()){
        continue;
      }

      oldItem = poi;
    }

    if (oldItem != null) {
      removeItem(oldItem);
    }

    addItem(newItem);
  }

  @Override
  public MarkerItem createItem(int i) {
    return mItemList.get(i);
  }

  @Override
  public int size() {
    return Math.min(mItemList.size(), Integer.MAX_VALUE);
  }

  public boolean addItem(MarkerItem item) {
    boolean result = mItemList.add(item);
    populate();
    return result;
  }

  /**
   * Does not call populate(); the caller must call refresh() before the base layer sees the item.
   */
  public void addItem(int index, MarkerItem item) {
    mItemList.add(index, item);
  }

  public boolean addItems(List<MarkerItem> items) {
    boolean result = mItemList.addAll(items);
    populate();
    return result;
  }

  public void removeAllItems() {
    removeAllItems(true);
  }

  public void removeAllItems(boolean requestRedraw) {
    mItemList.clear();
    if (requestRedraw) {
      populate();
    }
  }

  public boolean removeItem(MarkerItem item) {
    boolean result = mItemList.remove(item);
    populate();
    return result;
  }

  public MarkerItem removeItem(int index) {
    MarkerItem item = mItemList.remove(index);
    populate();
    return item;
  }

  public MarkerItem getByUid(Object uid){
    for (MarkerItem item : mItemList){
      Object itemUid = item.getUid();
      // Compares by reference, so only the identical uid object matches.
      if (itemUid == uid){
        return item;
      }
    }

    return null;
  }
}
