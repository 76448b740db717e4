/*
 * Draws at most one area as a translucent yellow polygon on a vector layer and removes it again 30
 * seconds later. setArea replaces any earlier polygon and restarts the timer, while clearPath
 * removes the polygon and forgets the area; passing null to setArea clears. The selected flag is
 * only stored and read back here.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Area;

import android.graphics.Color;
import android.os.Handler;

import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;

public class AreaLayer extends VectorLayer {
    /**
     * Built once and shared by each polygon: yellow fill at alpha 0.2, with a stroke of width 4 in
     * the same colour.
     */
    private final Style mAreaStyle;
    private PolygonDrawable drawable;
    private Area area;
    private Handler hideHandler;
    private Runnable hideRunnable;
    private boolean selected;


    public AreaLayer(Map map) {
        this(map, null);
    }

    public AreaLayer(Map map, Area a) {
        super(map);
        int color = Color.parseColor("#FFDD00");

        Style.Builder areaStyleBuilder = Style.builder();
        areaStyleBuilder.fillColor(color);
        areaStyleBuilder.fillAlpha(0.2f);
        areaStyleBuilder.strokeColor(color);
        areaStyleBuilder.strokeWidth(4f);
        mAreaStyle = areaStyleBuilder.build();
        setArea(a);
    }

    public void setArea(Area a) {
        if(a == null) {
            // clear while the current area is still set, so the drawable is removed
            clearPath();
            return;
        }
        // The area is assigned before clearing the old timer, and the previous drawable is
        // removed here so only one polygon stays on the layer.
        area = a;
        cancelHandler();
        if(drawable != null)
            super.remove(drawable);

        // The polygon follows the area's geo points in their given order.
        drawable = new PolygonDrawable(area.getPoints().getGeoPoints());
        drawable.setStyle(mAreaStyle);
        super.add(drawable);
        super.update();

        // hide the area again after 30 seconds
        hideHandler = new Handler();
        hideRunnable = new Runnable() {

            public void run() {
                // If the area was already cleared, for example by setArea(null), which does not
                // cancel the timer, this returns without doing anything.
                clearPath();
            }
        };
        hideHandler.postDelayed(hideRunnable, 30000);
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean value) {
      selected = value;
    }

    public void reset() {
        super.update();
    }

    /**
     * Removing the pending hide stops an older timer from clearing a newer area before its 30
     * seconds are up.
     */
    private void cancelHandler() {
        if (hideHandler == null)
            return;
        hideHandler.removeCallbacks(hideRunnable);
        hideHandler = null;
        hideRunnable = null;
    }

    public void clearPath() {
       // With no area set, it neither touches the drawable nor triggers an update.
       if(area == null)
           return;
       area = null;
       if(drawable != null)
           super.remove(drawable);
       drawable = null;
       super.update();
   }

}
