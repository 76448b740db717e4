package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.AppMapInfo;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.appvariant.AppImplementation;
import sollerix.lib.appvariant.IBuyListener;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.download.DialogDownload;
import sollerix.lib.exchange.share.ShareLocation;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.maps.data.adventures.AdventureEmulator;
import sollerix.lib.maps.data.adventures.tasks.AdventureManager;
import sollerix.lib.maps.data.fragments.MapFragment;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.AdventureSectionsLayer;
import sollerix.lib.maps.layers.AdventuresLayer;
import sollerix.lib.maps.layers.AdventuresPointsLayer;
import sollerix.lib.maps.layers.AppsLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.CrossOverlay;
import sollerix.lib.maps.layers.PointEditorLayer;
import sollerix.lib.maps.layers.PoisLayer;
import sollerix.lib.maps.layers.RelatedAdventuresLayer;
import sollerix.lib.maps.layers.RelatedAdventuresPointsLayer;
import sollerix.lib.maps.layers.RouteLayer;
import sollerix.lib.maps.layers.RouteStepsLayer;
import sollerix.lib.maps.layers.SearchLayer;
import sollerix.lib.maps.layers.SignsLayer;
import sollerix.lib.maps.layers.SitesLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.TargetLayer;
import sollerix.lib.maps.layers.TnGoToOverlay;
import sollerix.lib.maps.layers.TnMapScaleBar;
import sollerix.lib.maps.layers.TrackEditorLayer;
import sollerix.lib.maps.layers.TrackingLayer;
import sollerix.lib.maps.layers.TracksLayer;
import sollerix.lib.maps.layers.UserLocationLayer;
import sollerix.lib.maps.layers.VisiblePoisLayer;
import sollerix.lib.maps.layers.WayPointsLayer;
import sollerix.lib.maps.layers.WorkItemsLayer;
import sollerix.lib.maps.layers.location.TnLocationLayer;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.maps.providers.MapTouchEvent;
import sollerix.lib.navigation.INavigationDrawer;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.search.SearchLinesLayer;
import sollerix.lib.search.SearchPointsLayer;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.DialogProject;
import sollerix.lib.signs.DialogProjects;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.work.LqtPointsLayer;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.WayPointCategories;
import sollerix.lib.userlocation.UserLocations;
import sollerix.lib.utils.TimeReceiver;
import android.view.View;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;
import org.oscim.renderer.GLViewport;
import org.oscim.scalebar.MapScaleBar;
import org.oscim.scalebar.MapScaleBarLayer;
import org.oscim.utils.GeoPointUtils;

public class ActivityMap extends BaseActivityWithResults
        implements ILocationConsumer, MapFragment.OnMapFragmentListener, MapTouchEvent, AdventureEmulator.EmulatorListener,
            Map.InputListener, AdventureManager.AdventurePoolerInterface, Tracker.TrackerEventListener,
            DialogDownload.DownloaderListener, DialogPoint.PointChangeListener,
            TimeReceiver.OnTimeChangeListener, Map.UpdateListener, DialogProjects.OnProjectListener,
            DialogProject.OnProjectListener, AdventureGraph.SimulationTouchListener, PathEditor.TrackEditorListener,
            ShareLocation.OnActionListener, RoutesDialog.RoutesDialogListener,
            DialogTrack.TrackChangeListener, AvailableUpdatesButton.VersionButtonListener, IBuyListener {

    private INavigationDrawer mainDrawerToggle;
    private MapView mapView;
    private Map map;
    private String oldMapItem;
    private CrossOverlay crossLayer;
    private AdventureLayer selectedAdventureLineLayer;
    private AdventuresLayer allAdventuresLayer;
    private RelatedAdventuresLayer relatedAdventuresLayer;
    private AdventuresPointsLayer adventuresLayer;
    private SearchPointsLayer searchPointsLayer;
    private SearchLayer searchLayer;
    private RelatedAdventuresPointsLayer relatedAdventuresPointsLayer;
    private RouteLayer routeLayer;
    private TracksLayer tracksLayer;
    private WayPointsLayer waypointsLayer;
    private PoisLayer poisLayer;
    private TrackingLayer trackingLayer;
    private VisiblePoisLayer visiblePoisLayer;
    private AppsLayer appsLayer;
    private TnLocationLayer locationLayer;
    private Compass compass;
    private SignsLayer signsLayer;
    private SearchLinesLayer searchLinesLayer;
    private PathEditor pathEditor;
    private MapItem mapItem;
    private WorkItemsLayer workItemsLayer;
    private LqtPointsLayer lqtPointsLayer;
    private UserLocationLayer userLocationLayer;
    private AppImplementation appImpl;
    private AdventureSectionsLayer selectedAdventureSectionLayer;
    private SitesLayer sitesLayer;
    private TargetLayer targetLayer;
    private TnGoToOverlay gotoOverlay;
    private RouteStepsLayer selectedRouteStepsLayer;

    private MapScaleBarLayer mapScaleBarLayer;
    private TnMapScaleBar mapScaleBar = null;

    private final SignsGestureListener signsGestureListener;
    private final WorkItemsGestureListener workItemsGestureListener;
    private final LqtPointsGestureListener lqtPointsGestureListener;
    private final PoisGestureListener poisGestureListener;
    private final SearchGestureListener searchGestureListener;
    private final AppsGestureListener appsGestureListener;
    private final TargetGestureListener targetGestureListener;
    private final VisiblePoisGestureListener visiblePoisGestureListener;
    private final WayPointGestureListener waypointGestureListener;
    private final AdventureGestureListener adventureMarkerGestureListener;
    private final AdventuresGestureListener adventuresGestureListener;
    private final TracksGestureListener tracksGestureListener;
    private final RoutesGestureListener routeGestureListener;
    private final RelatedAdventureGestureListener relatedAdventureMarkerGestureListener;
    private final UserLocationGestureListener userLocationMarkerGestureListener;
    private final SitesGestureListener sitesGestureListener;
    private final AdventurePhotoGestureListener adventurePhotoMarkerGestureListener;
    private final RouteStepsMarkerGestureListener routeStepsMarkerGestureListener;

    private boolean isGreekMap;

    private UserLocations userLocations;

    /**
     * Builds the map and its layers. Layers are added in drawing order, so each one is drawn above
     * those added before it; moving an add changes what covers what and which layer's markers sit
     * on top.
     */
    private void createMap() {
        mapView = super.findViewById(R.id.mapView);

        registerMapView(mapView);

        // The map has to be chosen before the layers are built, since the layers below take map
        // and mapView.
        changeMap(Preferences.getMapName());

        // symbol shared by markers
        MarkerSymbol markerSymbol = SvgBitmap.createAdventureMapBitmap(null, SvgBitmap.ViewType.Map);
        // The start and stop flag symbols are shared by the adventure sections and route steps
        // layers.
        MarkerSymbol flagStartSymbol = createMapSymbol("adventures/flag_start");
        MarkerSymbol flagStopSymbol = createMapSymbol("adventures/flag_stop");

        //
        // create & add layers in correct order
        //
        allAdventuresLayer = new AdventuresLayer(map, adventuresGestureListener);
        map.layers().add(allAdventuresLayer);

        searchLinesLayer = new SearchLinesLayer(map);
        map.layers().add(searchLinesLayer);

        // add a layer for related adventures
        relatedAdventuresLayer = new RelatedAdventuresLayer(map);
        map.layers().add(relatedAdventuresLayer);

        tracksLayer = new TracksLayer(mapView, tracksGestureListener);
        map.layers().add(tracksLayer);

        routeLayer = new RouteLayer(map, routeGestureListener);
        map.layers().add(routeLayer);

        selectedAdventureLineLayer = new AdventureLayer(map);
        map.layers().add(selectedAdventureLineLayer);

        // add location tracking layer
        trackingLayer = new TrackingLayer(map);
        map.layers().add(trackingLayer);

        // set cross layer
        crossLayer = new CrossOverlay(this);
        map.layers().add(crossLayer);

        TrackEditorLayer trackEditorLayer = new TrackEditorLayer(map);
        map.layers().add(trackEditorLayer);

        waypointsLayer = new WayPointsLayer(mapView, WayPointCategories.all(this, false), waypointGestureListener);
        map.layers().add(waypointsLayer);

        poisLayer = new PoisLayer(mapView, poisGestureListener);
        map.layers().add(poisLayer);

        searchLayer = new SearchLayer(mapView, searchGestureListener);
        map.layers().add(searchLayer);

        appsLayer = new AppsLayer(mapView, appsGestureListener);
        map.layers().add(appsLayer);

        // add selected adventure sections Layer
        selectedAdventureSectionLayer = new AdventureSectionsLayer(mapView, flagStartSymbol, flagStopSymbol, adventurePhotoMarkerGestureListener);
        map.layers().add(selectedAdventureSectionLayer);

        // add selected route
        selectedRouteStepsLayer = new RouteStepsLayer(mapView, flagStartSymbol, flagStopSymbol, routeStepsMarkerGestureListener);
        map.layers().add(selectedRouteStepsLayer);

        // visible pois layer
        visiblePoisLayer = new VisiblePoisLayer(mapView, visiblePoisGestureListener);
        map.layers().add(visiblePoisLayer);

        relatedAdventuresPointsLayer = new RelatedAdventuresPointsLayer(map, markerSymbol, relatedAdventureMarkerGestureListener);
        map.layers().add(relatedAdventuresPointsLayer);

        // adventure points layer
        adventuresLayer = new AdventuresPointsLayer(map, markerSymbol, adventureMarkerGestureListener);
        map.layers().add(adventuresLayer);

        // search points layer
        searchPointsLayer = new SearchPointsLayer(map, markerSymbol);
        map.layers().add(searchPointsLayer);

        // sites layer
        sitesLayer = new SitesLayer(mapView, sitesGestureListener);
        map.layers().add(sitesLayer);
        
        // target layer
        targetLayer = new TargetLayer(mapView, targetGestureListener);
        map.layers().add(targetLayer);

        // signs layer
        if (Shared.getConfig().supportsSigns()) {
            if(Shared.getConfig().signType() == Sign.Type.Simple) {
                // work items & checklist point layer
                workItemsLayer = new WorkItemsLayer(mapView, workItemsGestureListener);
                map.layers().add(workItemsLayer);
                lqtPointsLayer = new LqtPointsLayer(mapView, lqtPointsGestureListener);
                map.layers().add(lqtPointsLayer);
            }
            signsLayer = new SignsLayer(mapView, signsGestureListener);
            map.layers().add(signsLayer);
        }

        // The user location layer is only created when fcmLocation is on; userLocationLayer stays
        // null otherwise.
        if (Shared.getConfig().fcmLocation()) {
            userLocationLayer = new UserLocationLayer(mapView, userLocationMarkerGestureListener);
            userLocationLayer.addLocations(userLocations);
            map.layers().add(userLocationLayer);
        }

        // Layers from the app variant go above the shared layers but below the point editor, goto
        // overlay and compass.
        appImpl.addMapLayers(mapView);

        PointEditorLayer pointEditorLayer = new PointEditorLayer(mapView);
        map.layers().add(pointEditorLayer);

        gotoOverlay = new TnGoToOverlay(this, AndroidGraphics.drawableToBitmap(this.getResources(), R.drawable.ic_pointer_goto));
        // The goto overlay starts hidden.
        gotoOverlay.setEnabled(false);
        map.layers().add(gotoOverlay);

        compass = new Compass(this, map);
        // Compass rotation and tilt changes are forwarded to the map animation.
        compass.set_callback(new Compass.ICompassListener() {
            public void OnRotate(Float bearing, Float tilt) {
                animateMap(bearing, tilt);
            }
        });
        View view = compass.getView();
        view.setTag(ContextMenuType.Compass);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCompassContextMenu();
            }
        });

        // Checking images needs a loaded map item and is skipped when there is none.
        if (mapItem != null)
            checkImagesMap(mapItem.getMapId());

        // map scale bar
        mapScaleBar = new TnMapScaleBar(mapView.map());
        mapScaleBar.setScaleBarMode(TnMapScaleBar.ScaleBarMode.SINGLE);
        mapScaleBar.setScaleBarPosition(MapScaleBar.ScaleBarPosition.BOTTOM_CENTER);

        mapScaleBarLayer = new MapScaleBarLayer(mapView.map(), mapScaleBar);
        // The scale bar renderer is placed at the top left, although the bar's own position is set
        // to bottom centre.
        mapScaleBarLayer.getRenderer().setPosition(GLViewport.Position.TOP_LEFT);
        // The scale bar layer is always added; the preference only decides whether it is enabled.
        mapScaleBarLayer.setEnabled(Preferences.instance().getDisplayMapScale());
        mapView.map().layers().add(mapScaleBarLayer);

        setPaddings(null);

        // The location layer is built with the compass, after the scale bar, so it is drawn above
        // everything except the compass.
        locationLayer = new TnLocationLayer(map, compass);
        map.layers().add(locationLayer);

        map.layers().add(compass); // added last so it is drawn above the other layers

        // map events bindings
        map.input.bind(this);
        map.events.bind(this);

        initTracker();

        // The waypoint and work refreshes run after the tracker starts and the layers are in
        // place, because they fill those layers.
        waypointsLayer.refresh();

        refreshWorkInstance();

        setupCrossLayer(null, false);

        loadAdventures();

        // The path editor is made last, from the track and point editor layers created above;
        // pathEditor is null until createMap finishes.
        pathEditor = new PathEditor(trackEditorLayer, pointEditorLayer, this);
    }

    /**
     * Without regions the subtitle falls back from the tag text to the app name, then to the map
     * title when that text is empty; with regions the title is the single selected tag's name, or
     * the app name when there are zero or several tags.
     */
    public void setSubTitle() {
        if (!AppBase.instance().needsRegion()) {
            String subTitle = Shared.getConfig().selectedTags().applicationShortText();
            if(subTitle == null)
                subTitle = super.getString(R.string.app_name);
            // An empty tag text, as opposed to null, makes the map title the subtitle, but only
            // when a map is loaded.
            if(subTitle.length() == 0 && mapItem != null)
                subTitle = mapItem.getTitle();
            if(mainDrawerToggle != null)
                mainDrawerToggle.setSubTitle(subTitle);
        } else {
            String title;

            // set application header title
            AdventureTag tags[] = Shared.getConfig().selectedTags().tags(true);
            if (tags.length == 1)
                title = tags[0].getName();
            else
                title = super.getString(R.string.app_name);
            if (mainDrawerToggle != null)
                mainDrawerToggle.setTitle(title);

            // set application header subtitle
            String subTitle = mapItem.getTitle();
            if (subTitle != null && mainDrawerToggle != null)
                mainDrawerToggle.setSubTitle(subTitle);
        }
    }

    private void checkValidBoundary() {
        // Runs only for raster maps while isGreekMap is set; mapItem must be non-null here, as it
        // is read without a check.
        if(mapItem.getMapType() != Shared.MapType.Raster)
            return; //no zoom boundary for vector maps
        if(!isGreekMap)
            return; // no zoom boundary for other than greek maps

        MapPosition mapPosition = map.getMapPosition();
        int z = mapPosition.getZoomLevel();
        GeoPoint geoPoint = mapPosition.getGeoPoint();
        // Only switch back when zoomed in past level 7 and the centre lies inside the Greek area;
        // otherwise a Greek map is swapped for "outdoors" below.
        if(z > 7 && GeoPointUtils.contains(AppMapInfo.greekGeoPoints(), geoPoint)) {
            // The map id saved before leaving the Greek map is restored once and then cleared, so
            // a later pass inside the area does not switch again.
            if (oldMapItem != null) {
                changeMap(oldMapItem, false);
                oldMapItem = null;
            }
        } else if(mapItem.isGreek()) {
            // Remember the Greek map id before swapping, so zooming back in inside the area can
            // return to it.
            oldMapItem = mapItem.getMapId();
            // The false flag is passed the same way on both switches here, unlike changeMapInner
            // and changeMap(String), which pass true.
            changeMap("outdoors", false);
        }
    }

    /**
     * Reloads the map named in the preferences, passing true.
     */
    private void changeMapInner() {
        changeMap(Preferences.getMapName(), true);
    }

    private void changeMap(String map) {
        changeMap(map, true);
    }

    private enum ContextMenuType {
        Compass,
        Coordinates,
        Statistics
    }
}
