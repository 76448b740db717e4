/*
 * Embeds a small VTM map that shows an adventure, a POI, a position or a boundary with animated
 * camera moves. Construction inflates the layout, but the map is built only once the app is
 * initialized. It then binds the MapView and restores the saved position. Next it builds raster or
 * vector base layers for the map saved in Preferences and adds adventure and POI overlays on top.
 * Each show method clears those overlays before moving the camera, and onPause stores the current
 * position back to Preferences. When setup is skipped, map stays null and every public method
 * returns without acting.
 */
package sollerix.lib.controls;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.download.Boundary;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePoiMarker;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.AdventuresPointsLayer;
import sollerix.lib.maps.layers.PoisLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.TnBitmapTileLayer;
import sollerix.lib.maps.layers.TnVectorTileLayer;
import sollerix.lib.maps.map.MapSource;
import sollerix.lib.maps.map.Vector;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.maps.providers.MapTouchEvent;
import sollerix.lib.maps.providers.TnMapStorage;
import sollerix.lib.maps.providers.TnTileCache;
import sollerix.lib.maps.providers.VtmTileCache;
import sollerix.lib.settings.Preferences;
import sollerix.lib.theme.Themes;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.LocaleUtils;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import java.io.File;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.layers.TileGridLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.map.Map;
import org.oscim.renderer.MapRenderer;
import org.oscim.theme.IRenderTheme;
import org.oscim.theme.ThemeLoader;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.oscimap4.OSciMap4TileSource;

public class MiniMap extends RelativeLayout implements MapTouchEvent {
    private MapView mapView;
    private Map map;

    private TnMapStorage mapStorage;
    private TnTileCache cache;

    private TnBitmapTileLayer bitmapLayer;
    private TnVectorTileLayer baseLayer;
    private TnVectorTileLayer contoursLayer;
    private BuildingLayer buildingLayer;
    private LabelLayer labelLayer;
    private TileGridLayer gridLayer;


    private AdventureLayer adventuresLayer;
    private PoisLayer poisLayer;

    private MarkerSymbol defaultAdventureSymbol, defaultAdventureStartSymbol, defaultAdventureStopSymbol;

    /**
     * Default upper bound for animation time in milliseconds, and the starting value of
     * maxAminationDuration.
     */
    private final int ANIMATION_MAX = 3000;
    private int maxAminationDuration = ANIMATION_MAX;

    public MiniMap(Context context) {
        super(context);
        init(context);
    }

    public MiniMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MiniMap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MiniMap(Context context, AttributeSet attrs, int defStyle, int defStyles) {
        super(context, attrs, defStyle, defStyles);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.control_map, this, true);
        createMap();
    }

    public Map getMap() {
        return map;
    }

    public MapView getMapView() {
        return mapView;
    }

    /**
     * Uses the distance between the current center and the target directly as milliseconds,
     * clamped to 500..max. For example, 120 gives 500 and 10000 gives 3000 at the default max. The
     * floor is applied last, so a max set below 500 still yields 500.
     */
    private long getAnimationTime(MapPosition mapPosition, GeoPoint geoPoint) {
        double distance = mapPosition.getGeoPoint().distance(geoPoint);
        if (distance > maxAminationDuration)
            distance = maxAminationDuration;
        if (distance < 500)
            distance = 500;
        return (long) distance;
    }

    /**
     * Changes only the upper clamp in getAnimationTime. The fixed-time moves keep their own 1000
     * ms.
     */
    public void setMaxAnimationDuration(int ms) {
        maxAminationDuration = ms;
    }

    public void showAdventure(Adventure adventure) {
        if (map == null)
            return;

        // An adventure with no points only clears the overlays and leaves the camera where it is.
        if (adventure.getPoints().size() == 0) {
            reset();
        } else {
            // POIs are dropped and the adventure is replaced. The boundary is widened by
            // extendPercent before the camera frames it.
            poisLayer.removeAllItems(true);
            adventuresLayer.setAdventure(adventure);

            Boundary boundary = adventure.getBoundary().extendPercent();
            map.animator().animateTo(getAnimationTime(map.getMapPosition(), boundary.getCenterPoint()), boundary);
        }
    }

    public void showPoi(Poi poi) {
        // Defaults to zoom level 16.
        showPoi(poi, 16);
    }

    public void showPoi(Poi poi, int zoomLevel) {
        if (map == null)
            return;

        // Clears the overlays before the coordinate check, so a POI without coordinates still
        // leaves the map empty.
        reset();

        // A latitude or longitude of exactly 0 is taken as unset, and the camera does not move.
        if (poi.getLatitude() == 0 || poi.getLongitude() == 0)
            return;

        poisLayer.addPoi(poi);
        map.render();

        MapPosition mapPosition = map.getMapPosition();
        mapPosition.setPosition(poi.getLatitude(), poi.getLongitude());
        mapPosition.setZoomLevel(zoomLevel);

        // The position was already moved onto the POI, so the measured distance is about zero and
        // the time falls to the 500 ms floor.
        map.animator().animateTo(getAnimationTime(mapPosition, poi.getGeoPoint()), mapPosition);
    }

    public void showPosition(TrackPoint trackPoint) {
        if (trackPoint == null || map == null)
            return;
        // Keeps the current zoom and only moves the center to the track point.
        MapPosition mapPosition = map.getMapPosition();
        mapPosition.setPosition(trackPoint.getGeoPoint());

        showPosition(mapPosition);
    }

    public void showPosition(MapPosition mapPosition) {
        if (map == null)
            return;

        reset();

        // Uses a fixed 1000 ms instead of getAnimationTime.
        map.animator().animateTo(1000, mapPosition);
    }

    public void showBoundary(Boundary boundary) {
        if (map == null)
            return;

        reset();

        map.animator().animateTo(getAnimationTime(map.getMapPosition(), boundary.getCenterPoint()), boundary);
    }

    public void onResume() {
        if (mapView != null)
            mapView.onResume();
    }

    /**
     * Each layer is checked separately, since the layers stay null when createMap returned early.
     */
    private void reset() {
        if (map == null)
            return;

        if (poisLayer != null)
            poisLayer.removeAllItems(true);

        if (adventuresLayer != null)
            adventuresLayer.setAdventure(null);

    }

    public void onPause() {
        if (mapView != null)
            mapView.onPause();

        // The position is saved after pausing, so the next construction restores this view in
        // registerMapView.
        saveLastLocation();
    }

    private void saveLastLocation() {
        if (map == null)
            return;

        MapPosition mapPosition = new MapPosition();
        // Reads the viewport into a fresh MapPosition, which is then stored for registerMapView to
        // restore.
        map.viewport().getMapPosition(mapPosition);

        Preferences.setMapPosition(mapPosition);
    }

    private void createMap() {
        // Without an initialized app nothing is built, so mapView, map and all layers stay null.
        if (!AppBase.instance().isInitialized())
            return;

        defaultAdventureSymbol = SvgBitmap.createAdventureMapBitmap(null, SvgBitmap.ViewType.Map);
        defaultAdventureStartSymbol = this.createMapSymbol("adventures/flag_start", MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER);
        defaultAdventureStopSymbol = this.createMapSymbol("adventures/flag_stop", MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER);

        mapView = findViewById(R.id.mapView);
        // Must come before changeMap, which returns at once while map is still null.
        registerMapView(mapView);
        changeMap(Preferences.getMapName());

        // The overlays are appended after changeMap has inserted the base layers at the front, so
        // they draw above them.
        adventuresLayer = new AdventureLayer(map);
        map.layers().add(adventuresLayer);

        poisLayer = new PoisLayer(mapView, poisGestureListener);
        map.layers().add(poisLayer);
    }


    private void changeMap(String mapId) {
        if (map == null)
            return;

        if (!AppBase.instance().isInitialized())
            return;

        // Stores the chosen id, so later reads of Preferences.getMapName return it.
        Preferences.setMapName(mapId);

        MapItem item = MapSource.instance().getMap(mapId);
        // Raster maps use a tile grid under a bitmap tile layer, with their own storage and a
        // cache attached to the MapItem.
        if (item.getMapType() == Shared.MapType.Raster) {
            MapRenderer.setBackgroundColor(0xFFC1C5BE);

            mapStorage = new TnMapStorage();
            cache = new TnTileCache(mapStorage, item);
            cache.setCacheSize(16 * 1024);
            item.setCache(cache);

            gridLayer = new TileGridLayer(map, 0xFFB6B6B3, 2.4f, 12);

            bitmapLayer = new TnBitmapTileLayer(map, item, 4);
            bitmapLayer.setOnMapTouchEvent(this);

            // The grid at index 0 and the bitmap at index 1 keep the grid beneath the tiles.
            addLayrer(0, gridLayer);
            addLayrer(1, bitmapLayer);

        } else {
            // Vector maps drop the raster storage and cache references.
            if (cache != null) {
                cache = null;
            }
            mapStorage = null;

            MapRenderer.setBackgroundColor(0xFFF3F3EF);
            TileSource tileSource;
            int index = 0;
            // VectorVtm maps read OSciMap4 tiles through a local tile cache. Other vector maps
            // read the map file at the item path, preferring the device language.
            if (item.getMapType() == Shared.MapType.VectorVtm) {
                OSciMap4TileSource src = new OSciMap4TileSource();
                tileSource = src;
                VtmTileCache tileCache = new VtmTileCache(this.getContext(), "osm", Shared.getConfig().applicationTag() + ".map");
                tileCache.setCacheSize(4 * 1024);
                src.setCache(tileCache);
            } else {
                MapFileTileSource src = new MapFileTileSource();
                tileSource = src;
                src.setPreferredLanguage(LocaleUtils.getLocale().getLanguage());
                src.setMapFile(item.getPath());

                // When a contours file is found for the map path, it gets its own vector layer at
                // index 1.
                File file = Vector.getContoursFile(item.getPath());
                if (file != null) {
                    src = new MapFileTileSource();
                    src.setMapFile(file.getAbsolutePath());
                    contoursLayer = new TnVectorTileLayer(map, src);
                    index = 1;
                }
            }

            baseLayer = new TnVectorTileLayer(map, tileSource);
            baseLayer.setOnMapTouchEvent(this);

            buildingLayer = new BuildingLayer(map, baseLayer);
            labelLayer = new LabelLayer(map, baseLayer);

            addLayrer(0, baseLayer);
            if (contoursLayer != null)
                addLayrer(1, contoursLayer);
            // Index trace: without contours, index is 0, so buildings go to 1 and labels to 2.
            // With contours, index is 1, so they go to 2 and 3, which keeps labels above the rest.
            addLayrer(++index, buildingLayer);
            addLayrer(++index, labelLayer);

            setTheme(item);
        }

        MapPosition pos = map.getMapPosition();
        // Clamps the zoom to what the map supports. A view at 18 on a map with a maximum of 16 is
        // moved to 16.
        if (pos.zoomLevel > item.getMaximumZoomLevel()) {
            pos.setZoomLevel(item.getMaximumZoomLevel());
            map.setMapPosition(pos);
        }

        // Drops the tiles drawn from the old source and redraws with the new layers.
        map.clearMap();
        map.updateMap(true);
    }

    private void setTheme(MapItem item) {
        if (map == null)
            return;

        // Raster maps take no render theme.
        if (item.getMapType() == Shared.MapType.Raster)
            return;

        IRenderTheme theme = ThemeLoader.load(Themes.DEFAULT);
        // Text size in the default theme is scaled by the vector font preference.
        theme.scaleTextSize(Preferences.instance().getVectorMapFont());
        map.setTheme(theme, true);
    }

    private void addLayrer(int n, org.oscim.layers.Layer layrer) {
        if (map == null)
            return;
        map.layers().add(n, layrer);

    }

    /**
     * Appends at the current end, so a layer added here goes above the overlays added in
     * createMap.
     */
    public void addLayrer(org.oscim.layers.Layer layrer) {
        if (map == null)
            return;
        int pos = map.layers().size();
        map.layers().add(pos, layrer);
    }

    private final void registerMapView(MapView mapView) {
        map = mapView.map();
        MapPosition mapPosition = Preferences.getMapPosition();
        // A saved latitude or longitude of 0 counts as no saved position. The view then animates
        // to the stored adventure boundary, if there is one, posted through a Handler to run one
        // second later.
        if (mapPosition.getLatitude() == 0.0f || mapPosition.getLongitude() == 0.0f) {
            Boundary boundary = Preferences.instance().getAdventureBoundary();
            if (boundary != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        map.animator().animateTo(1000, boundary);
                    }
                }, 1000);
            }
        } else {
            map.setMapPosition(mapPosition);
        }
    }

    private MarkerSymbol createMapSymbol(String resource, MarkerSymbol.HotspotPlace place) {
        AndroidBitmap bitmap = SvgBitmap.createMapBitmap(resource, SvgBitmap.ViewType.Medium);
        // Returns null when the SVG bitmap cannot be made, which leaves that symbol unset.
        if (bitmap == null)
            return null;
        return new MarkerSymbol(bitmap, place);
    }
    private AdventureGestureListener adventureMarkerGestureListener = new AdventureGestureListener();

    private class AdventureGestureListener implements AdventuresPointsLayer.OnItemGestureListener<AdventureMarker> {
        @Override
        public boolean onItemSingleTapUp(int index, int type, AdventureMarker item) {
            return true;
        }

        @Override
        public boolean onItemLongPress(int index, int type, AdventureMarker item) {
            return false;
        }
    }

    private PoisGestureListener poisGestureListener = new PoisGestureListener();

    /**
     * Passed to PoisLayer. It returns false for both taps and long presses on POI markers.
     */
    private class PoisGestureListener implements PoisLayer.OnItemGestureListener<AdventurePoiMarker> {
        @Override
        public boolean onPoiSingleTapUp(int index, AdventurePoiMarker item) {
            return false;
        }

        @Override
        public boolean onPoiLongPress(int index, AdventurePoiMarker item) {
            return false;
        }
    }

    /**
     * The bitmap and base layers report touches here. Every one of these callbacks returns false,
     * so the mini map acts on none of them.
     */
    @Override
    public boolean onMapDoubleTap(double latitude, double longitude, MotionEvent e) {
        return false;
    }

    @Override
    public boolean onMapLongPress(double latitude, double longitude, MotionEvent e) {
        return false;
    }

    @Override
    public boolean onMapPress(double latitude, double longitude, MotionEvent e) {
        return false;
    }

    @Override
    public boolean onMapTap(double latitude, double longitude, MotionEvent e) {
        return false;
    }
}
