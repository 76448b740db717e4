/*
 * Shows the device position on the map through one of two location renderers: one for tracking
 * mode and one for normal mode, with the base class's mRenderer pointing at whichever is active.
 * Position updates go through setLocation, which converts coordinates and feeds only the active
 * renderer. It also keeps the last point so that switching modes with setTracking can replay it
 * into the newly selected renderer. Colour, accuracy and bitmap settings are applied to both
 * renderers, so they stay consistent whichever mode is active.
 */
package sollerix.lib.maps.layers.location;

import sollerix.lib.maps.layers.Compass;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.MercatorProjection;
import org.oscim.layers.Layer;
import org.oscim.map.Map;
import org.oscim.renderer.atlas.TextureAtlas;
import org.oscim.renderer.atlas.TextureRegion;
import org.oscim.renderer.bucket.TextureItem;

public class TnLocationLayer extends Layer {
    /**
     * Most recent non-null point passed to setLocation; it stays null until the first one arrives.
     */
    private TrackPoint lastPoint;
    /**
     * Selects which renderer setPosition updates and which one mRenderer points to.
     */
    private boolean tracking;
    public final LocationTrackingRenderer normalRenderer;
    public final LocationTrackingRenderer trackingRenderer;
    //============================================================================================
    // Konstruktor-Methode
    public TnLocationLayer(Map map, Compass compass) {
        super(map);

        CanvasAdapter.getScale();
        // The constructor uses this one preference colour for both the accuracy circle and the
        // indicator; setColor can later give them different colours.
        int color = Preferences.instance().getGpsPointerColor();

        normalRenderer = new LocationTrackingRenderer(map);
        normalRenderer.setAccuracyColor(color);
        normalRenderer.setIndicatorColor(color);
        normalRenderer.setBillboard(false);

        trackingRenderer = new LocationTrackingRenderer(map);
        trackingRenderer.setAccuracyColor(color);
        trackingRenderer.setIndicatorColor(color);
        trackingRenderer.setBillboard(false);

        mRenderer = normalRenderer;
    }
    //============================================================================================
    // Einstellung des Tracking-Modus
    public void setTracking(boolean enable){
        if (this.tracking == enable) return;
        // The layer is disabled while the renderer is swapped and restored to its previous state
        // afterwards, so the switch never happens while the layer is enabled.
        boolean wasEnabled = isEnabled();
        // The base setEnabled is called directly so the override's animate toggling on both
        // renderers is skipped during the swap.
        super.setEnabled(false);
        this.tracking = enable;
        mRenderer = enable ? trackingRenderer : normalRenderer;
        // Replays the stored point into the renderer that just became active, which otherwise
        // would have no position or an old one; with no point yet this does nothing.
        setLocation(lastPoint);
        super.setEnabled(wasEnabled);
    }
    //============================================================================================
    // Layer ein- bzw. ausschalten
    @Override
    public void setEnabled(boolean enabled) {
        // Returning on an unchanged state avoids restarting or stopping both renderers' animation
        // needlessly.
        if (enabled == isEnabled()) return;
        super.setEnabled(enabled);
        // Both renderers are toggled, not just mRenderer, so the inactive one is already in the
        // right state when setTracking swaps it in.
        normalRenderer.animate(enabled);
        trackingRenderer.animate(enabled);
    }
    //============================================================================================
    // Farbe für den Layer festlegen
    public void setColor(int color, int arrowColor){
        normalRenderer.setAccuracyColor(color);
        normalRenderer.setIndicatorColor(arrowColor);

        trackingRenderer.setAccuracyColor(color);
        trackingRenderer.setIndicatorColor(arrowColor);
    }
    //============================================================================================
    // Anzeigeoption für Lokalisierungsgenauigkeit
    public void setGpsAccuracy(boolean enabled){
        trackingRenderer.setGpsAccuracy(enabled);
        normalRenderer.setGpsAccuracy(enabled);
    }
    //============================================================================================
    // Option für Zeigerrotation (ohne Wirkung)
    public void setPointerRotation(boolean pointerRotation){

    }
    //============================================================================================
    // Einstellung des Shaders (ohne Wirkung)
    public void setShader(int shader){

    }
    //============================================================================================
    // Marker-Bitmaps für Tracking- und Normalmodus festlegen
    public void setBitmap(Bitmap tracking, Bitmap normal){
        // If either bitmap is null, neither renderer is changed.
        if (tracking == null || normal == null) return;

        // The texture region covers the whole bitmap, from (0,0) to its full width and height.
        TextureRegion region = new TextureRegion(new TextureItem(tracking),
                new TextureAtlas.Rect(0, 0, tracking.getWidth(), tracking.getHeight()));
        trackingRenderer.setTextureRegion(region);

        region = new TextureRegion(new TextureItem(normal),
                new TextureAtlas.Rect(0, 0, normal.getWidth(), normal.getHeight()));
        normalRenderer.setTextureRegion(region);
    }
    //============================================================================================
    // Setzen der Position
    public void setLocation(TrackPoint location) {
        // A null point is ignored and leaves lastPoint unchanged.
        if (location == null) return;
        setPosition(location.getLatitude(), location.getLongitude(),
                location.getBearing(), location.getAccuracy());
        // Stored after the update so setTracking can replay it later.
        lastPoint = location;
    }
    //============================================================================================
    // Position einstellen
    private void setPosition(double lat, double lon, float bearing, float accuracy){
        // The coordinates are projected to Mercator map coordinates, which are what the renderer's
        // setLocation takes.
        final double x = MercatorProjection.longitudeToX(lon);
        final double y = MercatorProjection.latitudeToY(lat);
        double radius = 0;

        // Accuracies below 5 give radius 0, so no accuracy circle is drawn. For example, 3 gives
        // 0, while 20 gives 20 divided by the ground resolution at that latitude.
        if (accuracy < 5){
            radius = 0;
        }
        else {
            // Dividing by the ground resolution at scale 1 turns the accuracy into map pixels at
            // scale 1, and that result depends on latitude.
            radius = accuracy / MercatorProjection.groundResolutionWithScale(lat, 1);
        }

        if (tracking) {
            trackingRenderer.setLocation(x, y, bearing, radius);
            trackingRenderer.animate(true);
        }
        else {
            normalRenderer.setLocation(x, y, bearing, radius);
            normalRenderer.animate(true);
        }
    }
    //============================================================================================
}
//--------------------------------------------------------------------------------------------------
