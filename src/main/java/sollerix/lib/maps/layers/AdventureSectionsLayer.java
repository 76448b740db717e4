/*
 * Shows an adventure on the map: start and stop flags, point-of-interest icons and photo
 * thumbnails live in this marker layer, while labelled distance bullets live in a separate
 * itemized layer that the constructor adds to the map. refreshItems hands the adventure to a
 * background loader, which loads its info and photo file names and reports back through a handler;
 * the handler first rebuilds the base items and then appends photo markers. Taps and long presses
 * are resolved to one item by activateSelectedItems, which then runs a single-tap or long-press
 * action that opens an info bubble or calls the gesture listener. mItemList is the backing store
 * read through createItem and size, so a change becomes visible only after populate runs.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.AdventurePhotoInfoView;
import sollerix.lib.maps.data.adventures.AdventurePhotoMarker;
import sollerix.lib.maps.data.adventures.AdventurePoiInfoView;
import sollerix.lib.maps.data.adventures.AdventurePoiMarker;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiActivity;
import sollerix.lib.maps.data.adventures.Points;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.providers.InfoWindow;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdventureSectionsLayer extends MarkerLayer implements GestureListener {
    static final Logger log = LoggerFactory.getLogger(AdventureSectionsLayer.class);

    /**
     * Photo and POI markers go to the listener first, and a bubble opens only if the listener
     * returns false. A POI whose photo file exists gets the photo bubble; otherwise it gets the
     * POI bubble. Milestone markers open their bubble without asking the listener. With no
     * listener set, nothing is consumed and no bubble opens.
     */
    private final ActiveItem mActiveItemSingleTap = new ActiveItem() {

        @Override
        public boolean run(int index) {
            if (mOnItemGestureListener == null) {
                return false;
            }

            MarkerItem item = mItemList.get(index);
            if (item instanceof AdventurePhotoMarker) {
                if (onSingleTapUpHelper(index, item)) {
                    return true;
                }
                ((AdventurePhotoMarker) item).showBubble(mPhotoBubble, mapView);
                return true;
            }

            if (item instanceof MilestoneMarker) {
                ((MilestoneMarker) item).showBubble(mMilestoneBubble, mapView);
                return true;
            }

            if (item instanceof AdventurePoiMarker) {
                if (onSingleTapUpHelper(index, item)) {
                    return true;
                }
                AdventurePoiMarker poiItem = ((AdventurePoiMarker) item);
                File file = poiItem.getPoi().getPhotoFile();
                if (file != null && file.exists()) {
                    poiItem.showBubble(mPhotoBubble, mapView);
                } else {
                    poiItem.showBubble(mPoiBubble, mapView);
                }
                return true;
            }

            // Any other item type lands here, and the helper returns false for it, so the gesture
            // is not consumed.
            return onSingleTapUpHelper(index, item);
        }
    };

    /**
     * Long presses open no bubbles: the result is what the listener returns for photo and POI
     * markers, and false for other items.
     */
    private final ActiveItem mActiveItemLongPress = new ActiveItem() {

        @Override
        public boolean run(int index) {
            if (mOnItemGestureListener == null) {
                return false;
            }

            MarkerItem item = mItemList.get(index);
            return onLongPressHelper(index, item);
        }
    };

    /**
     * Built once in the constructor and reused for every marker that shows a bubble.
     */
    private final InfoWindow mPhotoBubble, mPoiBubble, mMilestoneBubble;
    /**
     * The index passed to the listener is a position in this list.
     */
    private final List<MarkerItem> mItemList;

    private OnItemGestureListener<AdventurePhotoMarker> mOnItemGestureListener;
    /**
     * Scratch target for toScreenPoint, reused for every item during picking instead of allocating
     * a point per item.
     */
    private final Point mTmpPoint = new Point();

    private final Paint textFillPainter;
    private final Paint textPainter;
    private final MarkerSymbol startFlag;
    private final MarkerSymbol stopFlag;

    /**
     * Enabled state follows both setZoomLevel and setEnabled, whichever was called last.
     */
    private final ItemizedLayer milestonesLayer;
    private final MapView mapView;
    private static final int BG_COLOR = 0xB4FFFFFF;
    private static final int FG_COLOR = 0xFF000000;
    /**
     * Pixel size of the milestone bullet bitmap; it also sets the arrow height in
     * createAdvancedSymbol.
     */
    private final int defBulletSize;

    /**
     * The start flag doubles as the default symbol handed to the superclass. The listener may be
     * null, in which case no gesture is consumed.
     */
    public AdventureSectionsLayer(MapView mapView, MarkerSymbol startFlag, MarkerSymbol stopFlag, OnItemGestureListener<AdventurePhotoMarker> listener) {
        super(mapView.map(), startFlag);

        Resources res = mapView.getContext().getResources();
        defBulletSize = res.getInteger(R.integer.milestone_bullet);
        float milestoneFont = res.getInteger(R.integer.milestone_text);

        this.mapView = mapView;
        // No default symbol, because each milestone item gets its own label symbol in
        // fillMilestones.
        milestonesLayer = new ItemizedLayer(mapView.map(), (MarkerSymbol) null);
        mapView.map().layers().add(milestonesLayer);

        this.startFlag = startFlag;
        this.stopFlag = stopFlag;
        mItemList = new ArrayList<>();

        mOnItemGestureListener = listener;

        textPainter = CanvasAdapter.newPaint();
        textPainter.setStyle(Paint.Style.FILL);
        textPainter.setTypeface(Paint.FontFamily.BLACK, Paint.FontStyle.BOLD);
        textPainter.setColor(FG_COLOR);
        textPainter.setTextSize(milestoneFont);

        textFillPainter = CanvasAdapter.newPaint();
        textFillPainter.setStyle(Paint.Style.FILL);
        textFillPainter.setColor(BG_COLOR);

        mPhotoBubble = new AdventurePhotoInfoView(mapView);
        mPoiBubble = new AdventurePoiInfoView(mapView);
        mMilestoneBubble = new MilestoneInfoView(mapView);
    }

    public void setZoomLevel(int zoomLevel) {
        // Milestones show only above zoom 14: zoom 14 disables them, zoom 15 enables them.
        milestonesLayer.setEnabled(zoomLevel > 14);
    }

    /**
     * Every label shares one bullet bitmap, drawn once: a filled circle in the adventure's preview
     * color, with a white circle inset 6 px on each side, which leaves a 6 px colored ring. With
     * defBulletSize 30, the outer radius is 15 and the inner radius is 9, both centred at (15,15).
     */
    private void fillMilestones(Adventure adventure) {
        milestonesLayer.removeAllItems();
        Bitmap bitmap = CanvasAdapter.newBitmap(defBulletSize, defBulletSize, 0);
        Canvas canvas = CanvasAdapter.newCanvas();
        canvas.setBitmap(bitmap);

        Paint paint = CanvasAdapter.newPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(adventure.getPreviewColor());

        float radius = defBulletSize * 0.5f;

        canvas.drawCircle(radius, radius, radius, paint);
        paint = CanvasAdapter.newPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        // Shrinking by 12 and offsetting the centre by 6 keeps the inner circle concentric with
        // the outer one.
        radius = (defBulletSize - 12) * 0.5f;
        canvas.drawCircle(radius + 6, radius + 6, radius, paint);

        List<MarkerItem> items = new ArrayList<>();

        Points points = adventure.getMilleStones();
        if (points.size() > 0) {
            // The first and last milestone points are skipped, and the label is the index. With 5
            // points the labels are "1 km", "2 km" and "3 km"; with fewer than 3 points there are
            // none.
            for (int i = 1; i < points.size() - 1; i++) {
                sollerix.lib.maps.data.adventures.Point milestone = points.get(i);
                items.add(new MarkerItem(null, i + " km", milestone.getPoint()));
            }
        }

        for (MarkerItem item : items) {
            // A symbol is null only when both title and description are empty, and these titles
            // never are.
            item.setMarker(createAdvancedSymbol(item, bitmap));
        }

        for (MarkerItem item : items) {
            milestonesLayer.addItem(item);
        }
    }

    /**
     * Disabling also clears the milestone items. Re-enabling does not rebuild them, because only
     * refreshItems does that.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        milestonesLayer.setEnabled(enabled);
        if (!enabled) {
            milestonesLayer.removeAllItems(true);
        }

        super.populate();
        mMap.render();
    }

    /**
     * Each post creates a single-thread executor that runs both loading stages. After the info
     * loads it sends what -1, and after the photo file names are set up it sends what 1.
     */
    private static class AdventuresLoader implements Runnable {
        /**
         * The layer and handler are static, so every loader shares them. The most recently
         * constructed loader decides which layer receives results. Results from older loaders
         * that are still running are dropped.
         */
        private static AdventureSectionsLayer layer;
        /**
         * Volatile so the handler thread sees the loader most recently assigned by the
         * constructor.
         */
        private static volatile AdventuresLoader current;
        /**
         * The no-argument Handler constructor binds to the looper of the thread that first
         * initializes this class, so layer updates run on that thread.
         */
        private static final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message inputMessage) {
                AdventuresLoader loader = (AdventuresLoader) inputMessage.obj;
                // A message from a superseded loader is discarded, so only the latest refresh
                // changes the layer.
                if (loader != current) {
                    return;
                }
                // One loader sends its two messages in order to the same handler, so the rebuild
                // always runs before its photos are appended.
                if (inputMessage.what == -1) {
                    layer.refreshItemsInner(loader.adventure);
                } else {
                    layer.setPhotos(loader.adventure);
                }
            }
        };
        private final Adventure adventure;
        private ExecutorService executor;

        AdventuresLoader(AdventureSectionsLayer layer, Adventure adventure) {
            AdventuresLoader.layer = layer;
            AdventuresLoader.current = this;
            this.adventure = adventure;
        }

        private void post() {
            executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        @Override
        public void run() {
            try {
                // If loadInfo throws, no message is sent and the layer keeps its old items. If
                // initFilenames throws, the rebuild has already been posted but no photos are
                // added.
                adventure.loadInfo(false);
                handler.sendMessage(handler.obtainMessage(-1, this));
                adventure.getPhotos().initFilenames();
                handler.sendMessage(handler.obtainMessage(1, this));
            } catch (Exception e) {
                // loading failures are ignored
            }
            // Called from the executor's own worker; shutdown lets the running task finish, so the
            // thread can end once run returns.
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * Returns at once, and the items change later on the handler's thread.
     */
    public void refreshItems(Adventure adventure) {
        new AdventuresLoader(this, adventure).post();
    }

    /**
     * Clears the list without populating, rebuilds the milestones, flags and POI markers, and
     * populates once in refreshEnded. Only one-way loops get a stop flag. GeoPoint takes latitude
     * first, so Y is passed as latitude and X as longitude.
     */
    private void refreshItemsInner(Adventure adventure) {
        mItemList.clear();
        fillMilestones(adventure);

        Points track = adventure.getPoints();
        if (track.size() > 0) {
            sollerix.lib.maps.data.adventures.Point point = track.get(0);
            MarkerItem markerItem = new MarkerItem("", "",
                    new GeoPoint(point.getY(), point.getX()));
            markerItem.setMarker(startFlag);
            mItemList.add(markerItem);
            if (adventure.getLoop() == Adventure.LoopType.OneWay) {
                point = track.get(track.size() - 1);
                markerItem = new MarkerItem("", "",
                        new GeoPoint(point.getY(), point.getX()));
                markerItem.setMarker(stopFlag);
                mItemList.add(markerItem);
            }
        }

        Resources res = AppBase.context().getResources();
        for (PoiActivity activity : adventure.getActivities()) {
            for (Poi poi : activity.getPois()) {
                AdventurePoiMarker markerItem = new AdventurePoiMarker(poi);
                // Each POI icon is a drawable resource converted to a bitmap and centred on the
                // POI's position.
                markerItem.setMarker(new MarkerSymbol(AndroidGraphics.drawableToBitmap(
                        res.getDrawable(poi.getImage())), MarkerSymbol.HotspotPlace.CENTER));
                mItemList.add(markerItem);
            }
        }
        refreshEnded();
    }

    private void refreshEnded() {
        super.populate();
        mMap.render();
    }

    /**
     * Photo markers are appended after the items from refreshItemsInner. A photo is skipped if its
     * X or its Y is exactly 0, or if getPhoto returns null.
     */
    private void setPhotos(Adventure adventure) {
        for (AdventurePhoto point : adventure.getPhotos()) {
            if (point.getX() != 0 && point.getY() != 0) {
                BitmapDrawable photo = adventure.getPhoto(point, true);
                if (photo != null) {
                    AdventurePhotoMarker markerItem = new AdventurePhotoMarker(adventure, point);
                    markerItem.setMarker(new MarkerSymbol(
                            AndroidGraphics.drawableToBitmap(photo),
                            MarkerSymbol.HotspotPlace.CENTER));
                    mItemList.add(markerItem);
                }
            }
        }
        super.populate();
        mMap.render();
    }

    public void setOnItemGestureListener(OnItemGestureListener<AdventurePhotoMarker> listener) {
        mOnItemGestureListener = listener;
    }

    /**
     * Dereferences the listener without a check; both gesture actions return early when it is
     * null.
     */
    protected boolean onSingleTapUpHelper(int index, MarkerItem item) {
        if (item instanceof AdventurePhotoMarker)
            return mOnItemGestureListener.onPhotoSingleTapUp(index, (AdventurePhotoMarker) item);
        if (item instanceof AdventurePoiMarker)
            return mOnItemGestureListener.onPoiSingleTapUp(index, (AdventurePoiMarker) item);
        return false;
    }

    protected boolean onLongPressHelper(int index, MarkerItem item) {
        if (item instanceof AdventurePhotoMarker)
            return mOnItemGestureListener.onPhotoLongPress(index, (AdventurePhotoMarker) item);
        if (item instanceof AdventurePoiMarker)
            return mOnItemGestureListener.onPoiLongPress(index, (AdventurePoiMarker) item);
        return false;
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

    /**
     * Only photo, POI and milestone markers inside getBoundingBox(128) can be picked. A marker
     * whose symbol contains the touch wins, and among several hits the one lowest on screen wins.
     * With no hit, the nearest marker within 50 px (2500 squared) is chosen.
     */
    protected boolean activateSelectedItems(MotionEvent e, ActiveItem task) {
        if (PathEditor.isInEdit()) return false;
        if (!super.isEnabled())
            return false;

        int size = mItemList.size();
        if (size == 0)
            return false;

        // squared distance limit for picking the nearest item
        double distance = 2500.0;

        // Shifts the touch so it is measured from the map centre, like toScreenPoint's output,
        // which makes x and y the item's offset from the touch. On a 1080x1920 map, a touch at
        // (600,1000) becomes (60,40).
        int eventX = (int) e.getX() - mMap.getWidth() / 2;
        int eventY = (int) e.getY() - mMap.getHeight() / 2;

        BoundingBox bbox = mMap.getBoundingBox(128);

        int index = -1;
        int current = -1;
        double max = -Double.MAX_VALUE;

        for (int i = 0; i < size; i++) {
            MarkerItem item = mItemList.get(i);

            if (!((item instanceof AdventurePhotoMarker) || (item instanceof AdventurePoiMarker) || (item instanceof MilestoneMarker)))
                continue;

            if (!bbox.contains(item.geoPoint))
                continue;

            mMap.viewport().toScreenPoint(item.getPoint(), mTmpPoint);

            float x = (float) (mTmpPoint.x - eventX);
            float y = (float) (mTmpPoint.y - eventY);

            if (item.getMarker().isInside(x, y)) {
                // A larger screen y means lower on screen, so overlapping markers resolve to the
                // one drawn in front.
                if (mTmpPoint.y > max) {
                    max = mTmpPoint.y;
                    current = i;
                }
            }

            // Once any hit exists the distance fallback stops updating, and the hit replaces its
            // result after the loop.
            if (current < 0) {
                double d = x * x + y * y;
                // An item 30 px right of and 40 px below the touch gives d = 2500, which is not
                // over the limit, so it is taken and the limit becomes 2500 for later items.
                if (d > distance)
                    continue;

                distance = d;
                index = i;
            }
        }

        if (current >= 0) {
            index = current;
        }

        if (index >= 0) {
            // The renderer is refreshed only when the action consumed the gesture, because a
            // bubble or listener may have changed marker state.
            if (task.run(index)) {
                mMarkerRenderer.update();
                mMap.render();
                return true;
            }
        }
        return false;
    }

    /**
     * Lays out the title box at the top, the bullet in the vertical middle and the description box
     * at the bottom. With a 30 px bullet and a title measuring 20x14: tWidth is 26, tHeight is 20,
     * width is max(26,0,30) = 30, height is 20+30+42 = 92, and the bullet is drawn at (0,31).
     */
    private MarkerSymbol createAdvancedSymbol(MarkerItem it, Bitmap defaultMarker) {
        boolean hasTitle = (it.title != null && it.title.length() > 0);
        boolean hasDesc = (it.description != null && it.description.length() > 0);

        if (!(hasTitle || hasDesc))
            return null;

        float arrowHeight = defBulletSize + 12;

        int width;
        int height;
        int markerSize;
        int dHeight = 0;
        int descWidth = 0;
        String dTxt = "";

        String txt = hasTitle ? it.title : it.description;
        // 6 px of padding around the measured text, which is why it is drawn at x = 3.
        int tWidth = ((int) textPainter.getTextWidth(txt)) + 6;
        int tHeight = ((int) textPainter.getTextHeight(txt)) + 6;
        markerSize = defaultMarker.getWidth();

        if (hasDesc) {
            dTxt = it.description;
            descWidth = ((int) textPainter.getTextWidth(dTxt)) + 6;
            dHeight = ((int) textPainter.getTextHeight(dTxt)) + 6;
        }

        width = Math.max(Math.max(tWidth, descWidth), markerSize);
        height = (int) (tHeight + markerSize + arrowHeight);

        Bitmap bitmap = CanvasAdapter.newBitmap(width, height, 0);
        Canvas canvas = CanvasAdapter.newCanvas();
        canvas.setBitmap(bitmap);

        // Text boxes are 3 px larger than the padded text. A circle of radius width*2 centred on
        // the top-left corner paints the background color across the box before the text is drawn.
        int cHeight = tHeight + 3;
        int cWidth = tWidth + 3;
        Bitmap cBitmap = CanvasAdapter.newBitmap(cWidth, cHeight, 0);
        Canvas textCanvas = CanvasAdapter.newCanvas();
        textCanvas.setBitmap(cBitmap);
        if (hasTitle) {
            textCanvas.drawCircle(0.0f, 0.0f, width * 2, textFillPainter);
            textCanvas.drawText(it.title, 3, tHeight - 3, textPainter);
        }

        if (hasDesc) {
            int dBoxWidth = descWidth + 3;
            int dBoxHeight = dHeight + 3;
            Bitmap dBitmap = CanvasAdapter.newBitmap(dBoxWidth, dBoxHeight, 0);
            Canvas descCanvas = CanvasAdapter.newCanvas();
            descCanvas.setBitmap(dBitmap);
            descCanvas.drawCircle(0.0f, 0.0f, width * 2, textFillPainter);
            // the description baseline uses the first text's height
            descCanvas.drawText(dTxt, 3, tHeight - 3, textPainter);
            canvas.drawBitmap(dBitmap, width * 0.5f - descWidth * 0.5f, height - dBoxHeight);
        }
        canvas.drawBitmap(cBitmap, width * 0.5f - tWidth * 0.5f, 0);
        // Centring the bullet vertically, together with the CENTER hotspot, puts the bullet's
        // centre on the milestone's position.
        canvas.drawBitmap(defaultMarker, width * 0.5f - markerSize * 0.5f, height * 0.5f - markerSize * 0.5f);
        return new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER, true);
    }

    public void refresh() {
        // Repopulates without requesting a render.
        super.populate();
    }

    /**
     * Removing and adding each call populate. The new item always goes to the end of the list, and
     * it is simply appended when no match is found.
     */
    public synchronized void replaceItem(AdventureMarker item) {
        MarkerItem found = null;
        for (MarkerItem mItem : mItemList) {
            // Only AdventureMarker items are compared. The last match by adventure id is
            // the one that gets replaced.
            if (mItem instanceof AdventureMarker
                    && ((AdventureMarker) mItem).getAdventure().getId() == item.getAdventure().getId()) {
                found = mItem;
            }
        }
        if (found != null) {
            removeItem(found);
        }
        addItem(item);
    }

    @Override
    public MarkerItem createItem(int i) {
        return mItemList.get(i);
    }

    @Override
    public int size() {
        return Math.min(mItemList.size(), Integer.MAX_VALUE);
    }

    public boolean addItem(MarkerItem markerItem) {
        boolean add = mItemList.add(markerItem);
        populate();
        return add;
    }

    /**
     * Does not populate, so the insert shows up only at the next populate.
     */
    public void addItem(int i, MarkerItem markerItem) {
        mItemList.add(i, markerItem);
    }

    public boolean addItems(List<MarkerItem> markerItems) {
        boolean add = mItemList.addAll(markerItems);
        populate();
        return add;
    }

    public void removeAllItems() {
        // Clearing through this overload always repopulates.
        removeAllItems(true);
    }

    public void removeAllItems(boolean withPopulate) {
        mItemList.clear();
        if (withPopulate) {
            populate();
        }
    }

    public boolean removeItem(MarkerItem item) {
        boolean result = mItemList.remove(item);
        populate();
        return result;
    }

    public MarkerItem removeItem(int i) {
        MarkerItem item = mItemList.remove(i);
        populate();
        return item;
    }

    public interface OnItemGestureListener<T> {
        boolean onPhotoSingleTapUp(int index, AdventurePhotoMarker item);

        boolean onPoiSingleTapUp(int index, AdventurePoiMarker item);

        boolean onPhotoLongPress(int index, AdventurePhotoMarker item);

        boolean onPoiLongPress(int index, AdventurePoiMarker item);
    }

    /**
     * Compares uids by reference, so the caller must pass the same uid object. Returns the first
     * match, or null if there is none.
     */
    public MarkerItem getByUid(Object uid) {
        for (MarkerItem item : mItemList) {
            if (item.getUid() == uid) {
                return item;
            }
        }
        return null;
    }
}
