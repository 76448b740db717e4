package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.appvariant.AdventureTags;
import sollerix.lib.appvariant.AdventureTagsMenu;
import sollerix.lib.appvariant.Apps;
import sollerix.lib.appvariant.IBuyListener;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.download.DialogDownload;
import sollerix.lib.download.DownloadType;
import sollerix.lib.download.TileDownloadService;
import sollerix.lib.download.Version;
import sollerix.lib.exchange.share.ShareLocation;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.gps.ILocationProvider;
import sollerix.lib.maps.data.adventures.AdventureEmulator;
import sollerix.lib.maps.data.adventures.AdventurePoiMarker;
import sollerix.lib.maps.data.adventures.MapPoiInfoView;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.maps.data.adventures.tasks.AdventureManager;
import sollerix.lib.maps.data.adventures.tasks.AdventureService;
import sollerix.lib.maps.data.fragments.MapFragment;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.PoisLayer;
import sollerix.lib.maps.layers.SearchLayer;
import sollerix.lib.maps.layers.TrackingLayer;
import sollerix.lib.maps.layers.TracksLayer;
import sollerix.lib.maps.layers.UserLocationLayer;
import sollerix.lib.maps.layers.VisiblePoisLayer;
import sollerix.lib.maps.layers.WayPointMarker;
import sollerix.lib.maps.layers.WayPointsLayer;
import sollerix.lib.maps.layers.WorkItemsLayer;
import sollerix.lib.maps.map.MapIndex;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.maps.providers.MapTouchEvent;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.DialogProject;
import sollerix.lib.signs.DialogProjects;
import sollerix.lib.signs.work.WorkItemMarker;
import sollerix.lib.storage.Storage;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.userlocation.UserLocationPoiMarker;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.LocaleUtils;
import sollerix.lib.utils.TimeReceiver;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import androidx.fragment.app.FragmentActivity;

import java.io.File;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.map.Map;

public class ActivityMap extends
        BaseActivityWithResults
        implements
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
    public static ActivityMap _instance;
    /**
     * Runs selectAdventureTagAsync, which does database and preference work, off the UI thread,
     * then finishes with selectAdventureTagAsyncEnd on the UI thread and closes the optional wait
     * dialog. Only params[0] is used.
     */
    private static class LoaderTag extends AsyncTask<AdventureTag, Void, Void>
    {
        private final ActivityMap activity;
        private final DialogWait dialog;
        private final boolean update;
        private AdventureTag tag;

        LoaderTag(ActivityMap caller, DialogWait dialog, boolean update)
        {
            this.activity = caller;
            this.dialog = dialog;
            this.update = update;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            this.activity.selectAdventureTagAsyncEnd(update, tag);
            if (this.dialog != null)
                this.dialog.dismiss();
        }

        @Override
        protected Void doInBackground(AdventureTag... params)
        {
            // The tag is kept in a field so that onPostExecute, which gets no arguments, can pass
            // it on.
            this.tag = params[0];
            this.activity.selectAdventureTagAsync(this.tag);
            return null;
        }
    }
    @Override
    public boolean supportsTrackEdit()
    { return true; }
    protected boolean fillMapsComboCustom(ActionBar actionBar)
    { return false; }
    protected void onMapPreparedStart(Map map, boolean staysOnMap)
    { /**/ }
    protected void onMapEventCustome(Event e, MapPosition mapPosition) { /**/ }
    @Override
    public FragmentActivity activity()
    {
        return this;
    }
    @Override
    public FragmentActivity getActivity()
    {
        return this;
    }
    /**
     * Simple GPS is required only when the activity was opened without arguments.
     */
    @Override
    protected boolean requireGpsSimple() { return !hasArgs; }
    @Override
    protected boolean requireGpsAccurated() { return true; }
    @Override
    protected void startGps()
    {
        initTracker();
    }
    @Override
    public void onMapAttached() { /**/ }
    private class WayPointGestureListener
            implements
            WayPointsLayer.OnItemGestureListener<WayPointMarker>
    {
        @Override
        public boolean onItemSingleTapUp(WayPoint point, int x)
        {
            showWayPoint(point, x);
            return true;
        }

        @Override
        public boolean onItemSingleTapUp(int index, int id, WayPointMarker item)
        {
            showWayPoint(item.getWayPoint(), id);
            return true;
        }

        @Override
        public boolean onItemLongPress(int index, WayPointMarker item)
        {
            return false;
        }
    }
    private class WorkItemsGestureListener
            implements
            WorkItemsLayer.OnItemGestureListener<WorkItemMarker>
    {
        @Override
        public boolean onPoiSingleTapUp(int index, WorkItemMarker item)
        {
            editWorkItem(item.getPoi());
            return true;
        }

        @Override
        public boolean onPoiLongPress(int index, WorkItemMarker item)
        {
            return false;
        }
    }
    private static class VisiblePoisGestureListener
            implements
            VisiblePoisLayer.OnItemGestureListener<AdventurePoiMarker>
    {
        @Override
        public boolean onPoiSingleTapUp(int index, AdventurePoiMarker item)
        {
            return false;
        }

        @Override
        public boolean onPoiLongPress(int index, AdventurePoiMarker item)
        {
            return false;
        }
    }
    private static class UserLocationGestureListener
            implements
            UserLocationLayer.OnItemGestureListener<UserLocationPoiMarker>
    {
        @Override
        public boolean onPoiSingleTapUp(int index, UserLocationPoiMarker item)
        {
            return false;
        }

        @Override
        public boolean onPoiLongPress(int index, UserLocationPoiMarker item)
        {
            return false;
        }
    }
    private boolean centerPositionOnMap;
    /**
     * Only one point is shown at a time; the layer is cleared before each new one.
     */
    public void addPoint(GeoPoint p)
    {
        poisLayer.clear();
        Poi point = new Poi();
        point.setLatitude(p.getLatitude());
        point.setLongitude(p.getLongitude());
        poisLayer.addPoi(point);
    }
    private Map map;
    private MapView mapView;
    private SearchLayer searchLayer;
    private PoisLayer poisLayer;
    private TracksLayer tracksLayer;
    private TrackingLayer trackingLayer;
    private MapItem mapItem;
    private PathEditor pathEditor;
    private Tracker tracker;
    private boolean hasArgs;
    private boolean paused;
    @Override
    public void onCancel() { /**/ }
    @Override
    public void onCancel(Track track) { /**/ }
    /**
     * On the first call it recenters the map and animates there, then calls itself again with
     * firstTime false once the animation has had time to finish; only that second pass queries
     * pois, so the search uses the bounding box of the new view and not the old one.
     */
    private void searchNear(final double lat, final double lon, boolean firstTime)
    {
        if (firstTime) {
            this.searchLayer.cancel();
            MapPosition position = this.map.getMapPosition();
            position.setPosition(lat, lon);
            MapPosition current = this.map.getMapPosition();
            // Zoom is only raised to 14 and never lowered, so a user who is already closer in
            // keeps that zoom.
            if (current.getZoomLevel() < 14)
                position.setZoomLevel(14);
            animateMap(500L, position);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    searchNear(lat, lon, false);
                }
            }, 550);
        }
        else {
            // SolleRix maps are searched through the map index; every other map type is searched
            // through the adventure pois filtered by the selected tags, and that result is passed
            // with false where the map index result is passed with true.
            if (mapItem.getMapType() == Shared.MapType.SolleRix) {
                searchLayer.addPois(MapIndex.searchNear(
                        ActivityMap.this, map.getBoundingBox(0)), true);
            }
            else {
                searchLayer.addPois(Pois.search(
                        Shared.getConfig().selectedTags().getTags(), map.getBoundingBox(0)), false);
            }
        }
    }
    private void showSearchPoi(sollerix.lib.maps.data.adventures.MapPoiMarker item)
    {
        MapPoiInfoView view = new MapPoiInfoView(mapView);
        item.showBubble(view, mapView);
    }
    /**
     * Unlike searchNear, the name dialog is opened at once and not after the animation, because
     * the bounding box is read only later, when the user confirms a name.
     */
    private void searchMap(final double lat, final double lon)
    {
        MapPosition position = this.map.getMapPosition();
        position.setPosition(lat, lon);
        MapPosition current = this.map.getMapPosition();
        // The minimum zoom here is 10, coarser than the 14 used by searchNear, since a name search
        // covers a wider area.
        if (current.getZoomLevel() < 10)
            position.setZoomLevel(10);
        animateMap(500L, position);
        DialogSearch dlg = new DialogSearch();
        dlg.setParams(new DialogSearch.OnNameListener()
        {
            @Override
            public void onName(String name)
            {
                searchMapInner(name);
            }
        });
        dlg.show(getSupportFragmentManager(), "SearchName");
    }
    private void searchMapInner(String name)
    {
        this.searchLayer.cancel();
        this.searchLayer.addPois(MapIndex.searchMap(
                ActivityMap.this, name, this.map.getBoundingBox(0)), true);
    }
    @Override
    public void onTrackChange(Track track, boolean allowSplit)
    {
        // The center preference is read before tracking ends and restored afterwards, so stopping
        // and saving the track does not change the centering mode.
        boolean center = Preferences.instance().getGpsCenterLocation();
        this.tracker.end();
        stopTrackingInner();
        saveTrack(track, allowSplit);
        this.centerPositionOnMap = center;
        validatePopupMenu();
    }
    @Override
    public void onTrackFocus(Track track)
    {
        showTrack(track.getId());
    }
    @Override
    public void onTrackDelete(Track track)
    {
        // Both the track and its points are removed, then the layers are refreshed and tracking
        // stops, so the deleted track is no longer drawn or recorded.
        SqlDatabase db = Database.openAdventuresWriteble();
        db.execSQL("delete from tracks where _id = " + track.getId());
        db.execSQL("delete from trackpoints where track_id = " + track.getId());
        db.close();
        tracksLayer.refresh();
        trackingLayer.clearPath();
        tracker.end();
        stopTrackingInner();
    }
    @Override
    public void onResume(Track track)
    {
        this.tracker.onResume(track);
    }
    @Override
    public void onTrackEdit(Track track)
    {
        // A track is not edited while another edit is open.
        if (PathEditor.isInEdit())
            return;
        this.pathEditor.start(PathEditor.EditTypeEnum.Edit, track);
    }
    @Override
    public void onTrackGeneralize(Track track)
    {
        if (PathEditor.isInEdit())
            return;
        this.pathEditor.start(
                PathEditor.EditTypeEnum.Generalize, track);
    }
    @Override
    public void onCancel(WayPoint point) { /**/ }
    @Override
    public void onDownloadCancel() { /**/ }
    @Override
    public void hasUpdates(boolean hasUpdates) { /**/ }
    @Override
    public void onLocationChanged(ILocationProvider provider, TrackPoint point) { /**/ }
    @Override
    public void onStatusChanged(ILocationProvider provider, String status, int id, Bundle extras) { /**/ }
    @Override
    public void onProviderEnabled(ILocationProvider provider, String status) { /**/ }
    @Override
    public void onProviderDisabled(ILocationProvider provider, String status) { /**/ }
    @Override
    public void handleBuyRequest(Intent intent)
    {
        super.openActivityForResult(intent, 11002);
    }
    private void handleRequestAdventure(Intent intent)
    {
        String tag = null;
        if (intent != null)
            tag = intent.getStringExtra("adventures");
        handleRequestAdventure(tag, false);
    }
    /**
     * An empty or null tag means no particular adventure was requested, so the next pending update
     * is looked for instead.
     */
    private void handleRequestAdventure(String tag, boolean forceUpdate)
    { // select instance download
        resetVersionTag();
        if (tag == null || tag.length() == 0)
            nextDownloadInner(false);
        else
            selectAdventureTagInstance(tag, forceUpdate);
    }
    private void resetVersionTag()
    {
        Version.setApplicationTag("");
        Version.setApplicationId(0);
    }
    /**
     * Walks through the selected tags with next() until it finds one whose version needs an update
     * and shows it on the updates button; tags that are up to date are skipped by recursion. The
     * walk stops when next() returns null, so it ends only if next() eventually runs out of tags.
     */
    private void nextDownloadInner(boolean serviceStopping)
    {
        // this method will only put on screen the available updates but will not download
        if (paused)
            return;
        // Called with false, so nothing is shown to the user; the call just returns while any
        // download is still running.
        if (appDownloading(false)) {
            // if there is something in download do nothing
            return;
        }
        AdventureTag tag = Shared.getConfig().selectedTags().next();
        if (tag == null)
            return;
        // make sure the tag will be download
        Version.setApplicationTag(tag.getTag());
        // let's check the application update
        Version ver = new Version(null, tag.getTag());
        // While the download service is stopping, the next tag is selected straight away, with the
        // update flag taken from its version; otherwise only the button is changed.
        if (serviceStopping) {
            selectAdventureTagInstance(tag, ver.needsUpdate());
        }
        else {
            if (ver.needsUpdate()) {
                // update the image according to the tag in work
                AvailableUpdatesButton imgGreenTick = (AvailableUpdatesButton)
                        super.findViewById(R.id.imgAvailableUpdates);
                if (imgGreenTick == null)
                    return;
                try {
                    imgGreenTick.showUpdates(false, tag.getTag());
                }
                catch (Exception e) {
                    // cannot display the green tic
                    // fail by ignoring
                }
            }
            else
                nextDownloadInner(false);
        }
    }
    /**
     * True while the download dialog, the adventure service or the tile service is running. With
     * msg true the notice is posted to the main looper, so it is safe to call from the LoaderTag
     * background thread.
     */
    private boolean appDownloading(boolean msg)
    {
        if (
                (DialogDownload.isRunning() ||
                AdventureService.isRunning() ||
                TileDownloadService.isRunning()
                )
        )
            // wait for application download to finish
        {
            if (msg)
            {
                android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        showDownloadingMessage();
                    }
                };
                mainHandler.post(myRunnable);
            }
            return true;
        }
        return false;
    }
    private void showDownloadingMessage()
    {
        View title = DialogHelper.setDialogTitle(
                super.getLayoutInflater(),
                R.drawable.ic_launcher,
                super.getString(R.string.app_name));
        new AlertDialog.Builder(this)
                .setMessage("\n" + super.getString(R.string.msg_download_wait) + "\n")

                .setNegativeButton(
                        R.string.label_ok, null)
                .setCustomTitle(title)
                .show();
    }
    private void selectAdventureTagInstance()
    { // general download
        // Opening the selection screen while paused is skipped, since it only makes sense on a
        // visible activity.
        if (paused) // do not open on pause since it will view GUI things only on visible
            return;

        Intent intent =
                AppBase.instance().getAppImplementation().getAdventureSelectionClass(this);
        if (intent != null)
            super.openActivityForResult(intent, 1002);
    }
    private void selectAdventureTagInstance(String tag, boolean update)
    { // instance download
        if (appDownloading(false))
            return;
        AdventureTag atag =
                AppBase.instance().getAppImplementation().getTags(this, false).get(tag);
        if (atag == null)
            return;
        selectAdventureTagInstance(atag, update);
    }
    private void selectAdventureTagInstance(AdventureTag tag, boolean update)
    { // instance download
        if (tag == null)
            return;
        // If the tag is already the current application tag, the load is skipped. Without an
        // update, the scan simply moves on to the next tag.
        if (tag.getTag().equalsIgnoreCase(Version.getApplicationTag())) {
            // already selected
            if (!update)
                nextDownloadInner(false);
            return;
        }
        new LoaderTag(this, null, update).execute(tag);
    }
    /**
     * Runs on a background thread. It checks appDownloading again because a download may have
     * started after the task was queued; in that case the selection is left unchanged.
     */
    private void selectAdventureTagAsync(AdventureTag tag)
    {
        if (appDownloading(false)) // do not change anything
            return;
        Shared.getConfig().selectedTags().setApplicationTag(tag);
        Preferences prefs = Preferences.instance();
        prefs.clearSelectedTypes();
        // clear all regions filter if previously was set
        if (prefs.getAdventureRegionFilter(tag.getTag()).length() > 0) {
            SqlDatabase db = Database.openAdventuresWriteble();
            String stmnt = "update adventures" +
                    " set visible = 1  where (" +
                    "app_id = " + Shared.getConfig().applicationUniqueId();
            if (Shared.getConfig().hasRegions() &&
                    Shared.getConfig().applicationStaticUniqueId() !=
                            Shared.getConfig().applicationUniqueId())
                stmnt += " or app_id = " +
                        Shared.getConfig().applicationStaticUniqueId();
            stmnt += ")";
            db.execSQL(stmnt);
            db.close();
        }
        // The filter is always cleared, even when it was already empty.
        prefs.setAdventureRegionFilter(tag.getTag(), "");
    }
    /**
     * showRegister(true) resets the version tag first; after that, update decides between
     * downloading the tag and carrying on with the update scan.
     */
    private void selectAdventureTagAsyncEnd(boolean update, AdventureTag tag)
    { // runs on ui
        setMapPosition();
        showRegister(true);
        if (ActivityStart.instance() != null)
            ActivityStart.instance().refreshMenu();
        if (update)
            downloadData(tag, false);
        else
            nextDownloadInner(false);
    }
    /**
     * With a null inputTag: no selected tags means nothing to do, exactly one tag is used
     * directly, and two or more open a selection menu. directSelected decides whether a running
     * download is announced to the user.
     */
    private void downloadData(AdventureTag inputTag, boolean directSelected)
    {
        if (appDownloading(directSelected))
            // wait for application download to finish
            return;

        AdventureTag tag = inputTag;
        AdventureTag[] tags = Shared.getConfig().selectedTags().tags(true);
        if (tag == null)
        {
            if (tags.length == 0)
                return;
            else if (tags.length == 1)
            {
                // if there is only one tag then select it as if it came from the list
                tag = tags[0];
            }
        }
        if (tag == null)
        { // show list
            // Any menu that is already open is dismissed first so two menus never stack. A failed
            // dismiss is ignored because the reference is replaced right after.
            if (this.adventureTagsMenu != null)
            {
                try {
                    this.adventureTagsMenu.dismiss();
                } catch (Exception e) {
                    // ignore since it was reset
                }
            }
            this.adventureTagsMenu = new AdventureTagsMenu();
            this.adventureTagsMenu.setParams(tags, new AdventureTagsMenu.OnTagSelectListener()
            {
                @Override
                public void onTagSelected(AdventureTag tag, boolean isUpdate)
                {
                    downloadDataInner(tag);
                }
                @Override
                public void onClose()
                {
                    adventureTagsMenu = null;
                }
                @Override
                public void onBuy(AdventureTag tag) { /**/ }
                @Override
                public void onView(AdventureTag tag) { /**/ }
            }, false);
            try {
                this.adventureTagsMenu.show(getFragmentManager(), "SelectTag");
            }
            catch(Exception e)
            {
                // fail by ignoring
                this.adventureTagsMenu = null;
            }
        }
        else
            downloadDataInner(tag);
    }
    /**
     * Only sets the version tag and id and asks the updates button to show them; the download
     * itself is started from that button.
     */
    private void downloadDataInner(AdventureTag tag)
    {
        // make sure the Tag will be download
        Version.setApplicationTag(tag.getTag());
        Version.setApplicationId(tag.getId());
        // trigger the update to start immediate
        AvailableUpdatesButton imgGreenTick = (AvailableUpdatesButton)
                super.findViewById(R.id.imgAvailableUpdates);
        if (imgGreenTick == null)
            return;
        try {
            imgGreenTick.showUpdates();
        }
        catch (Exception e) {
            // cannot display the green tic
            // fail by ignoring
        }
    }
    /**
     * Static entry point for other components. When no map activity exists, the "+" marker is
     * stored as the adventure to download for later; downloadAdventure treats "+" as "nothing to
     * download".
     */
    public static void nextDownload()
    {
        if (_instance == null)
            Shared.getConfig().selectedTags().setAdventureToDownload("+");
        else {
            android.os.Handler hnd = new Handler(Looper.getMainLooper());
            // The 500 ms delay gives a download that has just finished time to report that it is
            // no longer running before appDownloading is checked again.
            hnd.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // _instance is read again when the runnable runs, not when it is posted.
                    _instance.nextDownloadInner(false);
                }
            }, 500);
        }
    }
    /**
     * An existing adventures file is deleted before the new download. If it cannot be deleted, or
     * its parent directory cannot be created, the method returns and nothing is downloaded.
     */
    private void downloadAdventuresInner(Version ver)
    {
        if (!Preferences.instance().hasInternetConnection())
            return;

        DownloadType ddt;
        File dbFile = Storage.getAdventuresFile();
        if (dbFile.exists())
        {
            if (!dbFile.delete())
                return;
        }
        else
        {
            File dir = dbFile.getParentFile();
            if (dir == null)
                return;
            if (!dir.exists())
            {
                if (!dir.mkdirs())
                    return;
            }
        }
        ddt = new DownloadType(
                DownloadType.Type.Adventures,
                super.getString(R.string.label_downloading_adventures),
                dbFile.getAbsolutePath(),
                0L,
                LocaleUtils.getLocale().getLanguage());
        Shared.orientationPreserve(this);

        // Returns before the version tag is changed, so an invalid download type leaves the
        // current selection as it was.
        if (ddt.isTagNull())
        {
            return;
        }

        Version.setApplicationTag(ver.getTag());
        // make sure Tag will be selected
        AdventureTag tag = Shared.getConfig().selectedTags().getTag(ver.getTag());
        if (tag != null)
        {
            Version.setApplicationId(tag.getId());
        }

        DialogDownload d = new DialogDownload();
        d.setParams(ddt, ver);
        d.show(super.getSupportFragmentManager(), "DownloadAdventures");
    }
    /**
     * Returns false for null or the "+" marker and true once a download has been scheduled. The
     * download starts 500 ms later on the main looper.
     */
    private boolean downloadAdventure(final String tag)
    {
        if (tag == null || tag.equals("+"))
            return false;

        resetVersionTag();

        android.os.Handler hnd = new Handler(Looper.getMainLooper());
        hnd.postDelayed(new Runnable() {
            @Override
            public void run() {
                Version ver = new Version(null, tag);
                downloadAdventuresInner(ver);
            }
        }, 500);
        return true;
    }
    private AdventureTagsMenu adventureTagsMenu;
    /**
     * The checks run in order: a running download waits, a first-time tag prompt takes priority,
     * and updatesChecked makes the check run at most once per activity instance.
     */
    private void checkForUpdates()
    {
        if (appDownloading(false))
        {
            // wait for application download to finish
            return;
        }
        if (selectFirstAdventureTag())
        {
            // make sure that the user will select one tag and this will be put on download
            return;
        }
        if (updatesChecked)
        {
            // make sure we will not do this twice
            return;
        }
        AvailableUpdatesButton imgUpdates = (AvailableUpdatesButton)
                super.findViewById(R.id.imgAvailableUpdates);
        if (imgUpdates == null)
            return;
        imgUpdates.run();
        updatesChecked = true;
    }
    private boolean updatesChecked = false;
    /**
     * Returns true only when the startup prompt was just shown. The "show_startup_message"
     * preference is set before the dialog appears, so the prompt is offered once, even if the user
     * answers no.
     */
    private boolean selectFirstAdventureTag()
    {
        // if tag not selected by user, then select one
        if (!Shared.getConfig().hasRegions())
            return false;
        if (Shared.getConfig().selectedTags().hasSelection())
        {
            // something was selected
            return false;
        }

        AdventureTags tags = getTags();
        if (tags == null || tags.size() == 0)
        {
            // can do nothing about it
            return false;
        }

        Preferences prefs = Preferences.instance();
        if (prefs.getBoolean("show_startup_message", false))
        {
            // was set once
            return false;
        }

        prefs.setBoolean("show_startup_message", true);

        View title = DialogHelper.setDialogTitle(
                super.getLayoutInflater(),
                R.drawable.ic_launcher,
                super.getString(R.string.app_name));

        // With a single tag the user confirms that tag directly, with forceUpdate true; with
        // several tags the general selection screen opens instead.
        if (tags.size() == 1)
        {
            final AdventureTag tag = tags.get(0);
            new AlertDialog.Builder(this)
                    .setMessage(
                            "\n" +
                            super.getString((tag.getPlayStatus() ==
                                    AdventureTag.PlayStatusEnum.Free ?
                                    R.string.msg_select_tag_one :
                                    R.string.msg_select_tag_one_free),
                            tag.getName()) +
                                    "\n")
                    .setPositiveButton(
                            R.string.label_yes,
                            new DialogInterface.
                                    OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which)
                                {
                                    Version.setApplicationId(tag.getId());
                                    Version.setApplicationTag(tag.getTag());
                                    handleRequestAdventure(tag.getTag(), true);
                                }
                            }
                    )

                    .setNegativeButton(R.string.label_no, null)
                    .setCustomTitle(title)
                    .show();
        }
        else
        {
            new AlertDialog.Builder(this)
                    .setMessage(
                            "\n" +
                            super.getString(R.string.msg_select_tag_many) +
                                    "\n")
                    .setPositiveButton(
                            R.string.label_yes,
                            new DialogInterface.
                                    OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which)
                                {
                                    selectAdventureTagInstance();
                                }
                            }
                    )

                    .setNegativeButton(R.string.label_no, null)
                    .setCustomTitle(title)
                    .show();
        }

        return true;
    }
    private void showRegister(boolean resetVersion)
    {
        if (resetVersion) resetVersionTag();
        // update the image according to the tag in work
        AvailableUpdatesButton imgGreenTick = (AvailableUpdatesButton)
                super.findViewById(R.id.imgAvailableUpdates);
        if (imgGreenTick == null)
            return;
        imgGreenTick.refreshVersion(resetVersion);
    }
    private void refreshSettings()
    {

    }
    @Override
    public void onApplicationsUpdate(Apps registered, Apps updates) { /**/ }
    public boolean showBiodiversity(String tag) { return false; }
    private void debug()
    {

    }
}
