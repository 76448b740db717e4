package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AppImplementation;
import sollerix.lib.appvariant.IBuyListener;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AdventureSimulationHandlerControl;
import sollerix.lib.controls.AdventureTouchInterceptor;
import sollerix.lib.controls.AvailableAdventuresButton;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.EditTrackControl;
import sollerix.lib.controls.ImageDirection;
import sollerix.lib.controls.LqtWorksControl;
import sollerix.lib.controls.MapToolbar;
import sollerix.lib.controls.PathWorksControl;
import sollerix.lib.controls.RouteStepsFrame;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.StatusGpsInfo;
import sollerix.lib.controls.StatusStatistics;
import sollerix.lib.controls.TnBottomSheetBehavior;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.download.DialogDownload;
import sollerix.lib.exchange.share.ShareLocation;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.maps.data.adventures.AdventureEmulator;
import sollerix.lib.maps.data.adventures.tasks.AdventureManager;
import sollerix.lib.maps.data.fragments.MapFragment;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.map.Vector;
import sollerix.lib.maps.providers.MapTouchEvent;
import sollerix.lib.maps.providers.TileValidator;
import sollerix.lib.navigation.INavigationDrawer;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.DialogProject;
import sollerix.lib.signs.DialogProjects;
import sollerix.lib.signs.Sign;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.userlocation.UserLocations;
import sollerix.lib.utils.TimeReceiver;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import java.text.NumberFormat;
import org.oscim.map.Map;

public class ActivityMap extends BaseActivityWithResults implements ILocationConsumer,
        MapFragment.OnMapFragmentListener, MapTouchEvent, AdventureEmulator.EmulatorListener,
        org.oscim.map.Map.InputListener, AdventureManager.AdventurePoolerInterface,
        Tracker.TrackerEventListener, DialogDownload.DownloaderListener, DialogPoint.PointChangeListener,
        TimeReceiver.OnTimeChangeListener, Map.UpdateListener, DialogProjects.OnProjectListener,
        DialogProject.OnProjectListener, AdventureGraph.SimulationTouchListener, PathEditor.TrackEditorListener,
        ShareLocation.OnActionListener, RoutesDialog.RoutesDialogListener, DialogTrack.TrackChangeListener,
        AvailableUpdatesButton.VersionButtonListener, IBuyListener {

    private Map map;
    private LinearLayout frameAdventureInfo;
    private StatusStatistics frameStatus3;
    private StatusGpsInfo frameStatus2;
    private TextView txtStatus1, txtStatus2, txtStatus3, txtStatus4, txtDistance, txtAdventureName, txtSpeed,
            txtSpeedAvg, txtMeters, txtNavigation, txtAdventureDirection;
    public TextView txtAdvLength, txtAdvTime, txtAdvDifficulty, txtAdvStart, txtAdvEnd;
    private NumberFormat numberFormat;
    private ImageView imgAdventureType, imgAdventureSign;
    public ImageView imgAdvDirection;
    private StateButton imgAdventureRun, imgAdventureReverse, imgAdventurePause, imgAdventureHide, imgPhotoLarge,
            imgPoiLarge, imgPoiSmall, btnSearch;
    private AvailableAdventuresButton imgAvailableAdventures;
    private AdventureGraph graphBig, graphSmall;
    private RouteStepsFrame routeStepsFrame;
    private AppImplementation appImpl;
    private Compass compass;
    private String meters, atMeters;
    private TextView txtDistanceRunBig, txtDistanceLeftBig, txtAltitudeBig, txtDistanceRunSmall, txtDistanceLeftSmall,
            txtAltitudeSmall, txtDistanceRunTrack, txtAltitudeTrack, txtAltitudeMax, txtAltitudeMin;
    private AdventureSimulationHandlerControl adventureSimulationHandlerControl;
    private RelativeLayout layoutGraphBig, frameAdventureEmulation, frameStatus, frameStatus1, frameNavigation,
            frameGraph, frameGraphTrack, frameGraphAdventureTrack, frameGraphAdventureSimulation;
    private PathEditor pathEditor;
    private ImageDirection imgDirection, imgNavigation;
    private PathWorksControl pathWorksControl;
    private LqtWorksControl lqtWorksControl;
    private EditTrackControl editTrackControl;
    private Tracker tracker;
    private VerticalLine lineGraphVerticalBig, lineGraphVerticalSmall;
    private TnBottomSheetBehavior bottomSheetBehavior;
    public static ActivityMap _instance;
    private INavigationDrawer mainDrawerToggle;
    protected MapToolbar mapToolbar;
    private UserLocations userLocations;
    private AdventureTouchInterceptor adventureTouchIntercept;
    private TimeReceiver timeReceiver;
    private boolean hasArgs;
    ColorStateList csWhite = null;
    ColorStateList csBlack = null;
    private boolean flashSearch;
    RouteStepsFrame.FrameListener routeStepsListener;

    /**
     * Static entry point for code without a reference to the activity; it does nothing when no
     * ActivityMap has been created, and any exception from the UI work is swallowed so callers are
     * never interrupted.
     */
    public static void stopAdventureSimulation() {
        if (_instance == null) return;
        try {
            _instance.stopAdventureOnUi();
        } catch (Exception ignore) {
        }
    }

    /**
     * Same pattern as stopAdventureSimulation: a no-op without an instance, and failures are
     * ignored.
     */
    public static void refreshVisiblePois() {
        if (_instance == null) return;
        try {
            _instance.refreshVisiblePoisInstance();
        } catch (Exception ignore) {
        }
    }

    public Tracker getTracker() {
        return tracker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Shared.getConfig().fcmLocation()) {
            userLocations = new UserLocations();
        }

        TileValidator.setBoundary(Preferences.instance().getAdventureBoundary());
        meters = " " + super.getString(R.string.meters);
        atMeters = super.getString(R.string.at_meters) + " ";
        timeReceiver = new TimeReceiver(this);

        super.setContentView(R.layout.activity_map);

        appImpl = AppBase.instance().getAppImplementation();
        appImpl.setActivityMap(this);

        setTitles(super.getActionBar());

        AppBase.instance().init();

        setOutlook();
        fillMapsCombo();
        numberFormat = NumberFormat.getInstance();
        createFloatingMenu();
        createNavigation(super.getActionBar());

        super.findViewById(R.id.zoomInMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zooms in by a factor of 2 over 300 ms around the map's centre, since the pivot
                // offsets are zero.
                map.animator().animateZoom(300, 2, 0f, 0f);
            }
        });
        super.findViewById(R.id.zoomOutMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scale 0.5 halves the zoom, mirroring the zoom-in button.
                map.animator().animateZoom(300, 0.5, 0f, 0f);
            }
        });

        frameStatus = super.findViewById(R.id.frameBottomStatus);
        frameStatus1 = super.findViewById(R.id.frameStatus1);
        frameStatus2 = super.findViewById(R.id.frameStatus2);
        frameStatus3 = super.findViewById(R.id.frameStatus3);
        txtStatus1 = super.findViewById(R.id.txtStatus1);
        txtStatus2 = super.findViewById(R.id.txtStatus2);
        txtStatus3 = super.findViewById(R.id.txtStatus3);
        txtStatus4 = super.findViewById(R.id.txtStatus4);
        txtDistance =super.findViewById(R.id.txtDistance);

        frameGraphAdventureSimulation = super.findViewById(R.id.frameGraphAdventureSimulation);
        adventureTouchIntercept = super.findViewById(R.id.adventureTouchIntercept);

        frameGraphAdventureSimulation.setVisibility(View.GONE);
        frameGraphAdventureTrack = super.findViewById(R.id.frameGraphAdventureTrack);
        frameGraphAdventureTrack.setVisibility(View.GONE);
        frameGraphTrack = super.findViewById(R.id.frameGraphTrack);
        frameGraphTrack.setVisibility(View.GONE);
        // The track graph frame is the default graph frame until another one is chosen.
        frameGraph = frameGraphTrack;
        graphBig = super.findViewById(R.id.adventureGraphBig);
        graphBig.setOnTouchListener(this);
        graphBig.setTouchIntercept(adventureTouchIntercept);
        graphSmall = super.findViewById(R.id.adventureGraphSmall);
        graphSmall.setSimple(true);
        routeStepsFrame = super.findViewById(R.id.routeStepsFrame);
        // routeStepsListener is passed as it is at this point; it is not assigned anywhere in
        // onCreate.
        routeStepsFrame.setListener(routeStepsListener);
        imgAdventureType = super.findViewById(R.id.imgAdventureTypeBig);
        // The map's own InputListener and UpdateListener are wired up in createMap(), so nothing
        // here touches the map before it exists.
        imgAdventureSign = super.findViewById(R.id.imgAdventureSign);
        txtAdventureName = super.findViewById(R.id.txtAdventureNameBig);
        StateButton imgAdventureDetailsBig = super.findViewById(R.id.imgAdventureDetailsBig);
        imgAdventureDetailsBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAdventureDetails();
            }
        });
        StateButton imgAdventureDetailsSmall = super.findViewById(R.id.imgAdventureDetailsSmall);
        imgAdventureDetailsSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAdventureDetails();
            }
        });
        imgAdventureRun = super.findViewById(R.id.imgAdventureRunBig);
        imgAdventureRun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAdventureEmulation();
            }
        });
        StateButton imgAdventureLock = super.findViewById(R.id.imgAdventureLock);
        imgAdventureLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lockAdventure();
            }
        });
        imgAdventureReverse = super.findViewById(R.id.imgAdventureReverse);
        imgAdventureReverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reverseAdventure();
            }
        });
        imgAdventurePause = super.findViewById(R.id.imgAdventurePause);
        imgAdventurePause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSimulationPause();
            }
        });
        layoutGraphBig = super.findViewById(R.id.layoutGraphBig);
        imgAdventureHide = super.findViewById(R.id.imgAdventureHide);
        imgAdventureHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAdventureInfo();
            }
        });
        imgPhotoLarge = super.findViewById(R.id.imgPhotoLarge);
        // The tags set here are initial values for the photo, POI and search buttons: an empty
        // string, the integer 0 and false.
        imgPhotoLarge.setTag("");
        imgPhotoLarge.setVisibility(View.GONE);
        imgPhotoLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhoto();
            }
        });
        imgAvailableAdventures = super.findViewById(R.id.imgAvailableAdventures);
        imgPoiLarge = super.findViewById(R.id.imgPoiLarge);
        imgPoiLarge.setTag(0);
        imgPoiLarge.setVisibility(View.GONE);
        imgPoiLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPoi();
            }
        });
        imgPoiSmall = super.findViewById(R.id.imgPoiSmall);
        imgPoiSmall.setTag(0);
        imgPoiSmall.setVisibility(View.GONE);
        imgPoiSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPoi();
            }
        });
        btnSearch = super.findViewById(R.id.btnSearch);
        btnSearch.setTag(false);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });
        setStatistics(Preferences.instance().getStatisticsType());
        createPopupMenus();
        lineGraphVerticalBig = super.findViewById(R.id.lineGraphVerticalBig);
        lineGraphVerticalSmall = super.findViewById(R.id.lineGraphVerticalSmall);
        adventureSimulationHandlerControl = super.findViewById(R.id.imgSimulationNavigator);
        frameAdventureEmulation = super.findViewById(R.id.frameAdventureEmulationBig);
        // The Run and Left fields are bound to the views with Left and Right ids, so the field
        // names do not match the layout ids.
        txtDistanceRunBig = super.findViewById(R.id.txtDistanceLeftBig);
        txtDistanceLeftBig = super.findViewById(R.id.txtDistanceRightBig);
        txtAltitudeBig = super.findViewById(R.id.txtAltitudeBig);
        txtDistanceRunSmall = super.findViewById(R.id.txtDistanceLeftSmall);
        txtDistanceLeftSmall = super.findViewById(R.id.txtDistanceRightSmall);
        txtAltitudeSmall = super.findViewById(R.id.txtAltitudeSmall);
        txtDistanceRunTrack = super.findViewById(R.id.txtDistanceLeftTrack);
        txtAltitudeTrack = super.findViewById(R.id.txtAltitudeTrack);
        txtAltitudeMax = super.findViewById(R.id.txtAltitudeMax);
        txtAltitudeMin = super.findViewById(R.id.txtAltitudeMin);
        txtSpeed = super.findViewById(R.id.txtSpeed);
        txtSpeedAvg = super.findViewById(R.id.txtSpeedAvg);
        frameAdventureInfo = super.findViewById(R.id.frameAdventureInfo);
        frameAdventureInfo.setVisibility(View.INVISIBLE);
        frameNavigation = super.findViewById(R.id.frameNavigation);
        frameNavigation.setVisibility(View.GONE);
        txtAdventureDirection = super.findViewById(R.id.txtAdventureDirection);
        txtNavigation = super.findViewById(R.id.txtNavigation);
        txtMeters = super.findViewById(R.id.txtMeters);
        imgNavigation = super.findViewById(R.id.imgNavigation);
        imgDirection = super.findViewById(R.id.imgDirection);
        // These controls are looked up only for simple signs, so both fields stay null in every
        // other configuration.
        if (Shared.getConfig().supportsSigns() && Shared.getConfig().signType() == Sign.Type.Simple) {
            pathWorksControl = super.findViewById(R.id.pathWorksControl);
            lqtWorksControl = super.findViewById(R.id.lqtWorksControl);
        }
        imgAdvDirection = super.findViewById(R.id.imgAdventureDirectionBig);
        txtAdvLength = super.findViewById(R.id.txtAdvLength);
        txtAdvTime = super.findViewById(R.id.txtAdvTime);
        txtAdvDifficulty = super.findViewById(R.id.txtAdvDifficult);
        txtAdvStart = super.findViewById(R.id.txtEmulationStart);
        txtAdvEnd = super.findViewById(R.id.txtEmulationStop);
        editTrackControl = super.findViewById(R.id.editControl);
        // Every edit action goes through pathEditor, which is not assigned in onCreate, so it must
        // be set before any of these callbacks fire.
        editTrackControl.setOnStopListener(new EditTrackControl.OnStopListener() {
            @Override
            public void onConvertToTrack() {
                pathEditor.convertToTrack();
            }

            @Override
            public void onGeneralization(long radius) {
                pathEditor.setGeneralization(radius);
            }

            @Override
            public void onSave() {
                pathEditor.save();
            }

            @Override
            public void onStop() {
                pathEditor.reset();
            }
        });
        // The activity registers as an adventure pooler listener before the map is created, so
        // pooler events may come in while the map is still being built.
        AdventureManager.instance().addAdventurePoolerListener(this);
        createMap();
        if (AppBase.isStartedFromStart() || !AppBase.isSollerix()) {
            super.setTransition();
        }
        AppBase.instance().checkLicenseApp(this);
        appImpl.validateApplication(this);
        Vector.checkDefaultMap(this);
        // The static instance is set only near the end of onCreate, so the static helpers above do
        // nothing until the activity has built its views and map.
        _instance = this;
        Intent intent = super.getIntent();
        if (intent != null) {
            final Bundle args = intent.getExtras();
            // Arguments are handled after a one second delay so the map and compass created above
            // are ready; with arguments the compass stays free, without them the map falls back to
            // north-up, locked and centred on the GPS position.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    executeArgs(intent, args);
                    if (hasArgs) {
                        disableAutoCenterCompass();
                    } else {
                        ActivityMap.super.useGpsSimple();
                        compass.setMode(Compass.Mode.NORTH);
                        lockPositionOnMap(true, false);
                        centerLocation(true);
                    }
                }
            }, 1000);
        } else {
            // Without an intent the same north-up, locked and centred start is applied after the
            // same one second delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityMap.super.useGpsSimple();
                    compass.setMode(Compass.Mode.NORTH);
                    lockPositionOnMap(true, false);
                    centerLocation(true);
                }
            }, 1000);
        }
        // Runs at 750 ms, before the 1000 ms location setup above, so first-start handling comes
        // before the map is centred.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() { setFirstStart(); }
        }, 750);
        debug();

        // The floating menu follows the bottom sheet, shown when the sheet opens and hidden when
        // it closes.
        bottomSheetBehavior = new TnBottomSheetBehavior((ViewGroup)super.findViewById(R.id.bottomSheetLayout));
        bottomSheetBehavior.setOnStateChange(new TnBottomSheetBehavior.OnStateChangeListener() {
            @Override
            public void onShow() {
                setFloatingMenu(true);
            }

            @Override
            public void onHide() {
                setFloatingMenu(false);
            }
        });

        flashSearch(0);
        // When the preference asks for GPS centring, the position is locked as soon as onCreate
        // ends, ahead of the delayed setup.
        if (Preferences.instance().getGpsCenterLocation()) lockPositionOnMap(false, true);
    }

    /**
     * Sets the tint of the compass and the zoom buttons to match the chosen map; the color lists
     * are loaded once and reused on later calls.
     */
    private void checkImagesMap(String map) {
        if (csWhite == null) {
            csWhite = AppCompatResources.getColorStateList(this, R.color.white);
            csBlack = AppCompatResources.getColorStateList(this, R.color.black);
        }
        // Imagery based maps get white zoom controls, the rest black ones
        boolean raster = map.equals("g_sat") || map.equals("g_hyb") || map.equals("hl_cad") ||
                map.equals("ms_earth") || map.equals("ms_hybrid");
        // The compass may still be null when the map is set during startup, so only the zoom
        // buttons are re-tinted then.
        if (compass != null) compass.setRasterMap(raster, csWhite);
        if (raster) {
            ImageView img = super.findViewById(R.id.zoomInMap);
            img.setImageTintList(csWhite);
            img = super.findViewById(R.id.zoomOutMap);
            img.setImageTintList(csWhite);
        } else {
            ImageView img = super.findViewById(R.id.zoomInMap);
            img.setImageTintList(csBlack);
            img = super.findViewById(R.id.zoomOutMap);
            img.setImageTintList(csBlack);
        }
    }

    /**
     * Builds the toolbar with the map selector and shortcut buttons; nothing is done without an
     * action bar, or when the app variant supplies its own toolbar.
     */
    private void fillMapsCombo() {
        ActionBar actionBar = super.getActionBar();
        if (actionBar == null) return;
        if (fillMapsComboCustom(actionBar)) return;
        mapToolbar = new MapToolbar(this, new MapToolbar.MapToolbarListener() {
            @Override
            public void onMenuClick(int id) {
                ActivityMap.this.menuAction(id);
            }

            @Override
            public void onMapChange(String map) {
                ActivityMap.this.changeMap(map, true);
            }
        });
        mapToolbar.addButton(R.id.action_app_info, R.string.action_app_info, R.drawable.ic_menu_region_info_color);
        mapToolbar.addButton(R.id.action_pois, R.string.menu_pois, R.drawable.ic_menu_pois_color);
        mapToolbar.addButton(R.id.action_adventures, R.string.menu_adventures, R.drawable.ic_menu_adventures_color);
        // endInit is called after all buttons have been added.
        mapToolbar.endInit();
        // The custom view replaces the title, and the home button stays visible so the navigation
        // drawer can be opened.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(mapToolbar);
    }

    @Override
    public boolean onMenuItemSelected(int i, MenuItem item) {
        if (mainDrawerToggle != null && mainDrawerToggle.onOptionsItemSelectedInner(item)) return true;
        return super.onMenuItemSelected(i, item);
    }

}
