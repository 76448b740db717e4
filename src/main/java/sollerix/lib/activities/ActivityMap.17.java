package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.appvariant.AdventureTags;
import sollerix.lib.appvariant.AdventureTagsMenu;
import sollerix.lib.appvariant.App;
import sollerix.lib.appvariant.AppImplementation;
import sollerix.lib.appvariant.Apps;
import sollerix.lib.appvariant.IBuyListener;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.EditTrackControl;
import sollerix.lib.controls.IBottomSheet;
import sollerix.lib.controls.SearchBottomDialog;
import sollerix.lib.controls.SearchControl;
import sollerix.lib.controls.SearchLocationPoints;
import sollerix.lib.controls.TnBottomSheetBehavior;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.download.Boundary;
import sollerix.lib.download.DialogDownload;
import sollerix.lib.exchange.share.ShareLocation;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureEmulator;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.data.adventures.tasks.AdventureManager;
import sollerix.lib.maps.data.fragments.MapFragment;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.AdventuresLayer;
import sollerix.lib.maps.layers.AdventuresPointsLayer;
import sollerix.lib.maps.layers.AppsLayer;
import sollerix.lib.maps.layers.TracksLayer;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.maps.providers.MapTouchEvent;
import sollerix.lib.maps.providers.TileValidator;
import sollerix.lib.navigation.INavigationDrawer;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.search.SearchLinesLayer;
import sollerix.lib.search.SearchPointsLayer;
import sollerix.lib.search.SearchProvider;
import sollerix.lib.search.SearchType;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.DialogProject;
import sollerix.lib.signs.DialogProjects;
import sollerix.lib.signs.Project;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPoints;
import sollerix.lib.tracking.TrackSaverTask;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.SoundPlayer;
import sollerix.lib.utils.TimeReceiver;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.Layer;
import org.oscim.layers.MapEventLayer;
import org.oscim.map.Map;

public class ActivityMap extends BaseActivityWithResults implements ILocationConsumer,
        MapFragment.OnMapFragmentListener, MapTouchEvent, AdventureEmulator.EmulatorListener, Map.InputListener,
        AdventureManager.AdventurePoolerInterface, Tracker.TrackerEventListener, DialogDownload.DownloaderListener,
        DialogPoint.PointChangeListener, TimeReceiver.OnTimeChangeListener, Map.UpdateListener,
        DialogProjects.OnProjectListener, DialogProject.OnProjectListener, AdventureGraph.SimulationTouchListener,
        PathEditor.TrackEditorListener, ShareLocation.OnActionListener, RoutesDialog.RoutesDialogListener,
        DialogTrack.TrackChangeListener, AvailableUpdatesButton.VersionButtonListener, IBuyListener {
    public static ActivityMap _instance;
    private SearchPointsLayer searchPointsLayer;
    private SearchLinesLayer searchLinesLayer;
    private TracksLayer tracksLayer;
    private AppsLayer appsLayer;
    private MapItem mapItem;
    private Map map;
    private MapView mapView;
    private Tracker tracker;
    private AdventuresLayer allAdventuresLayer;
    private AdventuresPointsLayer adventuresLayer;
    private SearchProvider searchProvider;
    private PathEditor pathEditor;
    private ShareLocation shareLocation;
    private EditTrackControl editTrackControl;
    private INavigationDrawer mainDrawerToggle;
    private TnBottomSheetBehavior bottomSheetBehavior;
    private AppImplementation appImpl;
    private boolean flashSearch;
    private Shared.CoordinatesType coordinatesType;

    /**
     * Loads a selected App off the UI thread: doInBackground computes the boundary, and
     * onPostExecute applies it and closes the wait dialog. Only the first App in params is used.
     */
    private static class AppLoaderTag extends AsyncTask<App, Void, Boundary> {
        private final ActivityMap activity;
        private DialogWait dialog;

        AppLoaderTag(ActivityMap activity, DialogWait dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        /**
         * The dialog reference is cleared after dismissal so the task holds no fragment past
         * completion.
         */
        protected void onPostExecute(Boundary boundary) {
            this.activity.selectAdventureTagAsyncEnd(boundary);
            this.dialog.dismiss();
            this.dialog = null;
        }

        protected Boundary doInBackground(App... params) {
            return this.activity.selectAdventureTagAsync(params[0]);
        }
    }

    private void selectProject(final Project project) {
        {
            Project lastProject = Project.getSelectedProject();
            if (lastProject != null) {
                SqlDatabase database = Database.openSecondWriteble();
                AppBase.instance().getAppImplementation()
                        .setProjectVisiblility(database, lastProject, lastProject.isVisible());
                database.close();
            }
        }

        Project.setSelectedProject(project);
        // A newly selected project is forced visible so its items show on the map right after
        // selection.
        if (project != null && !project.isVisible()) {
            project.setItemsVisible(true);
        }
        refreshWorks();

        ActionBar actionBar = super.getActionBar();
        if (actionBar != null) {
            String title;
            // With no project selected, the subtitle falls back to the map item's title, or to an
            // empty string when no map item is loaded.
            if (project == null) {
                title = this.mapItem == null ? "" : appImpl.getSubtitle(this.mapItem.getTitle());
            } else {
                title = project.getName();
            }
            actionBar.setSubtitle(title);

            if (mainDrawerToggle != null) {
                mainDrawerToggle.setSubTitle(title);
            }
        }

        if (project == null) {
            return;
        }

        // Runnable.run() is called directly, so loading the project and animating the map happen
        // synchronously on the calling thread.
        new Runnable() {
            public void run() {
                project.load();
                Boundary boundary = Boundary.addProject(null, project);
                // A project that yields no boundary leaves the map where it is.
                if (boundary == null) {
                    return;
                }
                ActivityMap.this.animateMap(1000L, boundary.extendMeters());
            }
        }.run();
    }

    public static void remindForSign() {
        if (_instance == null) {
            return;
        }
        _instance.remindForSignInstance();
    }

    private void remindForSignInstance() {
        Vibrator vibrator = (Vibrator) getSystemService("vibrator");
        // The pattern alternates off and on durations in milliseconds, starting with a 0 ms delay.
        // The repeat index -1 plays it once.
        long pattern[] = {0, 100, 85, 100, 85, 350};
        if (vibrator != null) {
            vibrator.vibrate(pattern, -1);
        }
        SoundPlayer.play(this, SoundPlayer.RawType.Arpeggio);
    }

    public void onStartEditPoint() {
        Vibrator vibrator = (Vibrator) getSystemService("vibrator");
        if (vibrator != null) {
            vibrator.vibrate(new long[]{0, 100}, -1);
        }
        // Map panning is disabled while a point is dragged so the gesture moves the point, not the
        // map. onStopEditPoint re-enables it.
        map.getEventLayer().enableMove(false);

    }

    public void onStopEditPoint() {
        map.getEventLayer().enableMove(true);
    }

    public void onStartEditing(Track track) {
        // Orientation is locked for the editing session and released in onStopEditing.
        Shared.orientationPreserve(this);
        setMeasurementLayout(true, track);
    }

    public void onStopEditing(final Track track) {
        // The layout reset is delayed 250 ms after editing ends. It refreshes the tracks layer
        // only when a track resulted, then restores orientation.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ActivityMap.this.setMeasurementLayout(false, null);
                if (track != null) {
                    ActivityMap.this.tracksLayer.refresh();
                }
                Shared.orientationReset(ActivityMap.this);
            }
        }, 250L);
    }

    public void onMeasurement(double meters) {
        editTrackControl.setDistance(meters);
    }

    public void onConvertToTrack(TrackPoints points) {
        Track newTrack = new Track();
        newTrack.setPoints(points);
        // Track statistics are computed with the tracker's speed cap before the dialog shows them.
        newTrack.calculateTrack(Tracker.MAX_SPEED);

        DialogTrack dialog = new DialogTrack();
        dialog.setParams(newTrack, true);
        dialog.setButtons(false, false);
        dialog.setOnTrackChangeListener(new DialogTrack.TrackChangeListener() {
            public void onTrackChange(Track track, boolean showInfo) {
                saveTrack(track, showInfo, true);
                validatePopupMenu();
            }

            public void onTrackFocus(Track track) {
                showTrack(track.getId());
            }

            public void onTrackEdit(Track track) {
                // Edit and generalize requests are ignored while another path edit is in progress.
                if (PathEditor.isInEdit()) {
                    return;
                }
                pathEditor.start(PathEditor.EditTypeEnum.Edit, track);
            }

            public void onTrackGeneralize(Track track) {
                if (PathEditor.isInEdit()) {
                    return;
                }
                pathEditor.start(PathEditor.EditTypeEnum.Generalize, track);
            }

            public void onCancel(Track track) {
            }

            public void onResume(Track track) {
            }

            public void onTrackDelete(Track track) {
            }

            public boolean supportsTrackEdit() {
                return true;
            }
        });
        dialog.show(super.getSupportFragmentManager(), "NewTrack");
    }

    private void saveTrack(final Track track, boolean showInfo) {
        saveTrack(track, showInfo, false);
    }

    /**
     * manualTrack marks a track built from measured points. For such tracks the tracker's
     * temporary recording is kept; otherwise it is deleted during save.
     */
    private void saveTrack(final Track track, boolean showInfo, final boolean manualTrack) {
        DialogProgress dialog = new DialogProgress();
        dialog.setParams(getString(R.string.progress_track_title));
        dialog.show(getFragmentManager(),"TrackSaving");
        dialog.changeProgressBar(getString(R.string.progress_init_database), 0);

        new TrackSaverTask(this, new TrackSaverTask.TrackSaverListener() {
            public void finishSave() {
                ActivityMap.this.onTrackSaved(track);
            }

            public void deleteTempTrack(SqlDatabase database) {
                if (!manualTrack) {
                    tracker.deleteTempTrack(database);
                }
            }
        }, dialog, showInfo, manualTrack).execute(track);
    }

    private void setMeasurementLayout(final boolean state, final Track track) {
        // Posted to the UI thread because this is called from editor callbacks that may run
        // elsewhere.
        runOnUiThread(new Runnable() {
            public void run() {
                if (state) {
                    // Measure mode offers conversion to a track; every other edit type shows
                    // generalization controls.
                    editTrackControl.setType(pathEditor.getType() == PathEditor.EditTypeEnum.Measure ? EditTrackControl.EditTypeEnum.Convert : EditTrackControl.EditTypeEnum.Generalization, track);
                }

                setControlVisibility(R.id.editControl, state);
            }
        });
    }

    private void setControlVisibility(int viewId, boolean state) {
        View view = super.findViewById(viewId);
        // Hidden views use INVISIBLE, not GONE, so they keep their layout space.
        view.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
    }

    // Changes the visibility of the group's children whose ids are not in the list.
    private void setControlVisibilityGroup(int viewId, int[] listIds, boolean state) {
        ViewGroup group = (ViewGroup) super.findViewById(viewId);
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = group.getChildAt(i);
            boolean listed = false;
            for (int j = 0; j < listIds.length; j++) {
                if (view.getId() == listIds[j]) {
                    listed = true;
                    break;
                }
            }
            if (!listed) {
                view.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }


    private void askForCloseMeasurement() {
        View dialogView = DialogHelper.setDialogTitle(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
        new AlertDialog.Builder(this).setMessage("\n" + super.getString(R.string.msg_measure_close) + "\n").setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                pathEditor.reset();
            }
        }).setNegativeButton(R.string.label_no, null).setCustomTitle(dialogView).show();
    }

    public boolean shareLocation() {
        // Every path returns true, which marks the request as handled even when no share happens.
        if (!super.useGpsSimple(true)) {
            return true;
        }
        if (tracker == null) {
            return true;
        }
        TrackPoint location = tracker.getLastKnownLocation();
        // Sharing needs a GPS fix, so without a last known location the user is asked to wait.
        if (location == null) {
            showMessage(R.string.msg_wait_for_gps_fix_share);
            return true;
        }

        centerLocation(true);

        shareLocation = new ShareLocation(this);
        shareLocation.shareLocation(location, coordinatesType);

        return true;
    }


    public Tracker tracker() {
        return tracker;
    }

    public MapView mapView() {
        return mapView;
    }

    public void onEnd() {
        shareLocation = null;
    }

    public boolean search() {
        flashSearch = false;
        // The screen centre is stored before any search starts so either search path can rank or
        // locate results from it.
        SearchLocationPoints.instance().setScreen(getCenterPointToMap());
        if (searchProvider == null) {
            searchProvider = AppBase.instance().getAppFunctions().createSearch(mapView, searchPointsLayer, searchLinesLayer);
        }
        // createSearch may return null, and then the bottom-sheet search is used instead of the
        // provider-driven search layout.
        if (searchProvider == null) {
            searchInner();
        } else {
            final SearchControl control = (SearchControl) super.findViewById(R.id.stopSearch);
            searchProvider.setSearchListener(new SearchProvider.SearchListener() {
                public void onSave(Adventure adventure) {
                    allAdventuresLayer.addAdventure(adventure);
                    adventuresLayer.replaceItem(adventure);
                }

                public void onClose() {
                    setSearchLayout(false);
                }

                public Activity getActivity() {
                    return ActivityMap.this;
                }

                public void onAlertMessage(String message) {
                    showMessage(message);
                    closeSearch();
                }

                public void onMessage(String message) {
                    control.setText(message);
                }
            });

            control.setOnStopListener(new SearchControl.OnStopListener() {
                @Override
                public void onStop() {
                    closeSearch();
                }
            });

            setSearchLayout(true);
            searchProvider.start();
        }
        return true;
    }

    private void closeSearch() {
        // With an active provider, its stop() is expected to lead back to the listener's onClose,
        // which hides the search layout. Without a provider, the layout is reset directly.
        if (searchProvider != null) {
            searchProvider.stop();
        } else {
            setSearchLayout(false);
        }
    }

    private void setSearchLayout(final boolean state) {
        // Dropping the provider on close makes the next search() build a fresh one through
        // createSearch.
        if (!state) {
            searchProvider = null;
        }

        clearBubbles();

        boolean endEventLayer = false;
        for (Layer layer : map.layers()) {
            if (!endEventLayer) {
                if (layer instanceof MapEventLayer) {
                    endEventLayer = true;
                }
            } else if (layer instanceof SearchPointsLayer) {
                layer.setEnabled(state);
                if (!state) {
                    ((SearchPointsLayer) layer).clear();
                }
            } else if (layer instanceof SearchLinesLayer) {
                layer.setEnabled(state);
                if (!state) {
                    ((SearchLinesLayer) layer).clear();
                }
            } else {
                layer.setEnabled(!state);
            }
        }

        setControlVisibility(R.id.frameControlsBottom, !state);
        setControlVisibility(R.id.frameControlsTop, !state);
        setControlVisibility(R.id.stopSearch, state);
    }

    private boolean selectRegion() {
        AdventureTagsMenu dialog = new AdventureTagsMenu();
        dialog.setShowDownlaod(true);
        dialog.setParams(Shared.getConfig().selectedTags().tags(), new AdventureTagsMenu.OnTagSelectListener() {

            public void onClose() {
            }

            public void onBuy(AdventureTag tag) {

            }

            public void onView(AdventureTag tag) {
                showApp(tag);
            }

            public void onTagSelected(AdventureTag tag, boolean showDataMenu) {
                if (showDataMenu) {
                    downloadDataInner(tag);
                } else {
                    selectAdventureTag(tag);
                }
            }

        },false);

        dialog.show(getFragmentManager(), "SelectTag");
        return true;
    }

    public void selectApp(App App) {
        if (App == null) {
            return;
        }
        DialogWait dialog = new DialogWait();
        dialog.setParams(R.string.app_name);
        dialog.show(super.getSupportFragmentManager(),"ChangeTag");
        new AppLoaderTag(this, dialog).execute(App);
    }

    /**
     * Runs on the background thread of AppLoaderTag, so it must not touch views. The UI follow-up
     * happens in selectAdventureTagAsyncEnd.
     */
    private Boundary selectAdventureTagAsync(App App) {
        if (App == null) {
            return null;
        }
        AdventureTags tags = AppBase.instance().getAppImplementation().getTags(this, true);
        if (tags == null) {
            return null;
        }
        // tags.get may return null for an unknown key, and selectedTag is dereferenced right after
        // without a check.
        AdventureTag selectedTag = tags.get(App.getKey());
        Shared.getConfig().selectedTags().setApplicationTag(selectedTag);
        Shared.getConfig().selectedTags().setSelectedTag(selectedTag.getTag());
        Preferences preferences = Preferences.instance();
        preferences.clearSelectedTypes();
        if (preferences.getAdventureRegionFilter(selectedTag.getTag()).length() > 0) {
            SqlDatabase database = Database.openAdventuresWriteble();
            // Region filters for this tag are about to be cleared, so any adventure hidden by them
            // is made visible again. The static app id is included only when regions exist and it
            // differs from the current id.
            String query = "update adventures set visible = 1  where (app_id = " + Shared.getConfig().applicationUniqueId();
            if (Shared.getConfig().hasRegions() && Shared.getConfig().applicationStaticUniqueId() != Shared.getConfig().applicationUniqueId()) {
                query += " or app_id = " + Shared.getConfig().applicationStaticUniqueId();
            }
            database.execSQL(query);
            database.close();
        }
        // The filter is reset even when it was already empty, so the tag always starts unfiltered.
        preferences.setAdventureRegionFilter(selectedTag.getTag(), "");
        Boundary bound = null;
        Adventures adventures = new Adventures(selectedTag.getId());
        for (Adventure adventure : adventures) {
            bound = Boundary.addAdventure(bound, adventure);
        }

        // With no adventures under the tag there is no boundary, so neither the stored boundary
        // nor the tile validator changes, and null reaches selectAdventureTagAsyncEnd.
        if (bound == null) {
            return null;
        }
        preferences.setAdventureBoundary(bound);
        TileValidator.setBoundary(bound);

        return bound;
    }

    private void selectAdventureTagAsyncEnd(final Boundary bound) {
        // Reloading adventures is deferred by 500 ms while the subtitle, apps layer and map
        // animation update at once.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loadAdventures();
            }
        }, 500);
        this.setSubTitle();
        appsLayer.refresh();
        disableAutoCenterCompass();
        // bound may be null when the tag had no adventures.
        animateMap(1000L, bound);
    }

    private void selectAdventureTag(AdventureTag tag) {
        // Purchase type 0 does nothing. Type 1 opens the app page. Other types switch to the tag's
        // app. TopoNavigator always switches directly through the tag's application.
        if (Shared.getConfig().applicationType() == Shared.AppType.TopoNavigator) {
            selectApp(tag.getApplication());
        } else if (tag.getPurchaseType() == 0) {
            return;
        } else if (tag.getPurchaseType() == 1) {
            showApp(tag);
        } else {
            selectAdventureTag(tag.getTag());
        }
    }

    private void selectAdventureTag(String appTag) {
        // Without the apps layer the activity is not ready for a switch, so the request is
        // dropped.
        if (appsLayer == null) {
            return;
        }
        appsLayer.refresh();

        App newApp = Apps.load(true).get(appTag);
        if (newApp == null) {
            return;
        }
        selectApp(newApp);
    }

    private void showApp(AdventureTag tag) {
        App newApp = Apps.load(true).get(tag.getTag());
        if (newApp == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        // 0x10000000 is Intent.FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(0x10000000);
        intent.setData(Uri.parse(newApp.getUrl()));
        super.startActivity(intent);
    }

    public void buyApp(AdventureTag tag) {
        App newApp = Apps.load(true).get(tag.getTag());
        if (newApp == null) {
            return;
        }
        buyApp(newApp);
    }

    public void buyApp(App app) {
        AppBase.instance().getAppImplementation().buyApp(this, app);
    }

    private boolean openSunMoon() {
        if (!super.useGpsSimple(true)) {
            return true;
        }
        Intent intent = Shared.createTopIntent(this, ActivityAstro.class);
        TrackPoint trackPoint = tracker.getLastKnownLocation();
        GeoPoint position = trackPoint != null ? trackPoint.getGeoPoint() : null;
        // When there is no GPS fix, the last stored map position is used as the location for the
        // sun and moon view.
        if (position == null) {
            MapPosition mapPosition = Preferences.getMapPosition();
            if (mapPosition != null) {
                position = mapPosition.getGeoPoint();
            }
        }
        if (position == null) {
            showMessage(R.string.msg_wait_for_gps_fix_alone);
            return true;
        }
        intent.putExtra("request_location_latitude", position.getLatitude());
        intent.putExtra("request_location_longitude", position.getLongitude());

        super.startActivity(intent);
        return true;
    }

    private SearchBottomDialog getSearchBottomDialog() {
        // Returns null unless the bottom sheet currently holds a search view, so callers can skip
        // closing it.
        if (bottomSheetBehavior == null || bottomSheetBehavior.getType() != IBottomSheet.TypeEnum.Search) {
            return null;
        }

        return (SearchBottomDialog) bottomSheetBehavior.getView();
    }

    private void closeSearchDialog() {
        SearchBottomDialog view = getSearchBottomDialog();
        if (view == null) {
            return;
        }

        view.hide();
    }

    private void searchInner() {
        final SearchBottomDialog searchBottomDialog;
        // The existing search sheet is reused when one is already loaded. Otherwise a new one
        // replaces the sheet's content.
        if (bottomSheetBehavior.getType() != IBottomSheet.TypeEnum.Search) {
            searchBottomDialog = new SearchBottomDialog(this);
            bottomSheetBehavior.load(searchBottomDialog);
        } else {
            searchBottomDialog = (SearchBottomDialog) bottomSheetBehavior.getView();
        }

        bottomSheetBehavior.hide();

        DialogSearchData dialog = new DialogSearchData();
        dialog.setParams(new DialogSearchData.OnSearchListener() {
            public void onSearch(SearchType type) {
                searchBottomDialog.search(type);
            }
        });
        dialog.show(super.getSupportFragmentManager(),"SearchAllData");
    }

}
