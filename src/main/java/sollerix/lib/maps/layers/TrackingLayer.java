/*
 * Draws the track being recorded or shown. Points are gathered into allPoints under its own lock,
 * and each refresh discards the current drawables and asks TrackRenderer for a new set built from
 * all stored points and the current color. Setting points, adding a point, changing color and
 * setPaused each call refresh. While paused, points are still stored but refresh returns early,
 * and the first setPaused(false) redraws everything stored.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPoints;

import android.graphics.Color;

import java.util.List;

import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.map.Map;

public class TrackingLayer extends VectorLayer {

    private int color = Color.parseColor("#005CE6");
    private boolean selected;
    /**
     * Serves as the lock for changes to the point list, and the same instance is handed to the
     * Track on refresh.
     */
    private final TrackPoints allPoints = new TrackPoints();
    private boolean paused;
    private LineDrawable[] drawables;

    public TrackingLayer(Map map) {
        super(map);
    }

    public void setColor(int color) {
        this.color = color;
        refresh();
    }

    public boolean getSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        // Only stores the flag; unlike setColor and setPaused, it does not redraw.
        this.selected = selected;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        refresh();
    }

    public void clearPath() {
        // Drawables are removed even when no points are held, and the emptiness check runs outside
        // the lock.
        clearDrawable();
        if (allPoints.isEmpty()) {
            return;
        }
        synchronized (allPoints) {
            allPoints.clear();
        }
    }

    public void setPoints(TrackPoints trackPoints) {
        synchronized (allPoints) {
            allPoints.clear();
            for (TrackPoint trackPoint : trackPoints) {
                // Null points and points without coordinates are skipped, so the stored list may
                // be shorter than the input.
                if (trackPoint == null || !trackPoint.hasCoordinates()) {
                    continue;
                }
                allPoints.add(trackPoint);
            }
        }
        refresh();
    }

    private void clearDrawable() {
        if (drawables != null) {
            for (LineDrawable drawable : drawables) {
                super.remove(drawable);
            }
            super.update();
            drawables = null;
        }
    }

    private void refresh() {
        if (paused) {
            return;
        }

        // Old lines are removed first, so with fewer than two points or an invalid renderer the
        // layer ends up empty rather than showing stale lines.
        clearDrawable();

        synchronized (allPoints) {
            if (allPoints.size() < 2) {
                return;
            }

            Track track = new Track(allPoints, color);
            ITrackRenderer renderer = TrackRenderer.create(track);

            if (!renderer.isValid()) {
                return;
            }

            drawables = renderer.getDrawables();
        }
        // Drawables are added to the layer after the lock is released.
        for (LineDrawable drawable : drawables) {
            super.add(drawable);
        }
        super.update();
    }

    /**
     * Replaces the points of the track layer with the given path points.
     */
    public void setPoints(List<GeoPoint> geoPoints) {
        synchronized (allPoints) {
            allPoints.clear();
            for (GeoPoint geoPoint : geoPoints) {
                // Every geo point is kept with no coordinate check, unlike the TrackPoints
                // overload.
                TrackPoint point = new TrackPoint(geoPoint.getLatitude(), geoPoint.getLongitude());
                allPoints.add(point);
            }
        }
        refresh();
    }

    /**
     * Adds point to the end of the line in track layer.
     */
    public void addPoint(TrackPoint point) {
        if (point == null || !point.hasCoordinates()) {
            return;
        }
        try {
            synchronized (allPoints) {
                allPoints.add(point);
            }
            if (paused) {
                return;
            }
            refresh();
        } catch (Exception ex) {
            // Any exception from storing or redrawing is written to the app's exception log file
            // instead of propagating to the caller.
            AppBase.instance().getCustomExceptionHandler().writeToFile(ex, TrackingLayer.class);
        }
    }

    public void addPoint(int lat, int lon) {
        TrackPoint point = new TrackPoint(lat, lon);
        addPoint(point);
    }

    /**
     * Reads the point list without taking the lock.
     */
    public List<GeoPoint> getPoints() {
        return allPoints.getGeoPoints();
    }

}
