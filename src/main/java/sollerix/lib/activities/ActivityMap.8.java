package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.IBuyListener;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AdventureSimulationHandlerControl;
import sollerix.lib.controls.AdventureTouchInterceptor;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.contextmenu.AdventuresContextMenu;
import sollerix.lib.download.DialogDownload;
import sollerix.lib.exchange.share.ShareLocation;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureEmulator;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiActivity;
import sollerix.lib.maps.data.adventures.tasks.AdventureManager;
import sollerix.lib.maps.data.fragments.MapFragment;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.AdventureEmulationLayer;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.AdventureSectionsLayer;
import sollerix.lib.maps.layers.AdventuresLayer;
import sollerix.lib.maps.layers.AdventuresPointsLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.PoisLayer;
import sollerix.lib.maps.layers.RouteLayer;
import sollerix.lib.maps.layers.SitesLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.TracksLayer;
import sollerix.lib.maps.layers.VisiblePoisLayer;
import sollerix.lib.maps.layers.WayPointsLayer;
import sollerix.lib.maps.layers.cluster.ClusteredAdventure;
import sollerix.lib.maps.layers.cluster.ClusteredAdventures;
import sollerix.lib.maps.map.Vector;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.maps.providers.MapTouchEvent;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.DialogProject;
import sollerix.lib.signs.DialogProjects;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrackingService;
import sollerix.lib.tracking.TrailSigns;
import sollerix.lib.utils.TimeReceiver;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Iterator;

import org.oscim.android.MapView;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.map.Map;
import org.oscim.scalebar.MapScaleBarLayer;

public class ActivityMap extends BaseActivityWithResults implements
    ILocationConsumer,
    MapFragment.OnMapFragmentListener,
    MapTouchEvent,
    AdventureEmulator.EmulatorListener,
    Map.InputListener,
    AdventureManager.AdventurePoolerInterface,
    Tracker.TrackerEventListener,
    DialogDownload.DownloaderListener,
    DialogPoint.PointChangeListener,
    TimeReceiver.OnTimeChangeListener,
    Map.UpdateListener,
    DialogProjects.OnProjectListener,
    DialogProject.OnProjectListener,
    AdventureGraph.SimulationTouchListener,
    PathEditor.TrackEditorListener,
    ShareLocation.OnActionListener,
    RoutesDialog.RoutesDialogListener,
    DialogTrack.TrackChangeListener,
    AvailableUpdatesButton.VersionButtonListener,
    IBuyListener
{
    /**
     * Set on resume and cleared on destroy, so it is null while no map activity exists.
     */
    public static ActivityMap _instance;

    private boolean hasArgs;

    private TrackStatus trackStatus = TrackStatus.None;

    private MapView mapView;
    private boolean paused;
    private Tracker tracker;
    private Map map;
    private AdventuresPointsLayer adventuresLayer;
    private AdventuresLayer allAdventuresLayer;
    private AdventureLayer selectedAdventureLineLayer;
    private AdventureSectionsLayer selectedAdventureSectionLayer;
    private TracksLayer tracksLayer;
    private PoisLayer poisLayer;
    private WayPointsLayer waypointsLayer;
    private RouteLayer routeLayer;
    private SitesLayer sitesLayer;

    private VisiblePoisLayer visiblePoisLayer;

    private MapScaleBarLayer mapScaleBarLayer;

    private Compass compass;

    private VerticalLine lineGraphVertical;
    private TextView txtDistance;

    private TextView txtAdventureName;
    private ImageView imgAdventureType;
    private ImageView imgAdventureSign;
    public ImageView imgAdvDirection;
    public TextView txtAdvLength;
    public TextView txtAdvTime;
    public TextView txtAdvDifficulty;
    public TextView txtAdvStart;
    public TextView txtAdvEnd;

    private AdventureGraph graphSmall;
    private AdventureGraph graphBig;
    private AdventureSimulationHandlerControl adventureSimulationHandlerControl;
    private StateButton imgAdventureRun;

    private AdventureEmulator adventureEmulator;
    private MapItem mapItem;
    private AdventureEmulationLayer adventureEmulationLayer;
    private AdventureTouchInterceptor adventureTouchIntercept;
    private boolean adventureRunning;
    private boolean adventureIsLocked;
    private boolean currentAdventureReversed;
    private boolean firstPointFixed;
    private long currentAdventure;

    public enum TrackStatus
    {
        None,
        Track,
        AdventureSimulation,
        AdventureTrack,
        RouteSteps
    }

    private static class AdventuresDetails
    {
        Adventures adventures;
        ArrayList<AdventureMarker> markers;

        AdventuresDetails(Adventures adventures,
                          ArrayList<AdventureMarker> markers)
        {
            this.adventures = adventures;
            this.markers = markers;
        }
    }

    /**
     * The adventure is refreshed in any case, but the map jumps to it only if it is the one last
     * asked for, so background downloads do not move the view.
     */
    @Override
    public void onAdventureDownloaded(final Adventure adventure)
    {
        onRefreshAdventure(adventure);

        if (lastRequestedAdventure == adventure.getId())
        {
            onTapShowAdventure(adventure);
        }

        refreshMap();
    }

    /**
     * Photo layers are refreshed only for the requested or the current adventure, since other
     * adventures are not shown in detail.
     */
    @Override
    public void onAdventurePhotosDownloaded(Adventure adventure)
    {
        if ((lastRequestedAdventure == adventure.getId()) || (currentAdventure == adventure.getId()))
        {
            selectedAdventureSectionLayer.refreshItems(adventure);
            refreshMap();
        }
    }

    // ------------------------------------------------------------------------
    private void changeToDefaultVectorMapInner()
    {
        // Without a default vector key the map is left as it is.
        String activeMap = new Vector(this).getDefaultVectorKey();
        if (activeMap == null) {
            return;
        }

        // UI thread
        super.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                changeMap(activeMap);
            }
        });
    }

    // ------------------------------------------------------------------------
    private void refreshAllLayersInner(){
        refreshTracksInner();
        refreshPointsInner();
        refreshRoutesInner();
        loadAdventures();
        refreshWorks();
        refreshMap();
    }

    private void refreshMapScaleInner(){
        mapScaleBarLayer.setEnabled(Preferences.instance().getDisplayMapScale());
    }

    // ------------------------------------------------------------------------
    private void refreshTracksInner() {
        if (tracksLayer == null) { return; }
        tracksLayer.refresh();
    }

    // ------------------------------------------------------------------------
    private void refreshSitesInner() {
        if (sitesLayer == null) { return; }
        sitesLayer.load();
    }

    // ------------------------------------------------------------------------
    private void refreshPointsInner(){
        if (this.poisLayer == null) { return; }
        this.poisLayer.refresh();
    }

    // ------------------------------------------------------------------------
    private void refreshRoutesInner(){
        if (this.routeLayer == null) { return; }
        this.routeLayer.refresh();
    }

    // ------------------------------------------------------------------------
    private void loadAdventures()
    {
        if (adventuresLayer != null)
        {
            adventuresLayer.clear();
        }
        if (allAdventuresLayer != null)
        {
            allAdventuresLayer.setEnabled(false);
            allAdventuresLayer.clear();

        }

         new AdventuresLoader(this).post();
    }

    /**
     * Called with the loaded results. Markers are replaced one by one, so a marker with the same
     * identity is updated instead of duplicated.
     */
    private void loadAdventures(AdventuresDetails details)
    {
        if (adventuresLayer != null)
        {
            for (AdventureMarker marker : details.markers)
            {
                adventuresLayer.replaceItem(marker);
            }
        }

        if (allAdventuresLayer != null)
        {
            allAdventuresLayer.setEnabled(true);
            allAdventuresLayer.setAdventures(details.adventures);
        }

        refreshMap();

        // fill types
        fillActivityTypes(details.adventures.filterTypes());
    }

    // -----------------------------------------------------------------------
    private void refreshAdventuresInner(long id, boolean refreshInfo, boolean refreshHeight)
    {
        if (allAdventuresLayer != null)
        {
            allAdventuresLayer.refresh(id, refreshInfo, refreshHeight);
        }
    }

    private long lastRequestedAdventure;
    /**
     * Selects an adventure by id, or shows one of its points of interest when tagKey matches. It
     * does nothing without a map, with id 0, or while an adventure is locked or running, so a
     * running simulation or track is never replaced by a tap.
     */
    private void showAdventure(long id, String tagKey)
    {
        if (map == null) { return; }

        if (adventureIsLocked || adventureRunning)
        {
            return;
        }

        if (id == 0) { return; }

        final Adventure adventure = new Adventure(id);
        // The point-of-interest lookup runs before the "already selected" check, so a tag key can
        // still focus a point inside the adventure that is already shown.
        if (showPoi(adventure, tagKey))
        {
            return;
        }

        if (currentAdventure == id)
        {
            return; // already selected
        }

        this.setAdventureControls(TrackStatus.AdventureSimulation);
        this.showAdventureDetails(adventure);
        this.selectAdventure(adventure);

        // The nearby check needs a known last location. Without a tracker the adventure is shown
        // but no check is started.
        if (tracker != null)
        {
            askForAdventure(adventure, tracker.getLastKnownLocation());
        }
    }

    private void saveLastLocation()
    {
        if (map == null) { return; }

        MapPosition mapPosition = new MapPosition();
        this.map.viewport().getMapPosition(mapPosition);

        Preferences.setMapPosition(mapPosition);
    }

    private void resumeTracking()
    {
        if (this.tracker == null)
        {
            return;
        }
        try
        {
            this.tracker.resume();

            if (!this.tracker.isTracking()) { return; }

            // if tracking is ON, refresh location
            TrackPoint location = this.tracker.getLastKnownLocation();
            this.showStatus(location, this.tracker.getTrackingData(), true);
        }
        catch (Exception ex)
        {
            AppBase.instance().getCustomExceptionHandler().writeToFile(ex, this.getClass());
        }
    }

    /**
     * The timer and the activity registration are dropped before the map pauses. The position is
     * saved while the map still exists, so the next start restores the current view.
     */
    @Override
    protected void onPause()
    {
        stopTimer(false);

        AppBase.setActivity(null);
        paused = true;

        if (mapView != null)
        {
            mapView.onPause();
        }
        if (this.compass != null)
        {
            this.compass.pause();
        }
        this.saveLastLocation();

        if (tracker != null)
        {
            tracker.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // super.onResume runs first so the base activity is ready before this activity registers
        // itself as the current one.
        super.onResume();

        hasArgs = false;

        _instance = this;

        AppBase.setActivity(this);
        TrackingService.resume();

        try {
            Shared.CoordinatesType pos = Shared.CoordinatesType.getValue(
                Integer.parseInt(Preferences.instance().getCoordinatesOutput()));
            setCoordinates(pos);

            if (this.mapView != null)
            {
                this.mapView.onResume();
            }
            if (this.routeLayer != null) {
                this.routeLayer.refresh();
            }

            if (this.compass != null) {
                this.compass.resume();
            }

            // Tracking resumes 500 ms after resume, so the map and layers are running before a
            // location is drawn.
            new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        resumeTracking();
                    }
                }, 500);
        }
        catch (Exception ex) {
            AppBase.instance().getCustomExceptionHandler().writeException(ex);
        }

        AppBase.setAppActivityType(Shared.AppActivityType.Map);
        // Both adventure layers are used without a null check here, so they must exist before the
        // first resume.
        allAdventuresLayer.initVisibility();
        adventuresLayer.initVisibility();

        paused = false;

        // Without selected tags there is nothing to download or select, and the update check is
        // skipped too.
        if (Shared.getConfig().selectedTags() == null) { return; }

        boolean updates = downloadAdventure(Shared.getConfig().selectedTags().getAdventureToDownload());
        // A pending download takes the place of tag selection and the update check for this
        // resume.
        if (updates) { return; }

        // select first tag
        final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        // Runs 250 ms later on the main looper. The update check runs only when no adventure tag
        // was selected.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (selectFirstAdventureTag())
                {
                    return;
                }

                // check for application updates
                checkForUpdates();
            }
        }, 250);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        paused = true;
        if (mapView != null)
        {
            mapView.onPause();
        }

        saveLastLocation();
        saveLastLocation();

        this.keepScreenOff(true);
    }

    @Override
    protected void onDestroy()
    {
        cleanAll();
        super.onDestroy();
    }

    /**
     * Layers are cleared before the map is destroyed. The map's input and event listeners are
     * unbound first, so no callback reaches this activity during teardown. The static instance is
     * cleared last.
     */
    private void cleanAll(){
        this.clearLayers();

        if (this.tracker != null) {
            this.tracker.destroy();
            this.tracker = null;
        }

        if (this.tracksLayer != null) {
            this.tracksLayer.clear();
            this.tracksLayer = null;
        }

        if (this.waypointsLayer != null) {
            this.waypointsLayer.removeAllItems();
            this.waypointsLayer = null;
        }

        if (this.poisLayer != null) {
            this.poisLayer.removeAllItems();
            this.poisLayer = null;
        }

        if (this.visiblePoisLayer != null) {
            this.visiblePoisLayer.clear();
            this.visiblePoisLayer = null;
        }

        if (this.map != null) {
            this.map.input.unbind(this);
            this.map.events.unbind(this);
            this.clearMapTiles();
            this.map.clearMap();
            this.map.destroy();
            this.map = null;
        }

        if (this.mapView != null) {
            this.mapView.onPause();
            this.mapView = null;
        }

        if (this.adventuresLayer != null) {
            this.adventuresLayer.clear();
            this.adventuresLayer = null;
        }

        if (this.allAdventuresLayer != null) {
            this.allAdventuresLayer.clear();
            this.allAdventuresLayer = null;
        }

        if (this.mapItem != null) {
            this.mapItem = null;
        }

        this.stopTimer(false);
        this.closeAdventuresThread();

        _instance = null;
    }
    // ------------------------------------------------------------------------

    public void showAdventureDetails(Adventure adventure)
    {
        this.showAdventureDetails(adventure, true);
    }

    private void showAdventureDetails(Adventure adventure, boolean animate)
    {
        if (adventure == null)
        {
            this.setAdventuresPointsVisibility(true);
            this.setAdventureControls(TrackStatus.None);
        }
        else
        {
            this.setAdventuresPointsVisibility(false);

            addSimulationLayer(adventure);

            this.setAdventureControls(TrackStatus.AdventureSimulation);

            txtAdventureName.setText(adventure.getName());

            graphBig.setAdventure(adventure);

            if (lineGraphVertical != null) {
                lineGraphVertical.setValues(0.0, adventure.getLength(),
                    adventureSimulationHandlerControl);
            }

            imgAdvDirection.setImageResource(adventure.getLoop().getIcoLight());
            txtAdvLength.setText(TrackingData.getDistanceString(adventure.getLength()));
            txtAdvTime.setText(getAscentTime(adventure.getAscentTime()));
            txtAdvDifficulty.setText(adventure.getDifficulty() + "/5");

            if (currentAdventureReversed)
            {
                txtAdvStart.setText(adventure.getHeader().getEnd());
                txtAdvEnd.setText(adventure.getHeader().getStart());
            }
            else
            {
                txtAdvStart.setText(adventure.getHeader().getStart());
                txtAdvEnd.setText(adventure.getHeader().getEnd());
            }
            imgAdventureType.setImageBitmap(SvgBitmap.createAdventureAndroidBitmap(adventure, SvgBitmap.ViewType.Small));
            imgAdventureSign.setImageDrawable(TrailSigns.getDrawable(adventure.getMarker()));

            // Without animation only the panel is filled; the map, the distance label and the
            // emulator stay unchanged.
            if (!animate) { return; }

            // --- move map ---
            firstPointFixed = true;

            if (adventure.getBoundingBox() != null)
            {
                MapPosition mapPosition = map.getMapPosition();
                GeoPoint advPoint = adventure.getBoundingBox().getCenterPoint();

                // animation duration follows the distance, kept between 1000 and 3000 ms
                double duration = mapPosition.getGeoPoint().distance(advPoint) / 35.0;
                if (Double.isNaN(duration) || (duration < 1000.0)) { duration = 1000.0; }
                else if (duration > 3000.0) { duration = 3000.0; }

                animateMap((long) duration, getBoundingBox(adventure.getBoundingBox()));
            }

            // ---- show ----
            if (this.txtDistance != null) {
                this.txtDistance.setVisibility(View.VISIBLE);
            }

            // An existing emulator is reused rather than rebuilt. hideSelectedAdventure is what
            // stops it and clears it to null.
            if (adventureEmulator == null) {
                adventureEmulator = new AdventureEmulator(this, adventure);
            }
            // Places the simulation marker at 50 along the adventure before touch input is wired
            // to it.
            adventureEmulator.moveTo(50.0);
            adventureTouchIntercept.setAdventure(selectedAdventureLineLayer, adventureEmulator);
        }
    }

    /**
     * Time is in minutes and split into hours and the rest, so 135 gives 2 and 15. Zero is shown
     * as "-" instead of "0 h 0 min".
     */
    private String getAscentTime(long time)
    {
        if (time == 0)
        {
            return "-";
        }

        long hours, minutes;

        hours = (time - time % 60) / 60;
        minutes = time - hours * 60;

        return String.format(super.getString(R.string.label_ascent_time),
            Long.toString(hours), Long.toString(minutes));
    }

    private BoundingBox getBoundingBox(BoundingBox boundingBox)
    {
        double zoom = 2.8;
        GeoPoint point = boundingBox.getCenterPoint();
        double minLatitude = boundingBox.getMinLatitude();
        double maxLatitude = boundingBox.getMaxLatitude();
        double minLongitude = boundingBox.getMinLongitude();
        double maxLongitude = boundingBox.getMaxLongitude();

        double minLat = minLatitude - ((minLatitude - point.getLatitude()) * zoom);
        double maxLat = maxLatitude + ((point.getLatitude() - maxLatitude) * zoom);
        double minLon = minLongitude  - ((minLongitude - point.getLongitude()) * zoom);
        double maxLon = maxLongitude  + ((point.getLongitude()- maxLongitude) * zoom);

        return new BoundingBox(minLat, minLon, maxLat, maxLon);
    }

    /**
     * A running adventure is stopped first. The controls are then kept while the adventure is
     * locked, still running, or a track or route is active, so the panel never vanishes under an
     * active session.
     */
    private void hideSelectedAdventure()
    {
        if (adventureRunning)
        {
            this.stopAdventure();
        }
        if (adventureIsLocked || adventureRunning ||
            (this.trackStatus == TrackStatus.Track) ||
            (this.trackStatus == TrackStatus.RouteSteps))
        {
            return;
        }
        this.setAdventureControls(TrackStatus.None);
        this.showAdventureDetails(null);
        this.deselectAdventure();

        // The emulation layer is removed from the map before the reference is dropped, so it is
        // not left drawing on the map.
        if (adventureEmulationLayer != null)
        {
            map.layers().remove(adventureEmulationLayer);
            adventureEmulationLayer = null;
        }

        if (adventureEmulator == null) { return; }

        adventureEmulator.stop();
        adventureEmulator = null;
    }

    /**
     * A currentAdventure of 0 means none is selected, so there is nothing to check.
     */
    private boolean askForAdventure(TrackPoint location)
    {
        if (this.currentAdventure == 0) { return false; }
        return askForAdventure(new Adventure(this.currentAdventure), location);
    }

    /**
     * Returns false, starting nothing, on a null location, a null adventure, or a location beyond
     * the 1000 limit passed to isNear. Otherwise it checks a one-element list and returns true.
     */
    private boolean askForAdventure(Adventure adventure, TrackPoint location)
    {
        if ((location == null) || (adventure == null))
        {
            return false;
        }

        if (!adventure.isNear(location, 1000.0)) { return false; }

        final ArrayList<Adventure> adventures = new ArrayList<>();
        adventures.add(adventure);
        this.checkForAdventuresInner(adventures);

        return true;
    }

    /**
     * Returns true only when a point was found and shown, which tells the caller to stop there. A
     * null or empty key always returns false.
     */
    private boolean showPoi(Adventure adventure, String key)
    {
        if (adventure == null) { return false; }

        if ((key == null) || (key.length() == 0)) { return false; }

        // the last matching point of interest over all activities is shown
        Iterator<PoiActivity> iterator = adventure.getActivities().iterator();
        Poi found = null;
        while (iterator.hasNext())
        {
            for (Poi poi : iterator.next().getPois())
            {
                if (poi.getKey().equals(key))
                {
                    found = poi;
                    break;
                }
            }
        }

        if (found == null) { return false; }

        showPoint(found, 1000, false);
        return true;
    }

    /**
     * Without tracking this only selects and shows the adventure. With tracking it also starts an
     * adventure track, locks the adventure and hides the other adventures.
     */
    private void onTapShowRelatedAdventure(Adventure adventure)
    {
        if (adventureRunning) { return; }

        this.showAdventureDetails(adventure);
        this.deselectAdventure(true);
        this.selectAdventure(adventure);

        if (!this.tracker.isTracking()) { return; }

        adventure.loadInfo(false);

        // adventure track
        this.tracker.start(adventure, -1, false);

        onTapShowAdventure(adventure);

        setAdventureControls(TrackStatus.AdventureTrack);
        graphSmall.setAdventure(adventure);

        imgAdventureRun.setImageResource(R.drawable.ic_stop);
        imgAdventureRun.setChecked(true);

        adventureIsLocked = true;
        this.setTrackingMenu();

        allAdventuresLayer.setEnabled(false);

        // Stops the timer 1500 ms later on the UI thread, because the delayed runnable runs on the
        // handler's thread.
        new android.os.Handler().postDelayed(
            new Runnable() {
                public void run() {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            stopTimer(false);
                        }
                    });
                }
            }, 1500);
    }

    private void showAdventureContextMenu(final ClusteredAdventures adventures)
    {
        AdventuresContextMenu contextMenu = new AdventuresContextMenu();
        contextMenu.setContext(this);
        for(ClusteredAdventure adventure : adventures)
        {
            contextMenu.add(adventure.getAdventure());
        }
        contextMenu.setOnContextMenuListener(new AdventuresContextMenu.ContextMenuListener()
        {
            @Override
            public void onClick(Adventure item)
            {
                onTapShowAdventure(item);
            }
        });

        contextMenu.show(getFragmentManager(), "AdventureMapContextMenu");
    }

    private long getAnimationDiff(MapPosition mapPosition, GeoPoint point)
    {
        return getAnimationDiff(mapPosition, point, 1000L);
    }

    /**
     * Clamps the distance to the range 500 to max. The lower bound is applied last, so a max below
     * 500 still yields 500.
     */
    private long getAnimationDiff(MapPosition mapPosition, GeoPoint point, long max)
    {
        GeoPoint mapPoint = mapPosition.getGeoPoint();
        double distance = mapPoint.distance(point);

        if (distance > max) { distance = max; }
        if (distance < 500) { distance = 500; }

        return (long) distance;
    }

    public void onTapShowAdventure(final Adventure adventure)
    {
        onTapShowAdventure(adventure, 0);
    }
}
