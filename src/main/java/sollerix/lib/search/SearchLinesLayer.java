/*
 * Draws search-result trails as white lines on a vector layer. It keeps its own list of the
 * drawables so that clear removes exactly what addAdventure put in. Both methods are synchronized
 * and call update after changing the layer.
 */
package sollerix.lib.search;

import sollerix.lib.maps.data.adventures.Adventure;

import android.graphics.Color;

import java.util.ArrayList;

import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.Drawable;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;

/**
 * The lines of the trails a SearchProvider finds, drawn like related trails.
 */
public class SearchLinesLayer extends VectorLayer {

    private final ArrayList<Drawable> lines = new ArrayList<>();
    /**
     * One style shared by every line of this layer: opaque white, width 3, round caps.
     */
    private final Style style = Style.builder().strokeColor(Color.argb(255, 255, 255, 255)).strokeWidth(3)
            .fixed(true).cap(Paint.Cap.ROUND).generalization(4).build();

    public SearchLinesLayer(Map map) {
        super(map);
    }

    /**
     * Adds the trail's line; its points must be loaded. A trail without points draws nothing.
     */
    public synchronized void addAdventure(Adventure adventure) {
        ArrayList<GeoPoint> points = adventure.getGeoPoints();
        // A line needs at least two points, so a trail with a single point is skipped as well.
        if (points.size() < 2) {
            return;
        }
        LineDrawable line = new LineDrawable(points, style);
        lines.add(line);
        super.add(line);
        super.update();
    }

    public synchronized void clear() {
        // Only the lines tracked in the list are removed from the layer, and then the list is
        // emptied.
        for (Drawable line : lines) {
            super.remove(line);
        }
        lines.clear();
        super.update();
    }
}
