/*
 * Draws one editable line on the map. setPoints replaces any current line with a new LineDrawable
 * styled by edit type, and clearPath, reset and refresh all remove it. The layer holds at most one
 * drawable at a time, kept in the drawable field so it can be removed later.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.editor.PathEditor;

import java.util.ArrayList;

import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;

public class TrackEditorLayer extends VectorLayer {

    private LineDrawable drawable;

    public TrackEditorLayer(Map map) {
        super(map);
    }

    /**
     * Both edit types share the stroke color; Measure draws at width 4 and every other type at
     * width 8. Fixed width, round caps and generalization 0 apply to both.
     */
    private Style getStyle(PathEditor.EditTypeEnum editType) {
        Style.Builder builder = Style.builder();
        if (editType == PathEditor.EditTypeEnum.Measure) {
            builder.strokeColor(0xFFBF0000);
            builder.strokeWidth(4);
        } else {
            builder.strokeColor(0xFFBF0000);
            builder.strokeWidth(8);
        }
        builder.fixed(true);
        builder.cap(Paint.Cap.ROUND);
        builder.generalization(0);
        return builder.build();
    }

    public void refresh() {
        clearPath();
    }

    public void setPoints(ArrayList<GeoPoint> geoPoints, PathEditor.EditTypeEnum editType) {
        // Removes the old line without a redraw, so the single update below covers both the
        // removal and the addition.
        clearPath(false);
        // With null or fewer than two points no line is added, but the update still runs, so the
        // previous line disappears from the map.
        if (geoPoints != null && geoPoints.size() > 1) {
            drawable = new LineDrawable(geoPoints);
            drawable.setStyle(getStyle(editType));
            super.add(drawable);
        }
        super.update();
    }

    public void reset() {
        clearPath();
    }

    public void clearPath() {
        clearPath(true);
    }

    public void clearPath(boolean doUpdate) {
        // The layer is disabled during removal and enabled again afterward, even when there was no
        // drawable. A caller that had disabled this layer therefore finds it enabled after any
        // clear.
        super.setEnabled(false);
        if (drawable != null) {
            super.remove(drawable);
            if (doUpdate) {
                super.update();
            }
            drawable = null;
        }
        super.setEnabled(true);
    }

}
