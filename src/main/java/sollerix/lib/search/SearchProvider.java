/*
 * Runs an area search for trails. start takes the current map bounds, scans trails on a background
 * thread while running stays true, then posts the hits to the main thread, where show adds a line
 * and a marker for each. A tap on a marker calls save, which marks the trail visible in memory and
 * in the adventures table, notifies onSave and then calls stop. stop clears running, which makes
 * both the scan and a pending show give up, and then calls onClose. All messages go through the
 * listener, so nothing is shown while it is unset.
 */
package sollerix.lib.search;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.layers.RelatedAdventuresPointsLayer;
import sollerix.lib.maps.layers.SvgBitmap;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import org.oscim.android.MapView;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;

/**
 * Searches the visible map area for the trails of the selected regions, the ones hidden by a
 * region filter included, and shows them on the search layers while the map's other layers are
 * off. Tapping a trail's marker makes it visible again: it is saved, handed to the listener's
 * onSave, and the search closes.
 */
public class SearchProvider {

    public interface SearchListener {
        Activity getActivity();

        void onAlertMessage(String message);

        void onClose();

        void onMessage(String message);

        void onSave(Adventure adventure);
    }

    private final MapView mapView;
    private final SearchPointsLayer pointsLayer;
    private final SearchLinesLayer linesLayer;
    /**
     * Main-thread handler that hands the scan results back to the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SearchListener listener;
    /**
     * Volatile because the worker thread reads it while the UI thread may clear it in stop.
     */
    private volatile boolean running;

    public SearchProvider(MapView mapView, SearchPointsLayer pointsLayer, SearchLinesLayer linesLayer) {
        this.mapView = mapView;
        this.pointsLayer = pointsLayer;
        this.linesLayer = linesLayer;
        // A single tap saves the trail; a long press returns false, so it is not consumed.
        pointsLayer.setOnItemGestureListener(new RelatedAdventuresPointsLayer.OnItemGestureListener<AdventureMarker>() {
            @Override
            public boolean onItemSingleTapUp(int index, AdventureMarker item) {
                save(item.getAdventure());
                return true;
            }

            @Override
            public boolean onItemLongPress(int index, AdventureMarker item) {
                return false;
            }
        });
    }

    public void setSearchListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * Trails are read on a worker thread and drawn on the main thread; a trail counts as in the
     * area when its centre is.
     */
    public void start() {
        running = true;
        // The bounds are read once on the calling thread, so moving the map later does not change
        // this search.
        final BoundingBox box = mapView.map().getBoundingBox(0);
        message(R.string.msg_search_running, "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Adventures found = new Adventures();
                for (Adventure adventure : new Adventures(false, false, Shared.getConfig().selectedTags().getIds())) {
                    // Checking running before each trail lets stop end the scan early, and nothing
                    // is posted then.
                    if (!running) {
                        return;
                    }
                    if (box.contains(new GeoPoint(adventure.getCenterLatitude(), adventure.getCenterLongitude()))) {
                        // Only trails inside the box have their info loaded, on the worker thread,
                        // before they are drawn.
                        adventure.loadInfo(false);
                        found.add(adventure);
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        show(found);
                    }
                });
            }
        }).start();
    }

    public void stop() {
        running = false;
        if (listener != null) {
            listener.onClose();
        }
    }

    private void show(Adventures found) {
        // A stop between the scan and this post, or a missing listener, discards the results.
        if (!running || listener == null) {
            return;
        }
        if (found.size() == 0) {
            listener.onAlertMessage(listener.getActivity().getString(R.string.label_no_adventures));
            return;
        }
        for (Adventure adventure : found) {
            linesLayer.addAdventure(adventure);
            AdventureMarker marker = new AdventureMarker(adventure);
            marker.setMarker(SvgBitmap.createAdventureMapBitmap(adventure, SvgBitmap.ViewType.Map));
            pointsLayer.addItem(marker);
        }
        // For example, three hits give the text of label_found_many followed by " 3".
        message(found.size() == 1 ? R.string.label_found_one : R.string.label_found_many, " " + found.size());
    }

    private void save(Adventure adventure) {
        adventure.setVisible(true);
        SqlDatabase db = Database.openAdventuresWriteble();
        ContentValues values = new ContentValues();
        values.put("visible", 1);
        // The row is found by the trail's database id, and visible is stored as 1 to match the
        // in-memory flag.
        db.update("adventures", values, "_id = ?", new String[]{String.valueOf(adventure.getDbId())});
        db.close();
        if (listener != null) {
            listener.onSave(adventure);
        }
        // Saving ends the search, so onClose always follows onSave.
        stop();
    }

    private void message(int textId, String suffix) {
        if (listener != null) {
            listener.onMessage(listener.getActivity().getString(textId) + suffix);
        }
    }
}
