package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.IBuyListener;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AdventureTouchInterceptor;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.RouteStepsFrame;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.TnBottomSheetBehavior;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.floatingmenu.FloatingMenu;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.download.Boundary;
import sollerix.lib.download.DialogDownload;
import sollerix.lib.exchange.DialogImport;
import sollerix.lib.exchange.share.ShareLocation;
import sollerix.lib.fcm.FcmMessage;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureEmulator;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.tasks.AdventureManager;
import sollerix.lib.maps.data.fragments.MapFragment;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.AppsLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.TracksLayer;
import sollerix.lib.maps.layers.VisiblePoisLayer;
import sollerix.lib.maps.layers.WayPointsLayer;
import sollerix.lib.maps.providers.MapTouchEvent;
import sollerix.lib.navigation.INavigationDrawer;
import sollerix.lib.os.StatusBar;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.DialogProject;
import sollerix.lib.signs.DialogProjects;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TripService;
import sollerix.lib.utils.TimeReceiver;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import org.oscim.backend.CanvasAdapter;
import org.oscim.core.GeoPoint;
import org.oscim.map.Map;
import org.oscim.scalebar.MapScaleBarLayer;

public class ActivityMap extends BaseActivityWithResults implements ILocationConsumer, MapFragment.OnMapFragmentListener, MapTouchEvent, AdventureEmulator.EmulatorListener, Map.InputListener, AdventureManager.AdventurePoolerInterface, Tracker.TrackerEventListener, DialogDownload.DownloaderListener, DialogPoint.PointChangeListener, TimeReceiver.OnTimeChangeListener, Map.UpdateListener, DialogProjects.OnProjectListener, DialogProject.OnProjectListener, AdventureGraph.SimulationTouchListener, PathEditor.TrackEditorListener, ShareLocation.OnActionListener, RoutesDialog.RoutesDialogListener, DialogTrack.TrackChangeListener, AvailableUpdatesButton.VersionButtonListener, IBuyListener
{
    private boolean flashSearch;
    //
    protected DrawerLayout mainDrawer;
    protected FloatingMenu floatingMenu;
    //
    private AppsLayer appsLayer;
    private WayPointsLayer waypointsLayer;
    private TracksLayer tracksLayer;
    private MapScaleBarLayer mapScaleBarLayer;
    private VisiblePoisLayer visiblePoisLayer;
    private StateButton btnSearch;
    private Map map;

    //
    private RelativeLayout frameGraph; //is track frame or adventure frame depending on current location state
    private RelativeLayout frameGraphTrack;
    private TextView txtDistanceRunTrack;
    private TextView txtAltitudeTrack;
    //
    private RelativeLayout frameGraphAdventureTrack;
    private TextView txtDistanceRunSmall;
    private TextView txtDistanceLeftSmall;
    private TextView txtAltitudeSmall;
    private VerticalLine lineGraphVerticalSmall;
    //
    private RelativeLayout frameGraphAdventureSimulation;
    private TextView txtDistanceRunBig;
    private TextView txtDistanceLeftBig;
    private TextView txtAltitudeBig;
    private VerticalLine lineGraphVerticalBig;
    //
    private TextView txtDistanceRun; //depending on current state
    private TextView txtDistanceLeft; //depending on current state
    private TextView txtAltitude; //depending on current state
    private VerticalLine lineGraphVertical; //depending on current state
    private AdventureTouchInterceptor adventureTouchIntercept;
    //
    private FrameLayout mainDrawerFrame;
    private INavigationDrawer mainDrawerToggle;
    /**
     * left popup menu
     */
    private PopupMenu leftPopupMenu;
    /**
     * update tracked coordinates (automatically or by hand)
     */
    private boolean centerPositionOnMap, centerPositionOnMapByHand, centerPositionOnMapInner;
    private RelativeLayout frameStatus;
    private RouteStepsFrame routeStepsFrame;
    private TrackStatus trackStatus = TrackStatus.None;
    private boolean showStatistics = true;
    /**
     * current adventure if any, otherwise 0
     */
    private long currentAdventure;
    private boolean adventureRunning;
    private boolean hasArgs;
    //
    private boolean menuIsShown;
    /**
     * Bottom sheet behavior, set to the current tracking state
     */
    private TnBottomSheetBehavior bottomSheetBehavior;
    /**
     * Set outlook dimensions for this device when the decoration has been set
     */
    private InRect screenRect;
    private Tracker tracker;

    /**
     * Flashes the search button by rescheduling itself on the main looper, starting the count at
     * the value passed in.
     */
    private void flashSearch(final int count)
    {
        if(!flashSearch)
        {
            btnSearch.setImageResource(R.drawable.ic_menu_search_map);
            return;
        }

        // The search button alternates its icon once per call, so 32 calls (0..31) make 16 on/off
        // cycles before it stops; if flashSearch is cleared mid-run the next tick restores the
        // normal icon and ends the chain.
        if(count > 31)
            return;

        final StateButton btn = btnSearch;
        if(btn == null)
            return;

        // The tag must already hold a Boolean before the first call; a missing tag makes this
        // unboxing throw.
        final boolean active = (Boolean)btn.getTag();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(active)
                    btn.setImageResource(R.drawable.ic_menu_search_map);
                else
                    btn.setImageResource(R.drawable.ic_menu_search_map_white);
                btn.setTag(!active);
                flashSearch(count + 1);
            }
        }, active ? 250 : 500);
    }

    private static class InRect
    {
        int top; //status bar and action bar height
        int left;
        int right;
        int bottom; //navigation bar height
        //
        int actionbar;
        boolean ok;
    }

    /**
     * Asks the user to exempt the app from battery optimization; any failure, such as no activity
     * handling the settings action, is swallowed so startup continues.
     */
    private void askForBattery()
    {
        try
        {
            // isIgnoringBatteryOptimizations only exists from API 23, so older systems skip the
            // request entirely.
            if(Build.VERSION.SDK_INT < 23)
                return ;

            final String packageName = super.getPackageName();
            final PowerManager pm = (PowerManager)super.getSystemService(POWER_SERVICE);
            if(pm == null)
                return ;
            if(pm.isIgnoringBatteryOptimizations(packageName))
                return ;

            Intent intent = new Intent();
            intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            intent.setData(Uri.parse("package:" + packageName));
            super.startActivity(intent);
        }
        catch(Exception ignore)
        {
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // A null intent is just passed to the base class and does nothing else here.
        if(intent == null)
        {
            super.onNewIntent(null);
            return;
        }

        super.setTransition();
        executeArgs(intent, intent.getExtras());
    }

    private void setTitles(ActionBar actionBar)
    {
        if(actionBar == null)
            return;

        try
        {
            actionBar.setIcon(null);
        }
        catch(Exception ignore)
        {
        }

        if(AppBase.instance().needsRegion())
        {
            String prefix = super.getString(R.string.app_name);
            String subTitle = prefix;
            if(mainDrawerToggle != null)
                mainDrawerToggle.setSubTitle(subTitle);
        }
        else
            setSubTitle();
    }

    private void refreshAppsInstance()
    {
        if(appsLayer == null)
            return;
        appsLayer.refresh();
    }

    public void refreshVisiblePoisInstance()
    {
        if(visiblePoisLayer == null)
            return;
        visiblePoisLayer.refresh();
    }

    private void importData(Uri source)
    {
        Intent intent = new Intent();
        intent.setData(source);
        //
        DialogImport importFile = new DialogImport();
        importFile.setParams(intent, new DialogImport.ResultsListener()
        {
            @Override
            public void onImport(boolean success, Boundary extend)
            {
                refreshImport(success, extend);
            }
        });
        importFile.show(super.getFragmentManager(), "ImportData");
    }

    private void refreshImport(boolean success, Boundary extend)
    {
        if(!success)
            return;

        if(tracksLayer != null)
            tracksLayer.refresh();
        if(waypointsLayer != null)
            waypointsLayer.refresh();

        // Layers are refreshed on any successful import; the map only moves when the import
        // reported an extent.
        if(extend == null)
            return;

        map.animator().animateTo(extend);
    }

    /**
     * process the arguments passed by the caller
     *
     * @param intent can be null
     */
    private void executeArgs(Intent intent, final Bundle args)
    {
        // hasArgs marks that the caller asked to focus something, so automatic centering must not
        // override it; it is cleared again one second later.
        hasArgs = false;

        if(args != null)
        {
            final long adventureId = args.getLong("ADVENTURES_SOURCE", 0);
            if(adventureId != 0)
            {
                hasArgs = true;
                // The adventure is opened after a 500 ms delay and then posted to the UI thread,
                // giving the map time to be ready before it is shown.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showAdventure(adventureId, args.getString("ADVENTURES_POI", ""));
                            }
                        });
                    }
                }, 500);
            }

            // The same key is read as a long here and as a string inside the delayed adventure
            // task; only the form actually stored yields a useful value.
            long id = args.getLong("ADVENTURES_POI", 0);
            if(id != 0)
            {
                hasArgs = true;
                showPoi(id);
            }

            String vars = args.getString("ADVENTURES_POI_STRING");
            if(vars != null  &&  vars.length() > 0)
            {
                hasArgs = true;
                showPoi(new Poi(vars));
            }

            long track = args.getLong("TRACK_FOCUS");
            if(track > 0)
            {
                hasArgs = true;
                showTrack(track);
            }

            long point = args.getLong("POINT_FOCUS");
            if(point > 0)
            {
                hasArgs = true;
                showWayPoint(point);
            }

            long targetOf = args.getLong("POINT_TARGET");
            if(targetOf > 0)
            {
                hasArgs = true;
                setTargetWayPoint(targetOf);
            }

            long routeId = args.getLong("ROUTE_COMMAND");
            if(routeId > 0)
            {
                hasArgs = true;
                Route route = Route.getCurrentRoute();
                if(route == null  ||  route.getId() != routeId)
                    route = new Route(routeId);
                // The route boundary is widened by the factor 1.1 so its ends are not drawn on the
                // screen edge.
                animateMap(1000, route.getBoundary().extendPercent(1.1));
            }

            // Any focus request above turns off automatic centering, otherwise the next location
            // update would move the map away from the requested target.
            if(hasArgs)
                disableAutoCenterCompass();

            double lat = args.getDouble("args_lat");
            double lng = args.getDouble("args_lng");
            // A point lying exactly on the equator or the prime meridian is treated as absent
            // because 0 doubles as "no value".
            if(lat != 0  &&  lng != 0)
            {
                disableAutoCenterCompass();
                hasArgs = true;

                // A non-zero image id shows a marker for the point; otherwise the map only moves
                // there, at the given zoom when it is positive.
                id = args.getInt("args_img", 0);
                if(id == 0)
                {
                    id = args.getInt("args_zoom", 0);
                    if(id > 0)
                        animateMap(1000, new GeoPoint(lat, lng), (int)id);
                    else
                        animateMap(1000, new GeoPoint(lat, lng));
                }
                else
                {
                    String name = args.getString("args_name", "");
                    Poi pt = Poi.dummy(name, lat, lng, (int)id);
                    showPoi(pt);
                }
            }

            FcmMessage userLocation = args.getParcelable("USER_LOCATION");
            if(userLocation != null)
                refreshUserLocationInner(userLocation);

            checkForBoundaryArgs(args);
        }

        // Data attached to the intent is imported independently of the extras, so one intent can
        // both focus an item and import a file.
        if(intent != null  &&  intent.getData() != null)
            importData(intent.getData());

        super.useGpsSimple();

        // After one second hasArgs reverts to false, ending the protection window for the focused
        // item.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                hasArgs = false;
            }
        }, 1000);
    }

    private void createPopupMenus()
    {
        leftPopupMenu = super.findViewById(R.id.popupLeft);
        leftPopupMenu.setButtonMenu((StateButton)super.findViewById(R.id.btnLeftMenu));
        leftPopupMenu.addMenu(R.id.action_location_lock_on, R.drawable.ic_popup_btn_location_on, R.string.action_location_lock_on);
        leftPopupMenu.addMenu(R.id.action_location_lock_off, R.drawable.ic_popup_btn_location_off, R.string.action_location_lock_off);
        View view = leftPopupMenu.addMenu(R.id.action_coordinates_type, R.drawable.ic_popup_btn_coordinates, R.string.label_settings_position, true);
        view.setTag(ContextMenuType.Coordinates);
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View sender)
            {
                showCoordinatesContextMenu();
            }
        });
        view = leftPopupMenu.addMenu(R.id.action_statistics_type, R.drawable.ic_popup_btn_statistics_type, R.string.action_statistics_type, true);
        view.setTag(ContextMenuType.Statistics);
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View sender)
            {
                showStatisticsContextMenu();
            }
        });
        leftPopupMenu.addMenu(R.id.action_navigation_show_status_on, R.drawable.ic_popup_btn_statistics_on, R.string.action_navigation_show_status_on);
        leftPopupMenu.addMenu(R.id.action_navigation_show_status_off, R.drawable.ic_popup_btn_statistics_off, R.string.action_navigation_show_status_off);
        //
        leftPopupMenu.setOnClickListener(new PopupMenu.EventListener()
        {
            @Override
            public void onClick(int id)
            {
                menuAction(id);
            }

            @Override
            public void onOpen()
            {
                floatingMenu.close();
            }
        });
        //
        validatePopupMenu();
    }

    /**
     * sets the popup menu items visibility according to the tracking state
     */
    private void validatePopupMenu()
    {
        boolean isTracking = tracker != null  &&  tracker.isTracking();
        leftPopupMenu.setVisibility(R.id.action_location_lock_on, false);
        leftPopupMenu.setVisibility(R.id.action_location_lock_off, false);
        leftPopupMenu.setVisibility(R.id.action_navigation_show_status_on, (!showStatistics  &&  isTracking  &&  !adventureRunning));
        leftPopupMenu.setVisibility(R.id.action_navigation_show_status_off, (showStatistics  &&  isTracking  &&  !adventureRunning));
    }

    private boolean setStatistics(boolean statistics)
    {
        showStatistics = statistics;
        // The graph frame is toggled only while tracking; otherwise the flag is stored and applied
        // by setAdventureControls on the next state change.
        if(tracker != null  &&  tracker.isTracking())
            frameGraph.setVisibility((statistics) ? View.VISIBLE : View.GONE);
        validatePopupMenu();
        return true;
    }

    /**
     * global also stores the choice in preferences; a manual override is reset either way, and
     * locking recenters at once.
     */
    private boolean lockPositionOnMap(boolean lock, boolean global)
    {
        if(global)
            Preferences.instance().setGpsCenterLocation(lock);
        centerPositionOnMapByHand = false;
        centerPositionOnMap = lock;
        centerPositionOnMapInner = lock;
        if(lock)
            centerLocation(false);
        validatePopupMenu();
        return true;
    }

    private void setFirstStart()
    {
        askForBattery();
        showRightMenu();
    }

    private void showRightMenu()
    {
        // Runs at most once per activity instance, and the drawer auto-opens only on the very
        // first start ever, as recorded in preferences.
        if(menuIsShown)
            return;
        menuIsShown = true;
        if(Preferences.instance().getStartUpMenu())
            return;

        Preferences.instance().setStartUpMenu(true);
        if(Shared.getConfig().supportsMapNavigationMenu()  &&  !Shared.getConfig().isNationalParks())
            mainDrawer.openDrawer(mainDrawerFrame);
        setFloatingMenu(true);
    }

    /**
     * Hides every statistics frame, then shows the one for the status and rebinds the shared text
     * and line references to it; fields set to null here are not present in that layout, so
     * callers must check them before use.
     */
    private void setAdventureControls(TrackStatus status)
    {
        this.trackStatus = status;
        //
        frameGraphAdventureSimulation.setVisibility(View.GONE);
        adventureTouchIntercept.setAdventure(null, null);
        //
        frameGraphAdventureTrack.setVisibility(View.GONE);
        //
        frameGraph.setVisibility(View.GONE);
        //
        frameStatus.setVisibility(View.VISIBLE);
        //
        routeStepsFrame.setVisibility(View.GONE);

        if(status == TrackStatus.AdventureTrack)
        {
            if(showStatistics)
                frameGraphAdventureTrack.setVisibility(View.VISIBLE);
            frameGraph = frameGraphAdventureTrack;
            lineGraphVertical = lineGraphVerticalSmall;
            txtDistanceRun = txtDistanceRunSmall;
            txtDistanceLeft = txtDistanceLeftSmall;
            txtAltitude = txtAltitudeSmall;
        }
        else if(status == TrackStatus.AdventureSimulation)
        {
            // Simulation hides the status bar frame and always shows the big graph, regardless of
            // showStatistics.
            frameStatus.setVisibility(View.GONE);
            frameGraphAdventureSimulation.setVisibility(View.VISIBLE);
            frameGraph = frameGraphAdventureSimulation;
            lineGraphVertical = lineGraphVerticalBig;
            txtDistanceRun = txtDistanceRunBig;
            txtDistanceLeft = txtDistanceLeftBig;
            txtAltitude = txtAltitudeBig;
        }
        else if(status == TrackStatus.Track)
        {
            if(showStatistics)
                frameGraphTrack.setVisibility(View.VISIBLE);
            frameGraph = frameGraphTrack;
            lineGraphVertical = null;
            txtDistanceRun = txtDistanceRunTrack;
            txtDistanceLeft = null;
            txtAltitude = txtAltitudeTrack;
        }
        else if(status == TrackStatus.RouteSteps)
        {
            frameGraphTrack.setVisibility(View.GONE);
            frameGraphAdventureSimulation.setVisibility(View.GONE);
            //
            frameStatus.setVisibility(View.VISIBLE);
            //
            routeStepsFrame.setVisibility(View.VISIBLE);
            frameGraph = frameGraphTrack;
            lineGraphVertical = null;
            txtDistanceRun = txtDistanceRunTrack;
            txtDistanceLeft = null;
            txtAltitude = txtAltitudeTrack;
        }
        //
        frameGraphTrack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View sender)
            {
                showTripComputer();
            }
        });
        frameGraphAdventureTrack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View sender)
            {
                showTripComputer();
            }
        });

        bottomSheetBehavior.setTrackState(status);
    }

    private boolean startTripService()
    {
        // Starts the service only when no instance exists; otherwise it just brings back the
        // status bar notification state.
        if(TripService.instance() == null)
        {
            Intent intent = new Intent(this, TripService.class);
            super.startService(intent);
        }
        else
            StatusBar.setStatusBarState(this, true);
        return true;
    }

    private boolean showGpsInfo()
    {
        // When GPS is not available the screen is not opened, but true is still returned so the
        // menu action counts as handled.
        if(!super.useGpsSimple(true))
            return true;

        Intent intent = Shared.createTopIntent(this, ActivityGpsInfo.class);
        super.startActivity(intent);
        return true;
    }

    private boolean showTripComputer()
    {
        if(!super.useGpsSimple(true))
            return true;

        Intent intent = Shared.createTopIntent(this, ActivityTripComputer.class);
        super.startActivity(intent);
        return true;
    }

    private void setStatusBarBackground(int height)
    {
        View view = super.findViewById(R.id.viewStatusBar);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        view.setLayoutParams(params);
        view.setVisibility(View.VISIBLE);
    }

    private void showAdventureInfo()
    {
        hideMenus();
        if(currentAdventure == 0)
            return;

        DialogAdventure dlg = new DialogAdventure();
        Adventure adventure = new Adventure(currentAdventure);
        dlg.setParams(adventure, false, true);
        dlg.show(super.getFragmentManager(), "Adventure");
    }

    private void showAdventureDetails()
    {
        hideMenus();
        if(currentAdventure == 0)
            return;

        Intent args = new Intent(this, ActivityAdventureDetails.class);
        args.putExtra("adventure_id", currentAdventure);
        super.openActivityForResult(args, 1002);
    }

    private void lockAdventure()
    {
        if(currentAdventure == 0)
            return;

        hideSelectedAdventure();
    }

    /**
     * @param rect if null, then the rect has already been set
     */
    private void setPaddings(Rect rect)
    {
        if(Shared.getConfig().isNationalParks())
            return;

        if(rect != null)
        {
            if(screenRect.ok)
                return;

            // Only the visible frame's top is used; screenRect.top here is replaced by that top
            // plus the action bar height, dropping the status bar height estimated in
            // getWindowRect.
            screenRect.top = rect.top + screenRect.actionbar;
            screenRect.ok = true;
        }

        RelativeLayout frameControls = super.findViewById(R.id.frameControlsTop);
        frameControls.setPadding(0, screenRect.top, 0, 0);

        mapScaleBarLayer.getRenderer().setOffset(CanvasAdapter.getScale(), screenRect.top);

        if(mainDrawerFrame != null)
            mainDrawerFrame.setPadding(0, screenRect.top, 0, 0);
    }

    /**
     * Adjusts the paddings once the window layout is known
     */
    private void setOutlook()
    {
        ViewTreeObserver observer = super.findViewById(R.id.frameMain).getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Rect rect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                setPaddings(rect);
            }
        });

        // screenRect is assigned after the listener is registered; this works because layout
        // callbacks run later on the UI thread, after this method returns.
        screenRect = getWindowRect();
    }

    public InRect getWindowRect()
    {
        InRect rc = new InRect();

        Resources resources = getResources();
        // The system status bar height is read from the platform dimen; when it is missing top
        // starts at 0 and the status bar background view is not resized.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0)
        {
            rc.top = resources.getDimensionPixelSize(resourceId);
            setStatusBarBackground(rc.top);
        }

        super.getActionBar();
        TypedArray styledAttributes = super.getTheme().obtainStyledAttributes(new int[]
                {
                        android.R.attr.actionBarSize
                });
        rc.actionbar = (int)styledAttributes.getDimension(0, 0f);
        rc.top += rc.actionbar;
        styledAttributes.recycle();

        String resourceName = "navigation_bar_height";
        boolean portrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The navigation bar has separate platform dimensions for portrait and landscape; missing
        // resources leave bottom at 0.
        if(!portrait)
            resourceName += "_landscape";
        resourceId = resources.getIdentifier(resourceName, "dimen", "android");
        if(resourceId > 0)
            rc.bottom = resources.getDimensionPixelSize(resourceId);

        return rc;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        clearMapTiles();
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Tiles are cleared for every trim level except TRIM_MEMORY_MODERATE.
        if(level != TRIM_MEMORY_MODERATE)
            clearMapTiles();
    }


    public enum TrackStatus
    {
        None, Track, AdventureSimulation, AdventureTrack, RouteSteps;
    }


    private enum ContextMenuType
    {
        Compass, Coordinates, Statistics
    }

}
