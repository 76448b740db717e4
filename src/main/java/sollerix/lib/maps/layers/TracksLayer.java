/*
 * Draws the app's tracks as vector lines on the map and opens an info window for a track when one
 * of its lines is tapped. refresh() empties the layer and starts a TracksLoader, which builds a
 * Renderer per track on a one-thread executor and hands each finished one to the main thread,
 * where update(Renderer) adds its drawables. Each Renderer's added flag records whether its
 * drawables are currently in the VectorLayer, and show(), hide(), clear() and update(Renderer) all
 * keep that flag in step. The synchronized methods and the loader's add() share the layer's
 * monitor, so a new refresh() cuts off an older loader.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.db.lib.Projection;
import sollerix.lib.maps.data.adventures.TrackInfoView;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.providers.ExtendedOverlayItem;
import sollerix.lib.maps.providers.InfoWindow;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Project;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.Tracks;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.android.MapView;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.Style;

public class TracksLayer extends VectorLayer {

    private final MapView mapView;
    private final Renderers renderers;
    /**
     * Read once from the app implementation; when true, favourite tracks are loaded in a second
     * pass and count as drawable even when hidden.
     */
    private final boolean needsFavourite;
    /**
     * When true only favourite tracks are shown; set through setTracking.
     */
    private boolean favourite;
    private final OnItemGestureListener<Track> mOnItemGestureListener;
    private final Point mTmpPoint = new Point();
    /**
     * The current loader; a loader whose add() finds it has been replaced stops and drops its
     * remaining results.
     */
    private TracksLoader loader;

    public TracksLayer(MapView mapView, OnItemGestureListener<Track> listener) {
        super(mapView.map());
        this.mapView = mapView;
        needsFavourite = AppBase.instance().getAppImplementation().needsFavouriteTracks();
        renderers = new Renderers();
        mOnItemGestureListener = listener;
        // Loading starts at once, so the layer fills in asynchronously after construction.
        refresh();
    }

    /**
     * Replacing the loader under the layer lock means an older loader waiting in add() sees the
     * new one and stops.
     */
    public synchronized void refresh() {
        setEnabled(Preferences.instance().getAdventuresVisible());
        clear();
        loader = new TracksLoader(this);
        loader.post();
    }

    /**
     * Re-filters what is drawn: hide() removes every added renderer and show() adds back those
     * that pass the new favourite filter.
     */
    public void setTracking(boolean bTracking) {
        favourite = bTracking;
        hide();
        show();
    }

    /**
     * Does nothing when the config supports signs, and nothing when the state is unchanged;
     * otherwise toggling adds or removes the drawables.
     */
    public void setEnabled(boolean enable) {

        if (Shared.getConfig().supportsSigns()) {
            return;
        }

        if (super.isEnabled() == enable) {
            return;
        }

        super.setEnabled(enable);

        if (enable) {
            show();
        } else {
            hide();
        }
    }

    /**
     * Removes every added drawable, then empties both the VectorLayer's drawable list and the
     * renderer list; renderers still queued for the main thread are later ignored by
     * update(Renderer) because they are no longer listed.
     */
    public synchronized void clear() {
        for (Renderer renderer : renderers) {
            if (renderer.added) {
                for (LineDrawable drawable : renderer.drawables) {
                    super.remove(drawable);
                }
                renderer.added = false;
            }
        }
        mDrawables.clear();
        renderers.clear();
        super.update();
    }

    /**
     * Runs on the main thread for each renderer the loader finishes. Nothing is added while the
     * layer is disabled; show() picks those renderers up when it is enabled.
     */
    private synchronized void update(Renderer renderer) {

        if (!super.isEnabled()) {
            return;
        }

        // This path applies the favourite-only filter used by show(), and skips renderers that
        // are no longer in the list.
        if (!renderer.added && renderer.hasData() && renderers.contains(renderer)
                && (!favourite || renderer.track.isFavorite())) {
            renderer.added = true;
            for (LineDrawable drawable : renderer.drawables) {
                super.add(drawable);
            }
            super.update();
        }
    }

    private synchronized void hide() {
        for (Renderer renderer : renderers) {
            if (renderer.added) {
                for (LineDrawable drawable : renderer.drawables) {
                    super.remove(drawable);
                }
                renderer.added = false;
            }
        }
        super.update();
    }

    /**
     * A renderer is drawn only if it is not yet added, has drawables with a visible or
     * needed-favourite track, and, in favourite mode, its track is a favourite.
     */
    private synchronized void show() {
        for (Renderer renderer : renderers) {
            if (!renderer.added && renderer.hasData() && (!favourite || renderer.track.isFavorite())) {
                for (LineDrawable drawable : renderer.drawables) {
                    super.add(drawable);
                }
                renderer.added = true;
            }
        }
        super.update();
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        if (g instanceof Gesture.Tap) {
            return  activateSelectedItems(e, mActiveItemSingleTap);
        }
        return false;
    }

    /**
     * Styles are rebuilt rather than edited: every field of the old style is copied into a builder
     * and only the stroke width is replaced.
     */
    private void setSize(LineDrawable[] drawables, float size) {
        for (LineDrawable drawable : drawables) {
            Style style = drawable.getStyle();
            Style.Builder builder = Style.builder()
                    .strokeWidth(size)
                    .strokeColor(style.strokeColor)
                    .fillColor(style.fillColor)
                    .fillAlpha(style.fillAlpha)
                    .buffer(style.buffer)
                    .scaleZoomLevel(style.scalingZoomLevel)
                    .generalization(style.generalization)
                    .cap(style.cap)
                    .fixed(style.fixed)
                    .strokeIncrease(style.strokeIncrease)
                    .blur(style.blur)
                    .stipple(style.stipple)
                    .stippleColor(style.stippleColor)
                    .stippleWidth(style.stippleWidth)
                    .texture(style.texture)
                    .heightOffset(style.heightOffset)
                    .randomOffset(style.randomOffset);
            drawable.setStyle(builder.build());
        }
    }

    /**
     * Highlights the tapped track at 1.5 times its width, so width 4 becomes 6, and opens a
     * TrackInfoView; closing it sets the track's own width back.
     */
    private final ActiveItem mActiveItemSingleTap = new ActiveItem() {

        @Override
        public boolean run(int index, TrackPoint trackPoint, float x, float y) {

            if (mOnItemGestureListener == null) {
                return false;
            }

            Renderer renderer = renderers.get(index);
            Track track = renderer.track;
            setSize(renderer.drawables, 1.5f * track.getWidth());

            final Track clicked = track;
            // This is the VectorLayer's redraw, not update(Renderer).
            update();

            // Anchors the window at the matched point on the track, or at the tap position when no
            // point was matched.
            GeoPoint geoPoint = trackPoint == null ? mapView.map().viewport().fromScreenPoint(x, y) : trackPoint.getGeoPoint();
            TrackInfoView trackInfoView = new TrackInfoView(mapView);

            trackInfoView.setTrack(track);
            trackInfoView.setInfoViewEventListener(new InfoWindow.InfoViewEventListener() {

                @Override
                public void onClose() {
                    setSize(renderer.drawables, clicked.getWidth());
                    update();
                }
            });

            trackInfoView.open(new ExtendedOverlayItem(track.getName(), null, geoPoint), null);

            return true;
        }
    };

    /**
     * Taps are ignored while the layer is disabled, a path is being edited or tracking runs.
     */
    protected boolean activateSelectedItems(MotionEvent e, ActiveItem task) {

        if (!super.isEnabled() || PathEditor.isInEdit() || Tracker.tracking()) {
            return false;
        }

        if (!super.isEnabled()) {
            return false;
        }

        if (renderers == null) {
            return false;
        }

        final int size = renderers.size();
        if (size == 0) {
            return false;
        }

        // Shifts the tap into coordinates relative to the map centre so it can be compared with
        // the toScreenPoint results below.
        int eventX = (int) e.getX() - mMap.getWidth() / 2;
        int eventY = (int) e.getY() - mMap.getHeight() / 2;
        // Tracks whose bounding box does not meet this box are skipped without testing their
        // segments.
        BoundingBox hitBox = mMap.getBoundingBox(128);
        int index = -1;
        int distIndex = -1;
        double eventXY = -Double.MAX_VALUE;
        // Squared pixel distance, so the fallback radius is 50 px.
        double mindist = 50 * 50;
        GeoPoint geoPoint = mMap.viewport().fromScreenPoint(e.getX(), e.getY());
        TrackPoint trackPoint = null;
        TrackPoint p = new TrackPoint(geoPoint);

        // A segment within 30 px wins; otherwise the nearest one within 50 px is taken
        for (int i = 0; i < size; ++i) {
            if (!renderers.get(i).hasData()) {
                continue;
            }
            Track item = renderers.get(i).track;
            if (!hitBox.intersects(item.getBoundingBox())) {
                continue;
            }
            List<TrackPoint> trackPoints = item.getPoints();
            // Each segment is tested with the point Projection.getProjectedPoint gives for the tap
            // between points j-1 and j; a track with fewer than two points is never matched.
            for (int j = 1; j < trackPoints.size(); ++j) {
                TrackPoint h = Projection.getProjectedPoint(p, trackPoints.get(j - 1), trackPoints.get(j));
                mMap.viewport().toScreenPoint(h.getGeoPoint(), mTmpPoint);
                float dx = (float) (mTmpPoint.x - eventX);
                float dy = (float) (mTmpPoint.y - eventY);

                // Among hits inside the 60 by 60 px box, the one lowest on screen (largest y)
                // wins, whichever track it lies on.
                if (dx >= -30 && dy >= -30 && dx <= 30 && dy <= 30) {
                    if (mTmpPoint.y > eventXY) {
                        eventXY = mTmpPoint.y;
                        index = i;
                        trackPoint = h;
                    }
                }

                // The distance fallback only runs until a box hit is found. Example: dx 20, dy 40
                // misses the box since 40 > 30, but 400 + 1600 = 2000 is under 2500, so that track
                // becomes the candidate and mindist shrinks to 2000.
                if (index < 0) {
                    double len = dx * dx + dy * dy;
                    if (len > mindist) {
                        continue;
                    }
                    mindist = len;
                    distIndex = i;
                    trackPoint = h;
                }
            }
        }
        if (index < 0) {
            index = distIndex;
        }
        // The map is re-rendered only when the task handles the tap.
        if (index >= 0 && task.run(index, trackPoint, e.getX(), e.getY())) {
            mMap.render();
            return true;
        }
        return false;
    }

    protected boolean onSingleTapUpHelper(int index, Track item) {
        return mOnItemGestureListener.onItemSingleTapUp(index, item);
    }

    public interface ActiveItem {
        boolean run(int index, TrackPoint trackPoint, float x, float y);
    }

    public interface OnItemGestureListener<T> {
        boolean onItemSingleTapUp(int index, T item);
    }

    private static class Renderers extends ArrayList<Renderer> {
    }

    /**
     * Pairs a track with its built drawables; drawables stays null when the track could not be
     * rendered.
     */
    private static class Renderer {
        boolean needsFavourite;
        Track track;
        LineDrawable[] drawables;
        boolean added;

        Renderer(Track track, boolean needsFavourite) {
            this.track = track;
            this.needsFavourite = needsFavourite;
        }

        /**
         * A renderer counts as drawable only with drawables and a visible track, or a favourite
         * one when favourites are needed.
         */
        boolean hasData() {
            return drawables != null && (track.isVisible() || (needsFavourite && track.isFavorite()));
        }
    }

    /**
     * Builds renderers off the main thread. layer is static, so the handler below forwards to the
     * layer of the most recently constructed loader.
     */
    private static class TracksLoader implements Runnable {
        private final Renderers renderers;
        private static TracksLayer layer;
        private ExecutorService executor;

        /**
         * Bound to the main looper, so update(Renderer) and the VectorLayer changes run on the UI
         * thread.
         */
        private static final Handler progressHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                Renderer renderer = (Renderer) msg.obj;
                layer.update(renderer);
            }
        };

        TracksLoader(TracksLayer layer) {
            TracksLoader.layer = layer;
            renderers = layer.renderers;
        }

        /**
         * Each loader gets its own one-thread executor, shut down when run() ends.
         */
        private void post() {
            executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        /**
         * Returns false once a newer refresh() has replaced this loader, which makes run() stop.
         * Renderers without drawables are still listed but get no draw message.
         */
        private boolean add(Renderer renderer) {
            synchronized (layer) {
                if (layer.loader != this) {
                    return false;
                }
                renderers.add(renderer);
            }
            if (renderer.drawables != null) {
                progressHandler.sendMessage(progressHandler.obtainMessage(-1, renderer));
            }
            return true;
        }

        @Override
        public void run() {
            try {
                // With no selected project (0) the tracks from Tracks(true) are loaded; otherwise
                // the project's tracks, with any track of another project skipped.
                long projectId = Project.getSelectedId();
                for (Track track : projectId == 0 ? new Tracks(true) : new Tracks(projectId)) {
                    if (projectId != 0 && projectId != track.getProject()) {
                        continue;
                    }
                    Renderer renderer = new Renderer(track, layer.needsFavourite);
                    ITrackRenderer trackRenderer = TrackRenderer.create(track);
                    if (trackRenderer.isValid()) {
                        renderer.drawables = trackRenderer.getDrawables();
                    } else {
                        // A track that cannot be rendered is marked hidden.
                        track.setVisible(false);
                    }
                    if (!add(renderer)) {
                        break;
                    }
                }
                // A second pass adds the tracks from Tracks(false, true) when favourites are
                // needed.
                if (layer.needsFavourite) {
                    for (Track track : new Tracks(false, true)) {
                        Renderer renderer = new Renderer(track, layer.needsFavourite);
                        ITrackRenderer trackRenderer = TrackRenderer.create(track);
                        if (trackRenderer.isValid()) {
                            renderer.drawables = trackRenderer.getDrawables();
                        } else {
                            track.setVisible(false);
                        }
                        if (!add(renderer)) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // A failure ends loading, but the executor is still shut down and the final redraw
                // still posted.
                e.printStackTrace();
            }

            executor.shutdown();
            executor = null;

            // One last VectorLayer redraw on the main thread, 250 ms after loading ends.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    TracksLoader.layer.update();
                }
            }, 250);
        }
    }
}
