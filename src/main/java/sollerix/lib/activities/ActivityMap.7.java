package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.IBuyListener;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.MapToolbar;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.download.Boundary;
import sollerix.lib.download.DialogDownload;
import sollerix.lib.exchange.share.ShareLocation;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.maps.data.adventures.AdventureEmulator;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.tasks.AdventureManager;
import sollerix.lib.maps.data.fragments.MapFragment;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.PoisLayer;
import sollerix.lib.maps.layers.TnBitmapTileLayer;
import sollerix.lib.maps.layers.TnLineVectorTileLayer;
import sollerix.lib.maps.layers.TnVectorTileLayer;
import sollerix.lib.maps.layers.TracksLayer;
import sollerix.lib.maps.layers.WayPointsLayer;
import sollerix.lib.maps.layers.WorkItemsLayer;
import sollerix.lib.maps.map.MapIndex;
import sollerix.lib.maps.map.MapSource;
import sollerix.lib.maps.map.Vector;
import sollerix.lib.maps.map.lib.MapFileInfo;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.maps.providers.MapTouchEvent;
import sollerix.lib.maps.providers.ShaderTileCache;
import sollerix.lib.maps.providers.TileValidator;
import sollerix.lib.maps.providers.TnMapStorage;
import sollerix.lib.maps.providers.TnTileCache;
import sollerix.lib.maps.providers.VtmTileCache;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.ActivitySigns;
import sollerix.lib.signs.DialogProject;
import sollerix.lib.signs.DialogProjects;
import sollerix.lib.signs.work.LqtPointsLayer;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.utils.LocaleUtils;
import sollerix.lib.utils.NQToast;
import sollerix.lib.utils.TimeReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import org.oscim.core.BoundingBox;
import org.oscim.core.MapPosition;
import org.oscim.layers.Layer;
import org.oscim.layers.TileGridLayer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.map.Layers;
import org.oscim.map.Map;
import org.oscim.renderer.MapRenderer;
import org.oscim.scalebar.MapScaleBarLayer;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapInfo;
import org.oscim.tiling.source.oscimap4.OSciMap4TileSource;

public class ActivityMap extends BaseActivityWithResults
implements ILocationConsumer, MapFragment.OnMapFragmentListener, MapTouchEvent, AdventureEmulator.EmulatorListener, Map.InputListener, AdventureManager.AdventurePoolerInterface, Tracker.TrackerEventListener, DialogDownload.DownloaderListener, DialogPoint.PointChangeListener, TimeReceiver.OnTimeChangeListener, Map.UpdateListener, DialogProjects.OnProjectListener, DialogProject.OnProjectListener, AdventureGraph.SimulationTouchListener, PathEditor.TrackEditorListener, ShareLocation.OnActionListener, RoutesDialog.RoutesDialogListener, DialogTrack.TrackChangeListener, AvailableUpdatesButton.VersionButtonListener, IBuyListener
{
    protected MapToolbar mapToolbar;
    private boolean paused;
    private Tracker tracker;
    private long currentAdventure;
    private long animationDiff;

    private MapItem mapItem;
    private Map map;
    private boolean isGreekMap;
    private Compass compass;

    private TileGridLayer gridLayer;

    private TnBitmapTileLayer bitmapLayer;
    private TnMapStorage mapStorage;
    private TnTileCache cache;

    private TnVectorTileLayer baseLayer;
    private BitmapTileLayer shaderLayer;
    private TnVectorTileLayer topoBaseLayer;

    private TnVectorTileLayer contoursLayer;
    private LabelLayer contoursLabelLayer;

    private TnLineVectorTileLayer topoLineLayer;
    private TnLineVectorTileLayer lineLayer;
    private LabelLayer topoLabelLayer;

    private BuildingLayer buildingLayer;
    private LabelLayer labelLayer;

    private PoisLayer poisLayer;
    private WayPointsLayer waypointsLayer;
    private TracksLayer tracksLayer;
    private MapScaleBarLayer mapScaleBarLayer;
    private LqtPointsLayer lqtPointsLayer;
    private WorkItemsLayer workItemsLayer;

    private void changeMap(String id, boolean saveInPrefs)
    {
        // Choosing the map that is already shown does nothing, so layers, caches and the saved
        // preference stay as they are.
        if(mapItem != null && mapItem.getMapId().equals(id))
            return;

        // Tiles of the previous map are dropped before mapItem is replaced, so the old source is
        // cleared while it is still the current one.
        clearMapTiles();

        mapItem = MapSource.instance().getMap(id);
        checkImagesMap(id);
        MapIndex.create(mapItem);
        TileValidator.setMapCanDownloadOutOfRegion(mapItem.downloadOutOfBoubdary());

        if(saveInPrefs)
        {
            isGreekMap = mapItem.isGreek();
            Preferences.setMapName(id);
        }
        // Every layer is removed before the new stack is built, so layers of the old map type are
        // not left on screen.
        clearLayers();

        setSubTitle();

        
        if(mapItem.getMapType() == Shared.MapType.Raster)
        {
        	MapRenderer.setBackgroundColor(0xFFC1C1BE);
        	
        	mapStorage = new TnMapStorage();
            cache = new TnTileCache(mapStorage, mapItem);
            // The cache size passed here is 1024 * 16 = 16384. The vector cache below uses the
            // same value and the shader cache uses 1024 * 4 = 4096.
            cache.setCacheSize(1024L * 16L);
            mapItem.setCache(cache);

            gridLayer = new TileGridLayer(map, 0xFFB6B6B3, 2.4f, 12);

            bitmapLayer = new TnBitmapTileLayer(map, mapItem, 4);
            bitmapLayer.setOnMapTouchEvent(this);
            
            // The grid goes at index 0 and the bitmap tiles at index 1, so raster tiles draw over
            // the grid and under any layer added later.
            addLayer(0, gridLayer);
            addLayer(1, bitmapLayer);

            // The boundary is checked only when the user chose the map, not when the map is
            // restored without saving the preference.
            if(saveInPrefs)
            	checkValidBoundary();
        }
        else
        {
        	if(cache != null)
        		cache = null;
        	
        	if(mapStorage != null)
        		mapStorage = null;
        	
            MapRenderer.setBackgroundColor(0xFFF3F3EF);

            if(mapItem.getMapType() == Shared.MapType.VectorVtm)
            {
            	OSciMap4TileSource source = new OSciMap4TileSource();
            	// This local cache hides the cache field, so the field keeps the null set just
            	// above while the vector source gets its own cache.
            	VtmTileCache cache = new VtmTileCache(this, "osm", Shared.getConfig().applicationTag() + ".map");
            	cache.setCacheSize(1024L * 16L);
            	source.setCache(cache);

                baseLayer = new TnVectorTileLayer(map, source);
                baseLayer.setOnMapTouchEvent(this);
                buildingLayer = new BuildingLayer(map, baseLayer);
                labelLayer = new LabelLayer(map, baseLayer);

                addLayer(baseLayer);
                addLayer(buildingLayer);
                addLayer(labelLayer);
            }
            else
            {
            	String base = mapItem.getPath();
                MapFileTileSource mapSource = mapItem.getMapTileSource();
                mapSource.setPreferredLanguage(LocaleUtils.getLocale().getLanguage());
                mapSource.setMapFile(base);
                mapSource.open();
                MapInfo mapInfo = mapSource.getMapInfo();
                File topoFile = null;
                
                // split maps keep their topographic data in a separate file
                if(mapInfo instanceof MapFileInfo)
            	{
            		if(((MapFileInfo)mapInfo).mapSplit)
            		{
            			topoFile = Vector.getTopoFile(base);
            		}
            	}
                
                MapFileTileSource topoSource = null;
                if(topoFile != null)
                {
                	// getMapTileSource is called a second time here. If it returns the same object
                	// as mapSource, opening the topographic file would redirect the base source as
                	// well.
                	topoSource = mapItem.getMapTileSource();
                	topoSource.setPreferredLanguage(LocaleUtils.getLocale().getLanguage());
                	topoSource.setMapFile(topoFile.getAbsolutePath());
                    topoSource.open();
                }

                File contoursFile = Vector.getContoursFile(base);
                if(contoursFile != null)
                {
                	MapFileTileSource contoursMapSource = new MapFileTileSource();
                	contoursMapSource.setMapFile(contoursFile.getAbsolutePath());
                	contoursLayer = new TnVectorTileLayer(map, contoursMapSource);
                    contoursLabelLayer = new LabelLayer(map, contoursLayer);
                }

                File shaderFile = Vector.getSharderFile(mapItem.getPath());
                if(shaderFile != null)
                {
                	OSciMap4TileSource shaderSource = new OSciMap4TileSource();
                	ShaderTileCache cache = new ShaderTileCache(shaderFile);
                	cache.setCacheSize(1024L * 4L);
                	shaderSource.setCache(cache);
                	shaderLayer = new BitmapTileLayer(map, shaderSource);
                }

                if(topoSource != null)
                {
                	topoBaseLayer = new TnVectorTileLayer(map, topoSource);
                    // The topographic base layer is added before the main base layer, so it draws
                    // underneath everything that follows.
                    addLayer(topoBaseLayer);
                    topoLineLayer = new TnLineVectorTileLayer(map, topoSource);
                    topoLabelLayer = new LabelLayer(map, topoBaseLayer);
                }

                baseLayer = new TnVectorTileLayer(map, mapSource);
                baseLayer.setOnMapTouchEvent(this);
                lineLayer = new TnLineVectorTileLayer(map, mapSource);
                buildingLayer = new BuildingLayer(map, baseLayer);
                labelLayer = new LabelLayer(map, baseLayer);

                // Draw order runs from bottom to top: base, contours, shading, lines, topographic
                // lines, contour labels, topographic labels, buildings, labels. Labels come last
                // so nothing covers them.
                addLayer(baseLayer);
                if(contoursLayer != null)
                	addLayer(contoursLayer);

                if(shaderLayer != null)
                	addLayer(shaderLayer);
                addLayer(lineLayer);

                if(topoLineLayer != null)
                    addLayer(topoLineLayer);

                if(contoursLabelLayer != null)
                	addLayer(contoursLabelLayer);
                

                if(topoLabelLayer != null)
                    addLayer(topoLabelLayer);

                addLayer(buildingLayer);
                addLayer(labelLayer);
                
                MapPosition mp = map.getMapPosition();
                // A zero latitude or longitude is taken to mean that no position is set yet, so
                // the view animates over one second to fit the map's bounding box.
                if(mp.getLatitude() == 0 || mp.getLongitude() == 0)
                	animateMap(1000L, new Boundary(mapSource.getMapInfo().boundingBox));
            }

            if(saveInPrefs)
            	setTheme();
        }


        // The current zoom is clamped to the new map's maximum. For example, zoom 18 on a map
        // whose maximum is 16 is reset to 16 before redrawing.
        MapPosition curPosition = map.getMapPosition();
        if(curPosition.zoomLevel > mapItem.getMaximumZoomLevel())
        {
        	curPosition.setZoomLevel(mapItem.getMaximumZoomLevel());
        	map.setMapPosition(curPosition);
        }

        // After the layers are rebuilt, the map is cleared and the overlays are re-added through
        // onMapPreparedStart. The scale bar is added last so it stays on top.
        map.clearMap();
        onMapPreparedStart(map, true);
        if(mapScaleBarLayer != null)
        	map.layers().add(mapScaleBarLayer);
        map.updateMap(true);
        refreshNavigationMain();
    }

    /**
     * Appends the layer at the end of the list, which places it above every layer already added.
     */
    private void addLayer(Layer layer)
    {
        Layers layers = map.layers();
        layers.add(layers.size(), layer);
    }

    private void addLayer(int index, Layer layer)
    {
        map.layers().add(index, layer);
    }

    /**
     * Disables the layer and then removes it. A null layer is ignored, and any exception during
     * removal is swallowed so teardown can continue.
     */
    private void removeLayer(Layer layer)
    {
    	if(layer == null)
    		return;
    	
        try
        {
        	layer.setEnabled(false);
        	map.layers().remove(layer);
        }
        catch(Exception ex)
        {}
    }

    protected boolean selectMap()
    {
        Intent intent = new Intent(this, ActivitySelectMap.class);
        super.openActivityForResult(intent, 1001);
        return true;
    }

    private boolean showProfiles()
    {
        Intent intent = new Intent(this, ActivityProfiles.class);
        super.startActivity(intent);
        return true;
    }

    public boolean showSigns()
    {
        Intent intent = Shared.createTopIntent(this, ActivitySigns.class);
        super.startActivity(intent);
        return true;
    }

    public boolean showAdventures()
    {
    	// If the viewport bounding box is not available yet, nothing is opened, but the call still
    	// reports true as handled.
    	BoundingBox currentBB = map.getBoundingBox(0);
    	if(currentBB == null)
    		return true;
    	
        Intent intent = Shared.createAdventuresIntent(this);

        intent.putExtra("lat_min", currentBB.getMinLatitude());
        intent.putExtra("lat_max", currentBB.getMaxLatitude());
        intent.putExtra("lon_min", currentBB.getMinLongitude());
        intent.putExtra("lon_max", currentBB.getMaxLongitude());
        super.openActivityForResult(intent, 1002);
        return true;
    }

    public boolean showSites()
    {
        Intent intent = Shared.createTopIntent(this, ActivitySites.class);
        super.startActivity(intent);
        return true;
    }

    public boolean showFavorites()
    {
        Intent intent = Shared.createTopIntent(this, ActivityFavorites.class);
        super.openActivityForResult(intent, 1004);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(menuAction(item.getItemId()))
            return true;

        return super.onOptionsItemSelected(item);
    }

    protected boolean showData()
    {
        Intent intent = Shared.createTopIntent(this, ActivityData.class);
        super.openActivityForResult(intent, 1003);
        return true;
    }

    private boolean showSettings()
    {
        Intent intent = new Intent(this, ActivityPreference.class);
        super.openActivityForResult(intent, 5001);
        return true;
    }
    
	/**
	 * Only acts when the compass is in a centring mode. It turns the mode off, releases the
	 * position lock and tells the user.
	 */
	public void disableAutoCenterCompass()
	{
		if(compass.getMode() != Compass.Mode.OFF)
		{
            compass.setMode(Compass.Mode.OFF);
            lockPositionOnMap(false, false);
            NQToast.makeText(this, getString(R.string.label_compass_center), Toast.LENGTH_SHORT).show();
        }
	}

	/**
	 * A missing or blank BOUNDARY_COMMAND gives an empty string here. The code only animates when
	 * parsing returns a non-null, valid boundary, and then it stops auto-centring so the compass
	 * does not pull the view back.
	 */
	private void checkForBoundaryArgs(Bundle bundle)
	{
		String boundaryParams = bundle.getString("BOUNDARY_COMMAND", "");
        Boundary boundary = Boundary.fromString(boundaryParams);
		if(boundary != null && boundary.isValid())
		{
			map.animator().animateTo(boundary);
			disableAutoCenterCompass();
		}
		
	}


	private void refreshLqtPointInner(long id) {
		if(lqtPointsLayer == null)
			return;
		
		lqtPointsLayer.replaceItem(id);
		
	}
	
	private void refreshWorkItemInner(long id) {
		if(workItemsLayer == null)
			return;
		
		workItemsLayer.replaceItem(id);
		
	}

	private void deleteWorkItemInner(long id) {
		if(workItemsLayer == null)
			return;
	
		workItemsLayer.removeItem(id);
		
	}

	private void deleteLqtPointInner(long id) {
		if(lqtPointsLayer == null)
			return;
	
		lqtPointsLayer.removeItem(id);
		
	}

	/**
	 * The request codes are handled one after another. The 1001 branch returns early, so the
	 * checks after it never run for a map selection.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from any child activity clears the paused flag before any result is handled.
        paused = false;
        
        if(resultCode == RESULT_OK && requestCode == 11002)
        {
        	selectAdventureTag(AppBase.instance().getAppImplementation().validatePurchase(data, false));
        }
        
        if(requestCode == 1005 && resultCode == RESULT_OK && data != null)
        {
        	// An id of 0 means no single item was edited. In that case a deleted_id removes that
        	// one item, and if that is also 0 the whole work set is reloaded.
        	long editedId = data.getLongExtra("id", 0);
        	if(editedId == 0)
        	{
    			long deletedId = data.getLongExtra("deleted_id", 0);
    			if(deletedId == 0)
    				refreshWorkInstance();
    			else
    				deleteWorkItemInner(deletedId);
    		}
    		else
    			refreshWorkItemInner(editedId);
        }
        
        // This follows the same edited, deleted or reload rule as request 1005, but applies to the
        // LQT points layer.
        if(requestCode == 1007 && resultCode == RESULT_OK && data != null)
        {
        	long editedId = data.getLongExtra("id", 0);
        	if(editedId == 0)
        	{
    			long deletedId = data.getLongExtra("deleted_id", 0);
    			if(deletedId == 0)
    				refreshLqtInstance();
    			else
    				deleteLqtPointInner(deletedId);
    		}
    		else
    			refreshLqtPointInner(editedId);
        }
        
        if(requestCode == 1006 && resultCode == RESULT_OK)
        {
        	this.refreshWorks();
        }
         
        if(requestCode == 1001 && resultCode == RESULT_OK && data != null)
        {
            String s = data.getStringExtra("MAP_SOURCE");
            if(s != null)
            {
                changeMap(s, true);
                mapToolbar.setSelected(s);
            }
            return;
        }
        
        if(requestCode == 1002 && resultCode == RESULT_OK && data != null)
        {
        	Bundle bundle = data.getExtras();
        	if(bundle == null)
        		return;
        	
        	if(bundle.getBoolean("ADVENTURES_FILTER", false))
        		loadAdventures();
        	// ADVENTURES_SHOW reopens the adventure list for the current viewport. Otherwise a
        	// non-zero ADVENTURES_SOURCE focuses that adventure.
        	if(bundle.getBoolean("ADVENTURES_SHOW", false))
        		showAdventures();
        	else
        	{
        		long id = bundle.getLong("ADVENTURES_SOURCE", 0);
        		if(id != 0)
        			showAdventure(id, bundle.getString("ADVENTURES_POI", ""));
        	}
        }
        
        
        if(requestCode == 5001 || requestCode == 1004)
        	refreshSettings();

        if(requestCode == 1003 && data != null)
        {
        	Bundle bundle;
        	try
        	{
        		// Reading the extras can throw, so any failure is treated the same as having no
        		// extras.
        		bundle = data.getExtras();
        	}
        	catch(Exception ex)
        	{
        		bundle = null;
        	}
            if(bundle == null)
                return;
            
            if(bundle.getBoolean("TRACK_CHANGE", false) && tracksLayer != null)
                tracksLayer.refresh();
            
            if(bundle.getBoolean("POINT_CHANGE", false) && waypointsLayer != null)
                waypointsLayer.refresh();

            // Ids must be positive to focus, because a missing key reads as 0.
            long trackId = bundle.getLong("TRACK_FOCUS");
            if(trackId > 0)
                showTrack(trackId);

            long pointId = bundle.getLong("POINT_FOCUS");
            if(pointId > 0)
                showWayPoint(pointId);

            checkForBoundaryArgs(bundle);
        }

        // Both adventure request codes pass the result on regardless of resultCode, and data may
        // be null here.
        if(requestCode == 1002)
            handleRequestAdventure(data);
        
        if(requestCode == 11002)
            handleRequestAdventure(data);
    }

    public void showPoi(long poiId)
    {
        SqlDatabase db = Database.openAdventuresReadable();
        // poiId is a long, so concatenating it can only produce a number in the query.
        Cursor c = db.rawQuery("select * from pois where _id = " + poiId, null);
        Poi poi = null;
        if(c.moveToFirst())
        	poi = new Poi(c);

        c.close();
        db.close();
        // If no row matches, poi stays null and showPoint returns without doing anything.
        showPoi(poi);
    }

    public void showPoi(Poi poi)
    {
        showPoint(poi, 1000, false);
    }

    public void showPoi(Poi poi, boolean manageAllAsActive)
    {
        showPoint(poi, 1000, true, manageAllAsActive);
    }

    /**
     * The addToLayer value passed in is ignored, so this overload always adds the point to the
     * layer.
     */
    public void showPoint(Poi poi, int duration, boolean addToLayer)
    {
    	showPoint(poi, duration, true, false);
    }
    
    public void showPoint(Poi poi, int duration, boolean addToLayer, boolean manageAllAsActive)
    {
    	if(map == null)
    		return;
    	
    	if(poi == null)
            return;

        // A selected adventure is hidden before jumping to a point, except while tracking is
        // running.
        if(currentAdventure != 0 && !tracker.isTracking())
        	hideSelectedAdventure();

        double lat = poi.getLatitude();
        double lon = poi.getLongitude();
        // A zero coordinate is treated as "no location", so a point lying exactly on the equator
        // or the prime meridian is never shown.
        if(lat == 0 || lon == 0)
            return;

        MapPosition mp = map.getMapPosition();
        mp.setPosition(lat, lon);
        // Zoom is raised to at least 16 but never lowered, so a closer view the user chose is
        // kept.
        if(mp.getZoomLevel() < 16)
            mp.setZoomLevel(16);

    	// The animation time is scaled from the requested duration by the distance to the target.
    	// With manageAllAsActive, the POI layer gets the same duration.
    	long newDuration = getAnimationDiff(mp, mp.getGeoPoint(), duration);
        // Only named POIs are added to the layer, so unnamed ones just move the map.
        if(poi.getName() != null && poi.getName().length() > 0 && addToLayer && poisLayer != null)
        {
        	if(manageAllAsActive)
        		poisLayer.addPoi(poi, newDuration);
        	else
        		poisLayer.addPoi(poi);
        }
        
        animateMap(newDuration, mp);
    }

    private void showWayPoint(long pointId) {
        SqlDatabase db = Database.openAdventuresReadable();
        WayPoint wayPoint = new WayPoint(db, pointId);
        db.close();

        selectWayPoint(wayPoint);
    }
    
    public void selectWayPoint(WayPoint wayPoint)
    {
        if(wayPoint.getLatitude() == 0 || wayPoint.getLongitude() == 0)
            return;

        MapPosition mp = map.getMapPosition();
        mp.setPosition(wayPoint.getLatitude(), wayPoint.getLongitude());
        if(mp.getZoomLevel() < 16)
            mp.setZoomLevel(16);
        
        long newDuration = getAnimationDiff(mp, mp.getGeoPoint(), 1000);
        animateMap(newDuration, mp);
        
        if(waypointsLayer != null)
        	waypointsLayer.refresh();
    }

    private void setTargetWayPoint(long pointId)
    {
        SqlDatabase db = Database.openAdventuresReadable();
        WayPoint point = new WayPoint(db, pointId);
        db.close();

        if(point.getLatitude() == 0 || point.getLongitude() == 0)
            return;

        addTarget(point);
    }

    private void showTrack(long trackId)
    {
    	Track track = new Track();

        SqlDatabase db = Database.openAdventuresReadable();
        track.load(db, trackId);
        db.close();

        showTrack(track);
    }

    private void showTrack(Track track)
    {
        // A track with no points has no bounding box to fit, so the method returns before reading
        // one.
        if(track.getPoints().size() == 0)
            return;

        if(tracksLayer != null)
            tracksLayer.refresh();


        BoundingBox r = track.getBoundingBox();
        MapPosition	mp	= map.getMapPosition();
        double distanceMeters	= mp.getGeoPoint().distance(r.getCenterPoint());

        // The duration is the distance divided by 35, with a minimum of 1000. For example, 70 km
        // gives 2000 ms, and anything under 35 km is held at 1000 ms.
        long duration = (long) (distanceMeters	/ 35);
        if(duration < 1000)
            duration = 1000;

        animateMap(duration, getBoundingBox(r));
    }

    public void showTrackDialog(Track track)
    {
        DialogTrack tkw = new DialogTrack();
        tkw.setParams(track, false);

        tkw.setOnTrackChangeListener(this);
        tkw.show(super.getSupportFragmentManager(), "Track");
        showTrack(track);
    }

    private void refreshMap()
    {
    	if(map == null)
    		return;

    	refreshMap(false);
        showCrossLayer();
    }

    private void refreshMap(boolean clearBitmapCache)
    {
        // force redraw
        if(clearBitmapCache)
        {
        	// Clearing drops cached tiles so they are rebuilt. updateMap(true) then forces a
        	// redraw in either case.
        	map.clearMap();
        }

        map.updateMap(true);
    }

}
