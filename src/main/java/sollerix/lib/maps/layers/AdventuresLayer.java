/*
 * Draws each visible adventure's route as a styled line on a vector map layer and picks the route
 * nearest a tap. Adventures become Renderer entries in the shared renderers list. Their line
 * geometry is built off the calling thread, either for every entry by AdventuresLoader or for a
 * single entry by AdventureLoader, and each finished entry is handed back to draw. hide and show
 * rebuild the layer's contents from each entry's added flag, the favourite filter and the
 * zoom-based hideItems flag, so each filter change is followed by hide and then show.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.Shared;
import sollerix.lib.db.lib.Projection;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.backend.canvas.Paint;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;

public class AdventuresLayer extends VectorLayer implements Adventure.AdventureListener {

    private final Renderers renderers;
    private final OnItemGestureListener<Adventure> mOnItemGestureListener;
    public interface OnItemGestureListener<T> {
        boolean onItemSingleTapUp(int index, T item);
    }

    private final Point mTmpPoint = new Point();

    /**
     * When true, show skips entries whose hidden flag is set; it is set only by setZoomLevel, for
     * zooms above 13.
     */
    private boolean hideItems;
    /**
     * -1 means no zoom has been applied yet, so the first setZoomLevel call that gets past the
     * configuration check always rebuilds the layer.
     */
    private int level = -1;

    /**
     * When true, show and draw put only favourite adventures on the layer.
     */
    private boolean favourite;
    private Adventures adventures;

    public AdventuresLayer(org.oscim.map.Map map, OnItemGestureListener<Adventure> listener) {
        super(map);

        renderers = new Renderers();
        mOnItemGestureListener = listener;
    }

    public void initVisibility() {
        setEnabled(Preferences.instance().getAdventuresVisible());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Returning on an unchanged state avoids a hide/show pass that would remove and re-add
        // every drawable.
        if (super.isEnabled() == enabled)
            return;
        super.setEnabled(enabled);

        if (enabled)
            show();
        else
            hide();
    }

    public void setTracking(boolean tracking) {
        // Tracking off turns the favourite filter on, so only favourites are shown; tracking on
        // shows every loaded route.
        this.favourite = !tracking;
        // hide removes everything first because show skips entries already marked added and so
        // could not drop routes the new filter excludes.
        hide();
        show();
    }

    public Adventures getAdventure() { return adventures; }

    public void setAdventures(Adventures adventures) {
        this.adventures = adventures;
        // Entries are registered at once, but their drawables stay null until the loader builds
        // them, so routes only appear once the loader hands them to draw.
        for (Adventure adventure: adventures)
            addAdventureInner(adventure);

        // The loader walks every entry and skips those that already have a drawable.
        new AdventuresLoader(this).post();
    }

    private Renderer addAdventureInner(Adventure adventure) {
        // Invisible adventures get no entry, so they are never loaded, drawn or tap-tested; the
        // null tells addAdventure to stop.
        if (!adventure.isVisible())
            return null;

        Renderer marker = new Renderer(adventure);
        // Locked because AdventuresLoader reads the list by index from its worker thread under the
        // same monitor.
        synchronized (renderers) {
            renderers.add(marker);
        }
        return marker;
    }

    public void addAdventure(Adventure adventure) {
        Renderer renderer = addAdventureInner(adventure);
        if (renderer == null)
            return;

        new AdventureLoader(this).execute(renderer);
    }

    public void setZoomLevel(int zoom) {
        if (level == zoom)
            return;

        if (!Shared.getConfig().isDemo())
            return;

        // Example: zoom 14 gives true and zoom 13 gives false.
        boolean hide = zoom > 13;
        // After a first level is applied, a change that stays on the same side of 13, such as 10
        // to 12, returns here without updating level.
        if (level >= 0 && hideItems == hide)
            return;

        hideItems = hide;
        level = zoom;

        hide();
        show();
    }

    /**
     * Both hide and show lock this, the monitor activateSelectedItems also holds, so a tap is
     * never resolved in the middle of one of these passes.
     */
    private synchronized void hide() {
        for (Renderer adventure: renderers)
            if (adventure.added) {
                super.remove(adventure.drawable);
                adventure.added = false;
            }
        super.update();
    }

    private synchronized void show() {

        for (Renderer adventure: renderers) {
            // Entries skipped here keep added false, so a later show after the filters change
            // picks them up.
            if (hideItems && adventure.hidden)
                continue;
            if (adventure.added || !adventure.hasData())
                    continue;
            if (favourite && !adventure.adventure.isFavorite())
                continue;
            super.add(adventure.drawable);
            adventure.added = true;
        }
        super.update();
    }

    /**
     * Only the first entry with a matching id is updated; the layer is rebuilt even when no id
     * matches.
     */
    public void refresh(long id, boolean favourite, boolean done) {
        for (Renderer renderer: renderers) {
            Adventure adventure = renderer.adventure;
            if (adventure.getId() != id)
                continue;
            adventure.setFavorite(favourite);
            adventure.setDone(done);
            break;
        }

        hide();
        show();
    }

    /**
     * Adds one finished entry without a full rebuild; an entry rejected here is left unadded and
     * can be added by a later show.
     */
    private void draw(Renderer renderer) {
        if (favourite && !renderer.adventure.isFavorite())
            return;
        if (!super.isEnabled())
            return;
        if (renderer.added || !renderer.hasData())
            return;
        if (renderer.drawable == null)
            return;

        // If adding throws, added stays false so a later show tries the entry again.
        try {
            super.add(renderer.drawable);
            renderer.added = true;
            super.update();
        } catch (Exception e) {
        }
    }

    /**
     * Afterwards both renderers and adventures are empty, so setAdventures must be called again
     * before any route shows.
     */
    public void clear() {
        for (Renderer renderer: renderers) {
            if (renderer.added)
                super.remove(renderer.drawable);
        }
        synchronized (renderers) {
            renderers.clear();
        }

        if (adventures != null) {
            adventures.clear();
            adventures = null;
        }

        super.update();
    }

    @Override
    public void onDataDownloaded(Adventure adventure) {
        // The downloaded adventure gets its own entry loaded by AdventureLoader, and the full pass
        // also builds any other entry still lacking a drawable.
        addAdventure(adventure);

        new AdventuresLoader(this).post();
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        if (g instanceof Gesture.Tap)
            return activateSelectedItems(e, mActiveItemSingleTap);
        return false;
    }

    @SuppressWarnings("unchecked")
    protected boolean activateSelectedItems(MotionEvent motionEvent, ActiveItem what) {
        synchronized (this) {
            if (!super.isEnabled() || PathEditor.isInEdit() || Tracker.tracking())
                return false;

            if (!super.isEnabled())
                return false;

            if (renderers == null)
                return false;
            int size = renderers.size();
            if (size == 0)
                return false;

            // Tap position as an offset from the map centre, the frame the segment points below
            // are compared in.
            int x = (int) motionEvent.getX() - mMap.getWidth() / 2;
            int y = (int) motionEvent.getY() - mMap.getHeight() / 2;

            // Routes whose bounding box does not meet the map's bounding box are skipped before
            // the per-segment work.
            BoundingBox boxMap = mMap.getBoundingBox(128);
            GeoPoint geoPoint = mMap.viewport().fromScreenPoint(motionEvent.getX(), motionEvent.getY());
            TrackPoint point = new TrackPoint(geoPoint);
            int indexItem = -1;
            int indexTotal = -1;

            // Squared radius of 50 screen units for the fallback pick.
            double distanceSelected = 50 * 50;
            double distanceTotal = -Double.MAX_VALUE;

            for (int i = 0; i < size; i++) {

                // Only routes currently on the layer can be picked, so filtered-out or unbuilt
                // routes are ignored.
                if (!renderers.get(i).hasData() || !renderers.get(i).added)
                    continue;

                Adventure adventure = renderers.get(i).adventure;
                if (!boxMap.intersects(adventure.getBoundingBox()))
                    continue;

                ArrayList<TrackPoint> points = adventure.getPoints().getTrackPoints();
                for (int idx = 1; idx < points.size(); ++idx) {
                    // nearest point of this segment to the tap, in screen coordinates
                    TrackPoint projected = Projection.getProjectedPoint(point, points.get(idx - 1), points.get(idx));
                    mMap.viewport().toScreenPoint(projected.getGeoPoint(), mTmpPoint);
                    float dx = (float) (mTmpPoint.x - x);
                    float dy = (float) (mTmpPoint.y - y);
                    // A segment whose nearest point lies within a 30-unit square of the tap
                    // selects its route; among such hits the one with the largest screen y wins,
                    // e.g. hits at y 10 and y 25 pick the one at 25.
                    if (dx >= -30 && dy >= -30 && dx <= 30 && dy <= 30 && mTmpPoint.y > distanceTotal) {
                        distanceTotal = mTmpPoint.y;
                        indexItem = i;
                    }

                    // Once any square hit exists the distance fallback is skipped; otherwise the
                    // closest route under the radius is kept, and dx 30, dy 40 gives exactly 2500,
                    // which still qualifies because only larger values are rejected.
                    if (indexItem >= 0)
                        continue;
                    double distance = (dx * dx + dy * dy);
                    if (distance > distanceSelected)
                        continue;
                    indexTotal = i;
                    distanceSelected = distance;
                }
            }

            if (indexItem < 0)
                indexItem = indexTotal;

            if (indexItem < 0)
                return false;
            // The index is a position in renderers, which the action maps back to its adventure.
            if (!what.run(indexItem))
                return false;
            mMap.render();
            return true;
        }
    }

    public interface ActiveItem {
        boolean run(int index);
    }
    private final ActiveItem mActiveItemSingleTap = new ActiveItem() {
        @Override
        public boolean run(int index) {
            if (mOnItemGestureListener == null)
                return false;
            Adventure item = renderers.get(index).adventure;
            return onSingleTapUpHelper(index, item);
        }
    };

    protected boolean onSingleTapUpHelper(int index, Adventure item) {
        return mOnItemGestureListener.onItemSingleTapUp(index, item);
    }

    private static class Renderer {

        Adventure adventure;
        LineDrawable drawable;
        boolean added;
        boolean hidden;

        Renderer(Adventure adventure) {
            this.adventure = adventure;
            // hidden marks the entries that hideItems suppresses.
            hidden = adventure.getAppPurchase();
        }

        boolean hasData() {
            // False while the drawable is unbuilt or after the loader marks a point-less adventure
            // invisible.
            return drawable != null && adventure.isVisible();
        }
    }

    private class Renderers extends ArrayList<Renderer> {
        private Renderers() {
        }
    }

    private static class AdventuresLoader implements Runnable {

        /**
         * Static, so every constructor call replaces it and the Handler draws into the most
         * recently constructed layer.
         */
        private static AdventuresLayer layer;
        /**
         * The Handler binds to the Looper of the thread on which this class is first initialised,
         * and draw runs on that thread.
         */
        private static final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                layer.draw((Renderer) msg.obj);
            }
        };

        private ExecutorService executor;
        private final Renderers renderers;

        AdventuresLoader(AdventuresLayer layer) {
            this.layer = layer;
            this.renderers = layer.renderers;
        }

        private void post() {
            // Each post creates a single-thread executor for this one run, and the run shuts it
            // down when it finishes.
            executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        @Override
        public void run() {

            // Indexing with the size rechecked under the lock, rather than an iterator, also
            // reaches entries appended while the pass is running.
            for (int i = 0; ; i++) {

                Renderer renderer;
                synchronized (renderers) {
                    if (i >= renderers.size())
                        break;
                    renderer = renderers.get(i);
                }

                try {

                    // Entries built by an earlier pass or by AdventureLoader are skipped.
                    if (renderer.drawable != null)
                        continue;

                    Adventure adventure = renderer.adventure;
                    // Registering the layer lets the adventure call onDataDownloaded on it.
                    adventure.setAdventureListener(layer);

                    adventure.loadInfo(false);

                    int color = adventure.getPreviewColor();
                    // The preview colour keeps its RGB but gets alpha 150 of 255; opaque red
                    // becomes argb(150, 255, 0, 0).
                    int colorLine = Color.argb(150, Color.red(color), Color.green(color), Color.blue(color));

                    Style.Builder builder = Style.builder();
                    builder.strokeColor(colorLine);
                    builder.strokeWidth(8f);
                    builder.fixed(true);
                    builder.cap(org.oscim.backend.canvas.Paint.Cap.ROUND);
                    builder.generalization(4);

                    ArrayList<GeoPoint> points = adventure.getGeoPoints();
                    // A route without points is marked invisible, so hasData stays false and later
                    // passes and taps ignore it.
                    if (points.size() == 0) {
                        adventure.setVisible(false);
                        continue;
                    }

                    LineDrawable drawable = new LineDrawable(points);
                    drawable.setStyle(builder.build());
                    renderer.drawable = drawable;

                    // The entry is passed to draw through the Handler instead of being added from
                    // this worker thread.
                    handler.sendMessage(handler.obtainMessage(-1, renderer));
                } catch (Exception ex) {
                }
            }

            executor.shutdown();
            executor = null;
        }
    }

    /**
     * Single-entry counterpart of AdventuresLoader with the same styling; it draws in
     * onPostExecute.
     */
    private static class AdventureLoader extends AsyncTask<Renderer, Void, Renderer> {

        private final AdventuresLayer layer;

        AdventureLoader(AdventuresLayer layer) {
            this.layer = layer;
        }

        @Override
        protected void onPostExecute(Renderer adventure) {
            layer.draw(adventure);
        }

        @Override
        protected Renderer doInBackground(Renderer... params) {

            Renderer renderer = params[0];
            // An already built entry is returned unchanged, so onPostExecute only tries to draw
            // it.
            if (renderer.drawable != null)
                return renderer;

            Adventure adventure = renderer.adventure;
            adventure.loadInfo(false);

            int color = adventure.getPreviewColor();
            int colorLine = Color.argb(150, Color.red(color), Color.green(color), Color.blue(color));

            Style.Builder builder = Style.builder();
            builder.strokeColor(colorLine);
            builder.strokeWidth(8f);
            builder.fixed(true);
            builder.cap(org.oscim.backend.canvas.Paint.Cap.ROUND);
            builder.generalization(4);

            ArrayList<GeoPoint> points = adventure.getGeoPoints();
            if (points.size() == 0)
                adventure.setVisible(false);
            else {
                LineDrawable drawable = new LineDrawable(points);
                drawable.setStyle(builder.build());
                renderer.drawable = drawable;
            }

            return renderer;
        }
    }

}
