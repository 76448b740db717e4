/*
 * Supplies a track's line drawables and reports whether it is valid.
 */
package sollerix.lib.maps.layers;

import org.oscim.layers.vector.geometries.LineDrawable;

public interface ITrackRenderer {
    public LineDrawable[] getDrawables();
    public boolean isValid();
}
