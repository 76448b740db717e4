package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AppImplementation;
import sollerix.lib.appvariant.IBuyListener;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.StatusGpsInfo;
import sollerix.lib.controls.floatingmenu.FloatingMenu;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.download.DialogDownload;
import sollerix.lib.exchange.share.ShareLocation;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.maps.data.adventures.AdventureEmulator;
import sollerix.lib.maps.data.adventures.tasks.AdventureManager;
import sollerix.lib.maps.data.fragments.MapFragment;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.maps.providers.MapTouchEvent;
import sollerix.lib.navigation.ActionBarDrawerToggleV7;
import sollerix.lib.navigation.ActivitiesComboValues;
import sollerix.lib.navigation.ComboAdapter;
import sollerix.lib.navigation.ComboNavItem;
import sollerix.lib.navigation.ComboValue;
import sollerix.lib.navigation.INavigationDrawer;
import sollerix.lib.navigation.NavDrawerItem;
import sollerix.lib.navigation.NavDrawerListAdapter;
import sollerix.lib.navigation.NavMenuItem;
import sollerix.lib.navigation.NavSubMenuItem;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.DialogProject;
import sollerix.lib.signs.DialogProjects;
import sollerix.lib.signs.Sign;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.utils.SoundPlayer;
import sollerix.lib.utils.SystemDialog;
import sollerix.lib.utils.ThemeColors;
import sollerix.lib.utils.TimeReceiver;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import androidx.drawerlayout.widget.DrawerLayout;
import java.util.ArrayList;
import org.oscim.map.Map;

public class ActivityMap extends BaseActivityWithResults implements ILocationConsumer, MapFragment.OnMapFragmentListener,
        MapTouchEvent, AdventureEmulator.EmulatorListener, Map.InputListener, AdventureManager.AdventurePoolerInterface
        , Tracker.TrackerEventListener, DialogDownload.DownloaderListener, DialogPoint.PointChangeListener, TimeReceiver.OnTimeChangeListener
        , Map.UpdateListener, DialogProjects.OnProjectListener, DialogProject.OnProjectListener, AdventureGraph.SimulationTouchListener, PathEditor.TrackEditorListener, ShareLocation.OnActionListener
        , RoutesDialog.RoutesDialogListener, DialogTrack.TrackChangeListener, AvailableUpdatesButton.VersionButtonListener, IBuyListener {
    private AppImplementation appImpl;
    private MapItem mapItem = null;
    private ComboNavItem cboTrackType = null;
    private NavDrawerListAdapter navMainAdapter;
    private Compass compass = null;
    private long currentAdventure = 0;

    protected FloatingMenu floatingMenu;
    private PopupMenu leftPopupMenu;
    protected DrawerLayout mainDrawer;
    private FrameLayout mainDrawerFrame;
    private ListView mainDrawerList;
    private INavigationDrawer mainDrawerToggle;
    private StatusGpsInfo frameStatus2;
    private boolean terminating = false;


    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Sub-menu headers only expand or collapse. They never reach displayView.
            if (parent.getItemAtPosition(position) instanceof NavSubMenuItem) {
                NavSubMenuItem menu = (NavSubMenuItem) parent.getItemAtPosition(position);
                menu.toggle();

                return;
            }
            displayView(position, id);
        }
    }

    @Override
    public void onTrackStarted(String trackName) {

        Preferences pref = Preferences.instance();
        if (pref.getNavigationVibrate()) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Vibration pattern in milliseconds: wait 0, buzz 100, pause 85, buzz 100, pause
                // 85, buzz 350. A repeat index of -1 plays it once.
                long[] pattern = {0, 100, 85, 100, 85, 350};

                vibrator.vibrate(pattern, -1);
            }
        }
        if (pref.getNavigationSound()) {
            SoundPlayer.play(this, SoundPlayer.RawType.Arpeggio);
        }

        SystemDialog dlg = new SystemDialog(this);
        dlg.setTitle(trackName);
        dlg.setButtons(R.string.label_ok);
        dlg.setMessage(R.string.msg_adventure_started);
        // The dialog is given a timeout of 10, so it does not need the OK button to go away.
        dlg.setTimeOut(10);

        dlg.show();
    }

    /**
     * The defaults are arrow 0 with string 315. getNavigationBearingResource overwrites both
     * fields on every branch, so the defaults never reach a caller.
     */
    private static class BearingResources {
        int arrowId;
        int stringId;

        public BearingResources() {
            this.arrowId = R.drawable.ic_navigation_arrow_0;
            this.stringId = R.string.label_direction_string_315;
        }
    }
    /**
     * Maps a heading in degrees to one of 16 direction labels, each 22.5 degrees wide and centred
     * on a multiple of 22.5. A negative heading is shifted once by 360, so -45 becomes 315. A
     * heading below -360 stays negative, falls below 11.25 and gets label 1.
     */
    private String getNavigationBearingString(float heading) {
        int id = 0;

        if (heading < 0) {
            heading += 360;
        }
        // Sector 1 covers both [348.75, 360) and [0, 11.25), so north appears twice: here and in
        // the final else.
        if (heading < 11.25) {
            id = R.string.label_direction_1;
        }
        else if (heading < (11.25 + 22.5)) {
            id = R.string.label_direction_2;
        }
        else if (heading < (11.25 + 22.5 + 22.5)) {
            id = R.string.label_direction_3;
        }
        else if (heading < 78.75) {
            id = R.string.label_direction_4;
        }
        else if (heading < 101.25) {
            id = R.string.label_direction_5;
        }
        else if (heading < 123.75) {
            id = R.string.label_direction_6;
        }
        else if (heading < (123.75 + 22.5)) {
            id = R.string.label_direction_7;
        }
        else if (heading < (123.75 + 22.5 + 22.5)) {
            id = R.string.label_direction_8;
        }
        else if (heading < (123.75 + 22.5 + 22.5 + 22.5)) {
            id = R.string.label_direction_9;
        }
        else if (heading < (123.75 + 22.5 + 22.5 + 22.5 + 22.5)) {
            id = R.string.label_direction_10;
        }
        else if (heading < (123.75 + 22.5 + 22.5 + 22.5 + 22.5 + 22.5)) {
            id = R.string.label_direction_11;
        }
        else if (heading < (123.75 + 22.5 + 22.5 + 22.5 + 22.5 + 22.5 + 22.5)) {
            id = R.string.label_direction_12;
        }
        else if (heading < (123.75 + 22.5 + 22.5 + 22.5 + 22.5 + 22.5 + 22.5 + 22.5)) {
            id = R.string.label_direction_13;
        }
        else if (heading < 303.75) {
            id = R.string.label_direction_14;
        }
        else if (heading < 326.25) {
            id = R.string.label_direction_15;
        }
        else if (heading < 348.75) {
            id = R.string.label_direction_16;
        }
        else {
            id = R.string.label_direction_1;
        }

        // id is set on every branch, so the empty-string fallback never runs.
        return id == 0 ? "" : super.getString(id);
    }
    /**
     * Picks an arrow drawable and a direction string for a heading. Arrows step every 15 degrees,
     * but the strings only cover eight 45-degree directions. When current is true, the "_now"
     * string for the same direction is used. A negative heading is shifted once by 360.
     */
    private BearingResources getNavigationBearingResource(float heading, boolean current) {
        BearingResources ret = new BearingResources();
        if (heading < 0) {
            heading += 360;
        }
        // North takes the band above 352.5 or below 7.5. The values 352.5 and 7.5 themselves miss
        // this band: 7.5 falls to the next branch, and 352.5 falls to the final else (arrow 345).
        if ((heading > (360 - 7.5)) || (heading < 7.5)) { ret.arrowId = R.drawable.ic_navigation_arrow_0; ret.stringId = current ? R.string.label_direction_string_0_now : R.string.label_direction_string_0; } // North
        else if (heading < 22.5) { ret.arrowId = R.drawable.ic_navigation_arrow_15; ret.stringId = current ? R.string.label_direction_string_45_now : R.string.label_direction_string_45; }
        else if (heading < (22.5 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_30; ret.stringId = current ? R.string.label_direction_string_45_now : R.string.label_direction_string_45; }
        else if (heading < (22.5 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_45; ret.stringId = current ? R.string.label_direction_string_45_now : R.string.label_direction_string_45; }
        else if (heading < (22.5 + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_60; ret.stringId = current ? R.string.label_direction_string_45_now : R.string.label_direction_string_45; }
        else if (heading < (22.5 + 15 + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_75; ret.stringId = current ? R.string.label_direction_string_90_now : R.string.label_direction_string_90; }
        else if (heading < (22.5 + 15 + 15 + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_90; ret.stringId = current ? R.string.label_direction_string_90_now : R.string.label_direction_string_90; }
        else if (heading < (22.5 + 15 + 15 + 15 + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_105; ret.stringId = current ? R.string.label_direction_string_90_now : R.string.label_direction_string_90; }
        else if (heading < (22.5 + 15 + 15 + 15 + 15 + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_120; ret.stringId = current ? R.string.label_direction_string_135_now : R.string.label_direction_string_135; }
        else if (heading < (22.5 + 15 + 15 + 15 + 15 + 15 + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_135; ret.stringId = current ? R.string.label_direction_string_135_now : R.string.label_direction_string_135; }
        else if (heading < (22.5 + 15 + 15 + 15 + 15 + 15 + 15 + 15 + 15 + 37)) { ret.arrowId = R.drawable.ic_navigation_arrow_150; ret.stringId = current ? R.string.label_direction_string_135_now : R.string.label_direction_string_135; }
        else if (heading < ((360 - 180) + 37.5)) { ret.arrowId = R.drawable.ic_navigation_arrow_210; ret.stringId =current ? R.string.label_direction_string_225_now : R.string.label_direction_string_225; }
        else if (heading < (((360 - 180) + 37.5) + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_225; ret.stringId =current ? R.string.label_direction_string_225_now : R.string.label_direction_string_225; }
        else if (heading < (((360 - 180) + 37.5) + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_240; ret.stringId =current ? R.string.label_direction_string_225_now : R.string.label_direction_string_225; }
        else if (heading < (((360 - 180) + 37.5) + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_255; ret.stringId =current ? R.string.label_direction_string_270_now : R.string.label_direction_string_270; }
        else if (heading < (((360 - 180) + 37.5) + 15 + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_270; ret.stringId =current ? R.string.label_direction_string_270_now : R.string.label_direction_string_270; }
        else if (heading < (((360 - 180) + 37.5) + 15 + 15 + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_285; ret.stringId =current ? R.string.label_direction_string_270_now : R.string.label_direction_string_270; }
        else if (heading < (((360 - 180) + 37.5) + 15 + 15 + 15 + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_300; ret.stringId =current ? R.string.label_direction_string_315_now : R.string.label_direction_string_315; }
        else if (heading < (((360 - 180) + 37.5) + 15 + 15 + 15 + 15 + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_315; ret.stringId =current ? R.string.label_direction_string_315_now : R.string.label_direction_string_315; }
        else if (heading < (((360 - 180) + 37.5) + 15 + 15 + 15 + 15 + 15 + 15 + 15 + 15)) { ret.arrowId = R.drawable.ic_navigation_arrow_330; ret.stringId =current ? R.string.label_direction_string_315_now : R.string.label_direction_string_315; }
        else { ret.arrowId = R.drawable.ic_navigation_arrow_345; ret.stringId =current ? R.string.label_direction_string_315_now : R.string.label_direction_string_315; }

        return ret;
    }

    @Override
    public void onNmeaGpsStatus(GpsListener.Nmea nmea) {
        frameStatus2.setStatusNmea(nmea);
    }

    /**
     * Rebuilds the activity-type combo from a filter of allowed types. It is a no-op when the
     * drawer combo was never built (cboTrackType is null), when the variant has no activity types,
     * or when the app needs no region. An empty filter lists every type.
     */
    private void fillActivityTypes(TrackingActivity.ActivityType[] filter) {
        if (cboTrackType == null) {
            return;
        }
        if (!appImpl.supportsActivityType()) {
            return;
        }
        if (!AppBase.instance().needsRegion()) {
            return;
        }
        TrackingActivity.ActivityType actType = Preferences.instance().getActivityType();

        if (filter.length == 0) {
            ActivitiesComboValues browseAdapter = TrackingActivity.getDataAdapter(actType);
            cboTrackType.setValues(new ComboAdapter(this, browseAdapter), browseAdapter.getSelected());
        }
        else {
            // The stored activity type is added to the filter if missing, so the combo always has
            // an entry to select.
            TrackingActivity.ActivityType[] newFilter = validateTypes(filter, actType);
            ActivitiesComboValues browseAdapter = TrackingActivity.getDataAdapter(newFilter, actType);
            // A second adapter is built for display, and the selection index is taken from the
            // first. Both come from the same arguments.
            cboTrackType.setValues(new ComboAdapter(this, TrackingActivity.getDataAdapter(newFilter, actType)), browseAdapter.getSelected());
        }
    }

    // Makes sure the selected activity type is part of the filter list
    private TrackingActivity.ActivityType[] validateTypes(TrackingActivity.ActivityType[] filter, TrackingActivity.ActivityType actType) {
        for (TrackingActivity.ActivityType flt : filter) {
            if (flt == actType) {
                return filter;
            }
        }

        TrackingActivity.ActivityType[] newFilter = new TrackingActivity.ActivityType[filter.length + 1];
        System.arraycopy(filter, 0, newFilter, 0, filter.length);
        newFilter[filter.length] = actType;

        return newFilter;
    }

    /**
     * Rebuilds the whole drawer list, including a new cboTrackType when activity types are
     * supported. Call it again after mapItem changes so the legend entry follows hasLegend(). The
     * numbers passed to NavSubMenuItem are fixed per submenu; the region submenu cannot be
     * collapsed.
     */
    private void refreshNavigationMain() {
        if (!Shared.getConfig().supportsMapNavigationMenu()) {
            return;
        }
        // The flag is true for every application type except Ubicarta, despite its name. It gates
        // the help entry below.
        boolean isUbicarta = Shared.getConfig().applicationType() == Shared.AppType.Ubicarta ? false : true;
        // Signs get a drawer entry only when supported and not of the Simple type.
        boolean signs = Shared.getConfig().supportsSigns() && (Shared.getConfig().signType() != Sign.Type.Simple);

        ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<>();

        if (Shared.getConfig().hasRegions()) {
            NavSubMenuItem submenu = new NavSubMenuItem(R.string.label_regions_button, 1);
            submenu.setCollapsable(false);

            ArrayList<NavDrawerItem> main = new ArrayList<>();
            main.add(new NavMenuItem(R.id.action_select_region, R.drawable.ic_select_region_color, R.string.action_select_region));
            main.add(new NavMenuItem(R.id.action_store_region, R.drawable.ic_store_region, R.string.action_my_regions));
            main.add(new NavMenuItem(R.id.action_store, R.drawable.ic_store_color, R.string.action_select_avail_region));

            submenu.setSubItems(new NavDrawerListAdapter(getApplicationContext(), main, true), new DrawerItemClickListener());
            navDrawerItems.add(submenu);
        }
        {
            NavSubMenuItem submenu = new NavSubMenuItem(R.string.menu_data, 2);

            ArrayList<NavDrawerItem> main = new ArrayList<>();
            main.add(new NavMenuItem(R.id.action_data, R.drawable.ic_menu_data, R.string.menu_data));
            main.add(new NavMenuItem(R.id.action_favorites, R.drawable.ic_action_favorites, R.string.action_favorites));

            if (signs) {
                main.add(new NavMenuItem(R.id.action_signs, R.drawable.ic_menu_sign, R.string.action_signs));
            }
            submenu.setSubItems(new NavDrawerListAdapter(getApplicationContext(), main, true), new DrawerItemClickListener());
            navDrawerItems.add(submenu);
        }
        {
            NavSubMenuItem submenu = new NavSubMenuItem(R.string.prefs_map, 3);

            ArrayList<NavDrawerItem> main = new ArrayList<>();
            main.add(new NavMenuItem(R.id.action_maps, R.drawable.ic_menu_map, R.string.menu_map_source));
            if (mapItem != null && mapItem.hasLegend()) {
                main.add(new NavMenuItem(R.id.action_legend, R.drawable.ic_menu_legend, R.string.action_legend));
            }
            main.add(new NavMenuItem(R.id.action_share_location, R.drawable.ic_share, R.string.action_share_location));
            submenu.setSubItems(new NavDrawerListAdapter(getApplicationContext(), main, true), new DrawerItemClickListener());
            navDrawerItems.add(submenu);
        }
        if (appImpl.supportsActivityType()) {
            NavSubMenuItem submenu = new NavSubMenuItem(R.string.menu_tracking_header, 4);

            ArrayList<NavDrawerItem> main = new ArrayList<>();
            Preferences pref = Preferences.instance();
            TrackingActivity.ActivityType actType = pref.getActivityType();
            ActivitiesComboValues browseAdapter = TrackingActivity.getDataAdapter(actType);
            cboTrackType = new ComboNavItem(new ComboAdapter(this, browseAdapter), browseAdapter.getSelected());

            cboTrackType.setOnComboNavItemListener(new ComboNavItem.ComboNavItemListener() {
                @Override
                public void onSelectedItemChanged(ComboAdapter adapter, int position) {
                    // Changes made while the activity is shutting down are not written back to
                    // Preferences.
                    if (terminating) { return; }
                    ComboValue cmb = (ComboValue)adapter.getItem(position);
                    if (cmb == null) { return; }
                    int value = cmb.getValue();

                    Preferences.instance().setActivityType(TrackingActivity.ActivityType.getValue(value));
                }
            });
            main.add(cboTrackType);
            submenu.setSubItems(new NavDrawerListAdapter(getApplicationContext(), main, true), new DrawerItemClickListener());
            navDrawerItems.add(submenu);
        }
        {
            NavSubMenuItem submenu = new NavSubMenuItem(R.string.menu_utils_header, 5);

            ArrayList<NavDrawerItem> main = new ArrayList<>();
            main.add(new NavMenuItem(R.id.action_settings, R.drawable.ic_menu_settings, R.string.menu_settings));
            main.add(new NavMenuItem(R.id.action_trip_computer, R.drawable.ic_menu_trip_computer, R.string.action_trip_computer));
            if (Shared.getConfig().hasTools()) {
                main.add(new NavMenuItem(R.id.action_gps_info, R.drawable.ic_menu_satellites, R.string.menu_gps_info));
                main.add(new NavMenuItem(R.id.action_sun_moon, R.drawable.ic_action_sun_moon, R.string.action_sun_moon));
            }
            if (isUbicarta && Shared.getConfig().applicationProvider() != Shared.ProviderType.Api) {
                main.add(new NavMenuItem(R.id.action_help, R.drawable.ic_float_menu_help, R.string.action_help));
            }
            submenu.setSubItems(new NavDrawerListAdapter(getApplicationContext(), main, true), new DrawerItemClickListener());
            navDrawerItems.add(submenu);
        }

        navMainAdapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems, true);

        // setting the nav drawer list adapter
        mainDrawerList.setAdapter(navMainAdapter);
    }

    private void createNavigation(ActionBar actionBar) {
        // Navigation main drawer
        mainDrawer = findViewById(R.id.drawer_layout);
        mainDrawer.setScrimColor(ThemeColors.getColor(this, R.color.nav_dim));
        mainDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Without a navigation menu the drawer is locked closed and mainDrawerToggle stays null.
        // That is why onPostCreate and onConfigurationChanged check for null.
        if (!Shared.getConfig().supportsMapNavigationMenu()) {
            mainDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }

        createNavigationMain(actionBar);

        mainDrawerToggle = new ActionBarDrawerToggleV7(this, mainDrawer);

        mainDrawerToggle.setOnMenuInvalidateListener(new INavigationDrawer.MenuIvalidate() {
            @Override
            public void invalidateOptionsMenu(int rid, boolean visible) { }
            @Override
            public void onStateChanged(int rid, boolean visible) {
                // Opening the drawer hides the floating menu and the left popup. Closing it shows
                // only the floating menu again.
                setFloatingMenu(visible);
            }
        });

        mainDrawer.setDrawerListener((DrawerLayout.DrawerListener) mainDrawerToggle);
    }

    private void createNavigationMain(ActionBar actionBar) {
        mainDrawerList = findViewById(R.id.list_slidermenu);
        mainDrawerFrame = findViewById(R.id.main_frame);

        // load slide menu items
        refreshNavigationMain();

        // slide menu item click listener
        mainDrawerList.setOnItemClickListener(new DrawerItemClickListener());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mainDrawerToggle != null) {
            mainDrawerToggle.syncStateInner();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (mainDrawerToggle != null) {
            mainDrawerToggle.onConfigurationChangedInner(newConfig);
        }
        if (compass != null) {
            compass.resume();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void setFloatingMenu(boolean isNavigationVisible) {
        if (isNavigationVisible) {
            // hide menu items
            floatingMenu.hide();
            leftPopupMenu.hide();
        } else {
            // show menu items
            floatingMenu.show();
        }
    }

    private void displayView(int position, long id) {
        // The row id is passed to menuAction as a menu action id. The drawer closes only when the
        // action reports it was handled.
        if (menuAction((int)id)) {
            if (Shared.getConfig().supportsMapNavigationMenu()) {
                mainDrawer.closeDrawer(mainDrawerFrame);
            }
        }
    }

    private void setShareMenu() {
        // Returns early when the entry is already visible, so validate() is not called again.
        if (floatingMenu.isVisibile(R.id.action_share_location)) { return; }

        floatingMenu.setVisibility(R.id.action_share_location, true);
        floatingMenu.validate();
    }
    private void setTrackingMenu(boolean isTracking, boolean isPaused) {
        floatingMenu.setVisibility(R.id.action_tracking_start, !isTracking);

        // Starting an adventure is offered only when not tracking and an adventure is set
        // (currentAdventure != 0).
        floatingMenu.setVisibility(R.id.action_tracking_start_adventure, !isTracking && (currentAdventure != 0));
        floatingMenu.setVisibility(R.id.action_tracking_stop, isTracking);
        // Pause and resume are exclusive, and both are hidden when not tracking.
        floatingMenu.setVisibility(R.id.action_tracking_pause, isTracking && !isPaused);
        floatingMenu.setVisibility(R.id.action_tracking_resume, isTracking && isPaused);
        floatingMenu.validate();
    }

}
