package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.IBuyListener;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableAdventuresButton;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.IBottomSheet;
import sollerix.lib.controls.RouteStepsFrame;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.TnBottomSheetBehavior;
import sollerix.lib.controls.floatingmenu.FloatingMenu;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.download.DialogDownload;
import sollerix.lib.exchange.share.ShareLocation;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureEmulator;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.data.adventures.tasks.AdventureManager;
import sollerix.lib.maps.data.fragments.MapFragment;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.AdventureEmulationLayer;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.AdventureSectionsLayer;
import sollerix.lib.maps.layers.AdventuresLayer;
import sollerix.lib.maps.layers.AdventuresPointsLayer;
import sollerix.lib.maps.layers.CrossOverlay;
import sollerix.lib.maps.layers.RelatedAdventuresLayer;
import sollerix.lib.maps.layers.RelatedAdventuresPointsLayer;
import sollerix.lib.maps.layers.RouteLayer;
import sollerix.lib.maps.layers.SearchLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.cluster.ClusteredAdventures;
import sollerix.lib.maps.providers.InfoWindow;
import sollerix.lib.maps.providers.MapTouchEvent;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.search.SearchProvider;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.DialogProject;
import sollerix.lib.signs.DialogProjects;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.TimeReceiver;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import org.oscim.core.MapPosition;
import org.oscim.map.Map;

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
        org.oscim.map.Map.UpdateListener,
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
     * Static, so the value outlives this activity instance; closeApp resets it to false before the
     * process exits.
     */
    private static boolean dontStartTimer = false;

    private Map map;
    protected FloatingMenu floatingMenu;
    private SearchProvider searchProvider;
    private SearchLayer searchLayer;
    private PopupMenu leftPopupMenu;
    private TnBottomSheetBehavior bottomSheetBehavior;
    private Tracker tracker;

    private AdventureEmulationLayer adventureEmulationLayer;
    private AdventureEmulator adventureEmulator;
    private AdventuresPointsLayer adventuresLayer;
    private AdventuresLayer allAdventuresLayer;
    private AdventureLayer selectedAdventureLineLayer;
    private AdventureSectionsLayer selectedAdventureSectionLayer;
    private CrossOverlay crossLayer;
    private RouteLayer routeLayer;
    private RouteStepsFrame routeStepsFrame;

    private long currentAdventure;
    private boolean currentAdventureReversed;
    private int currentAdventureZoomLevel;
    private long lastRequestedAdventure;
    private Adventure runningAdventure;
    private boolean centerPositionOnMapInner;

    private RelativeLayout frameGraphAdventureSimulation;
    private RelativeLayout layoutGraphBig;
    private StateButton imgAdventureHide;
    private StateButton imgAdventurePause;
    private StateButton imgAdventureReverse;
    private StateButton imgAdventureRun;
    private AvailableAdventuresButton imgAvailableAdventures;
    private TextView txtDistance;

    private boolean adventureRunning = false;
    private boolean adventureIsLocked = false;
    private boolean terminating = false;
    private RelatedAdventuresLayer relatedAdventuresLayer;
    private RelatedAdventuresPointsLayer relatedAdventuresPointsLayer;

    protected DrawerLayout mainDrawer;
    private FrameLayout mainDrawerFrame;

    public enum TrackStatus
    {
        None,
        Track,
        AdventureSimulation,
        AdventureTrack,
        RouteSteps
    }

    /**
     * numberclusteredAdventures above 1 means the tap landed on a cluster marker; otherwise the
     * single adventure is selected once its details are loaded.
     */
    private void onTapShowAdventure(Adventure adventure, int numberclusteredAdventures)
    {
        if (!AppBase.instance().getAppImplementation().isAdventureValid(this, adventure))
        {
            return;
        }

        if (numberclusteredAdventures > 1)
        {
            ClusteredAdventures clusteredAdventures =
                    new ClusteredAdventures(adventure,
                            adventuresLayer.getAdvetures(adventure),
                            numberclusteredAdventures,
                            map.getMapPosition().getZoomLevel() >= 17);

            // When the cluster holds the same adventures, a context menu is shown and the map
            // centres on the tapped marker; otherwise the map zooms to the cluster boundary so it
            // can split.
            if (clusteredAdventures.isSame())
            {
                showAdventureContextMenu(clusteredAdventures);

                MapPosition mapPosition = map.getMapPosition();
                mapPosition.setPosition(adventure.getMarkerPoint());
                animateMap(getAnimationDiff(mapPosition, adventure.getMarkerPoint()), mapPosition);
            } else
            {
                animateMap(500L, clusteredAdventures.getBoundary());
            }

        } else
        {
            // Without details the id is only remembered, presumably for selection when the details
            // arrive; the tap itself selects nothing yet.
            if (!adventure.hasDetails())
            {
                lastRequestedAdventure = adventure.getId();
            } else
            {
                lastRequestedAdventure = 0;

                // Tapping the adventure that is already selected does nothing, so its reversed
                // state and controls are kept.
                if (currentAdventure == adventure.getId())
                {
                    return;
                }

                currentAdventure = adventure.getId();

                adventure.refresh();
                currentAdventureReversed = false;

                setAdventureControls(TrackStatus.None);
                showAdventureDetails(adventure);

                selectAdventure(adventure);
                imgAvailableAdventures.setState(false);
            }
        }
    }

    private void toggleAdventureInfo()
    {
        setAdventureInfo(layoutGraphBig.getVisibility() == View.VISIBLE);
    }

    private void setAdventureInfo(boolean hideBig)
    {
        if (hideBig)
        {
            imgAdventureHide.setImageResource(R.drawable.ic_popup_btn_up);
            layoutGraphBig.setVisibility(View.GONE);
            frameGraphAdventureSimulation.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else
        {
            imgAdventureHide.setImageResource(R.drawable.ic_popup_btn_down);
            layoutGraphBig.setVisibility(View.VISIBLE);
            frameGraphAdventureSimulation.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) super.getResources().getDimension(R.dimen.adventure_info_big)));
        }
    }

    private void reverseAdventure()
    {
        if (currentAdventure == 0)
        {
            return;
        }

        // A running emulation is stopped first, because it was following the old direction.
        if (adventureEmulator != null && adventureEmulator.isRunning())
        {
            stopAdventure();
        }

        // Each call flips the direction: a forward adventure becomes reversed and a reversed one
        // is rebuilt forward from its id.
        boolean reverseAdventure = false;

        if (currentAdventureReversed)
        {
            currentAdventureReversed = false;
        } else
        {
            reverseAdventure = true;
            currentAdventureReversed = true;
        }

        Adventure adventure = new Adventure(currentAdventure);

        // Deselection sits before the reverse call, and deselectAdventure also resets
        // currentAdventure to 0; the selectAdventure call below sets it again from the reversed
        // adventure.
        deselectAdventure();

        if (reverseAdventure)
        {
            adventure = adventure.reverse();
        }

        setAdventureControls(TrackStatus.None);
        showAdventureDetails(adventure);
        selectAdventure(adventure);
    }

    private void selectAdventure(final Adventure adventure)
    {
        if (!AppBase.instance().getAppImplementation().isAdventureValid(this, adventure))
        {
            return;
        }

        // Any previous selection is cleared first, so at most one adventure line and section layer
        // are shown.
        deselectAdventure();

        setVisiblePois(false);
        setVisibleApps(false);
        lockPositionOnMap(false, false);

        currentAdventure = adventure.getId();
        imgAvailableAdventures.setState(false);

        txtDistance.setVisibility(View.VISIBLE);

        allAdventuresLayer.setEnabled(false);

        selectedAdventureLineLayer.setAdventure(adventure);
        selectedAdventureLineLayer.setSelected(true);
        selectedAdventureSectionLayer.refreshItems(adventure);
        selectedAdventureSectionLayer.setEnabled(true);

        // Related adventures appear half a second after selection, so the selected line is drawn
        // before them.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                showRelatedAdventures(adventure);
            }
        }, 500);

        map.updateMap(true);

        setTrackingMenu(false, false);
        txtDistance.setVisibility(View.INVISIBLE);

        setAdventureInfo(false);

        // A second hide after 250 ms repeats the one above, keeping the distance text hidden even
        // if a layout pass in between shows it again.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                ActivityMap.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        txtDistance.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }, 250);

        // the hint about graph touch events is shown only once
        if (!Preferences.instance().getShowMessageEmulator())
        {
            Preferences.instance().setShowMessageEmulator(true);
            showMessage(R.string.msg_gragh_touch_events);
        }
    }

    private void showRelatedAdventures(Adventure adventure)
    {
        Adventures adventures = new Adventures(adventure.getRelatedAdventures());
        relatedAdventuresLayer.setAdventures(adventures);
        relatedAdventuresLayer.setEnabled(true);

        // Each related adventure gets a small marker; replaceItem swaps in the new marker where
        // one already exists.
        for (Adventure relatedAdventure : adventures)
        {
            AdventureMarker adventureMarker = new AdventureMarker(relatedAdventure);
            adventureMarker.setMarker(SvgBitmap.createAdventureMapBitmap(relatedAdventure, SvgBitmap.ViewType.Small));
            relatedAdventuresPointsLayer.replaceItem(adventureMarker);
        }

        relatedAdventuresPointsLayer.setEnabled(true);
    }

    private void hideRelatedAdventures()
    {
        relatedAdventuresLayer.setEnabled(false);
        relatedAdventuresPointsLayer.removeAllItems();
        relatedAdventuresPointsLayer.setEnabled(false);
    }

    private void deselectAdventure()
    {
        deselectAdventure(false);
    }

    /**
     * Unless force is set, a locked or running adventure keeps its selection; every path that
     * clears the selection during a run has to pass force.
     */
    private void deselectAdventure(boolean force)
    {
        if (!force && (adventureIsLocked || adventureRunning))
        {
            return;
        }

        clearBubbles();

        if (selectedAdventureLineLayer != null)
        {
            selectedAdventureLineLayer.reset();
            selectedAdventureLineLayer.setSelected(false);
        }

        if (selectedAdventureSectionLayer != null)
        {
            selectedAdventureSectionLayer.setEnabled(false);
        }

        adventuresLayer.setEnabled(true);

        hideRelatedAdventures();

        map.updateMap(true);

        // Zero means no adventure is selected; reverseAdventure and runAdventure both return early
        // on it.
        currentAdventure = 0;

        imgAvailableAdventures.setState(true);

        setTrackingMenu(false, false);

        allAdventuresLayer.setEnabled(true);

        setVisiblePois(true);
        setVisibleApps(true);

        // The timer restarts one second after deselection and never straight away, so the map
        // redraw issued above runs first.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                startTimer();
            }
        }, 1000);
    }

    private void onRefreshAdventure(Adventure adventure)
    {
        if (adventuresLayer == null)
        {
            return;
        }

        // Adventures without a marker point cannot be placed on the map, so their refresh is
        // ignored.
        if (adventure.getMarkerPoint() == null)
        {
            return;
        }

        AdventureMarker adventureMarker = new AdventureMarker(adventure);
        adventureMarker.setMarker(SvgBitmap.createAdventureMapBitmap(adventure, SvgBitmap.ViewType.Map));

        adventuresLayer.replaceItem(adventureMarker);

        refreshMap();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e)
    {
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            toggleNavigationMenuMain();
            return true;
        }

        return super.onKeyDown(keyCode, e);
    }

    private void toggleNavigationMenuMain()
    {
        if (!Shared.getConfig().supportsMapNavigationMenu())
        {
            return;
        }

        if (mainDrawer.isDrawerOpen(mainDrawerFrame))
            mainDrawer.closeDrawer(mainDrawerFrame);
        else
            mainDrawer.openDrawer(mainDrawerFrame);
    }

    /**
     * Back closes one thing per press, in this order: bottom sheet, search, path editor, drawer,
     * popup menu, info bubbles, floating menu. Nothing further happens while tracking or a
     * simulation is running.
     */
    @Override
    public void onBackPressed()
    {
        if (bottomSheetBehavior != null)
        {
            if (bottomSheetBehavior.getState() != IBottomSheet.ViewEnum.Hidden)
            {
                bottomSheetBehavior.hide();
                return;
            }
        }

        if (searchLayer.cancel())
        {
            return;
        }

        if (searchProvider != null)
        {
            closeSearch();
            return;
        }

        if (PathEditor.isInEdit())
        {
            askForCloseMeasurement();
            return;
        }

        if (Shared.getConfig().supportsMapNavigationMenu())
            if (mainDrawer.isDrawerOpen(mainDrawerFrame))
            {
                mainDrawer.closeDrawer(mainDrawerFrame);
                return;
            }

        if (leftPopupMenu.hide())
        {
            return;
        }
        if (InfoWindow.clearBubbles())
        {
            return;
        }
        if (floatingMenu.close())
        {
            return;
        }
        if ((tracker != null) && tracker.isTracking())
        {
            return;
        }
        if (adventureRunning)
        {
            return;
        }
        // With an adventure selected, Back deselects it unless it is locked; only with no
        // selection can Back close the app.
        if (selectedAdventureLineLayer != null && selectedAdventureLineLayer.isSelected())
        {
            if (adventureIsLocked)
            {
                return;
            } else
            {
                hideSelectedAdventure();
            }
        } else
        {
            // A confirmation is asked only for this build when it was not launched from the start
            // screen; otherwise the app closes at once.
            if (AppBase.isSollerix() && !AppBase.isStartedFromStart())
            {
                final View customTitle = DialogHelper.setDialogTitle(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));

                new AlertDialog.Builder(this).setMessage("\n" + super.getString(R.string.msg_close_app) + "\n")
                        .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                closeApp();
                            }
                        }).setNegativeButton(R.string.label_no, null).setCustomTitle(customTitle).show();
            } else
            {
                closeApp();
            }
        }
    }

    /**
     * terminating is set first, so callbacks arriving during shutdown can see that the activity is
     * closing.
     */
    private void closeApp()
    {
        terminating = true;

        keepScreenOff(true);
        saveLastLocation();

        super.onBackPressed();

        // Saved list positions go back to the top, so the next launch opens the adventure and POI
        // lists at their first item.
        Preferences.instance().setListItemIndex("ActivityAdventures", 0);
        Preferences.instance().setListItemIndex("ActivityPois", 0);

        selectProject(null);

        if (tracker != null)
        {
            tracker.terminate();
        }

        super.finish();

        if (AppBase.isStartedFromStart() || !AppBase.isSollerix())
        {
            super.overridePendingTransition(R.anim.back_left, R.anim.back_right);
        }
        // When not launched from the start screen, this screen is the whole app, so the
        // process-wide exit follows the finish.
        if (!AppBase.isStartedFromStart())
        {
            dontStartTimer = false;
            AppBase.instance().exit();
        }
    }

    /**
     * With confirm true this only asks the user; the Yes button calls back with confirm false, so
     * the database rows are removed only on that second pass.
     */
    private void DeleteRoute(final Route route, boolean confirm)
    {
        if (confirm)
        {
            final View customTitle = DialogHelper.setDialogTitle(getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));

            new AlertDialog.Builder(this).setCustomTitle(customTitle).setMessage(getString(R.string.msg_delete_route, route.getName())).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    DeleteRoute(route, false);
                }

            }).setNegativeButton(android.R.string.no, null).show();
        } else
        {
            SqlDatabase database = Database.openAdventuresWriteble();
            // The three deletes run as separate statements with no transaction shown, so a failure
            // partway can leave route points or waypoints whose route row is already gone.
            database.execSQL("delete from routes where _id = " + route.getId());
            database.execSQL("delete from routepoints where route_id = " + route.getId());
            database.execSQL("delete from routeswpts where route_id = " + route.getId());
            database.close();

            keepScreenOff(true);

            // After the rows are gone the tracker listener is cleared and navigation ends, so no
            // route-step update arrives for a route that no longer exists.
            tracker.setOnTrackerStatusListener(null);
            routeStepsFrame.setInNavigation(false);
            setAdventureControls(TrackStatus.None);
            refreshRoutes();
        }
    }

    /**
     * With delete true the route on the steps frame is removed after a confirmation; otherwise it
     * opens in the route edit dialog.
     */
    private void EditRoute(boolean delete)
    {
        if (delete)
        {
            DeleteRoute(routeStepsFrame.getRoute(), true);
        } else
        {
            DialogRoute dialogRoute = new DialogRoute();

            Route route = routeStepsFrame.getRoute();
            route.setColor(routeStepsFrame.getColorRouteStart());
            dialogRoute.setParams(route);

            DialogRoute.RouteChangeListener listener =
                    new DialogRoute.RouteChangeListener()
                    {
                        @Override
                        public void onTrackChange(Route route, boolean end)
                        {
                            // The edited colour is saved with the route and kept as the route's
                            // start colour; the layer then draws the route in green.
                            route.save();
                            routeStepsFrame.setColorRouteStart(route.getColor());
                            route.setColor(Color.GREEN);
                            routeLayer.refreshRoute(route);
                        }

                        @Override
                        public void onTrackFocus(Route route)
                        {
                            // Focusing zooms to the route boundary grown by 10% so the ends are
                            // not at the screen edge.
                            animateMap(1000L, route.getBoundary().extendPercent(1.1));
                        }

                        @Override
                        public void onTrackDelete(Route route)
                        {
                            DeleteRoute(route, false);
                        }

                        @Override
                        public void onCancel(Route route)
                        {
                        }
                    };

            dialogRoute.setOnTrackChangeListener(listener);
            dialogRoute.show(super.getSupportFragmentManager(), "Route");
        }
    }

    private void showRouteData(Route route)
    {
        Intent intent = new Intent(this, ActivityData.class);
        intent.putExtra("import_file", route.getId());
        super.startActivity(intent);
    }

    private void onTapShowAdventurePhoto(Adventure adventure, AdventurePhoto adventurePhoto)
    {
        hideMenus();

        if (adventure == null)
            return;
        if (adventurePhoto == null)
            return;

        Intent intent = new Intent(this, ActivityImageViewer.class);
        intent.putExtra("image_filename", Adventure.getAdventurePhoto(adventurePhoto, false).getAbsolutePath());

        intent.putExtra("image_title", adventurePhoto.getTitle());
        intent.putExtra("image_description", adventurePhoto.getDescription());

        super.startActivity(intent);
    }

    @Override
    public void onSimulationPause()
    {
        if (adventureEmulator == null)
        {
            return;
        }

        adventureEmulator.pause();
    }

    @Override
    public void onSimulationMove(int step)
    {
        if (adventureEmulator == null)
        {
            return;
        }

        adventureEmulator.moveTo(step);
    }

    /**
     * While tracking, this toggle ends both tracking and the simulation; otherwise it starts or
     * stops only the simulation.
     */
    private void toggleAdventureEmulation()
    {
        if (tracker.isTracking())
        {
            stopTracking();
            stopAdventure();
        } else
        {
            if (adventureEmulator != null && adventureEmulator.isRunning())
            {
                stopAdventure();
            } else
            {
                runAdventure();
            }
        }

        setTrackingMenu();
    }

    /**
     * The emulation layer is rebuilt only when the adventure id changes; the same id keeps the
     * existing layer.
     */
    private void addSimulationLayer(Adventure adventure)
    {
        if (adventureEmulationLayer != null && adventure.getId() == adventureEmulationLayer.getId())
        {
            return;
        }

        if (adventureEmulationLayer != null)
        {
            map.layers().remove(adventureEmulationLayer);
        }

        adventureEmulationLayer = new AdventureEmulationLayer(map, SvgBitmap.createAdventureMapBitmap(adventure, SvgBitmap.ViewType.Emulation), adventure.getId());

        map.layers().add(adventureEmulationLayer);

        refreshMap();
    }

    private void runAdventure()
    {
        hideMenus();

        if (currentAdventure == 0)
        {
            return;
        }

        // An emulator left from an earlier run is rewound to the start, not replaced, so run()
        // begins again from position 0.
        if (adventureEmulator != null)
        {
            adventureEmulator.moveTo(0.0);
        }
        txtDistance.setVisibility(View.INVISIBLE);
        adventureRunning = true;

        Adventure adventure = new Adventure(currentAdventure);
        if (currentAdventureReversed)
        {
            adventure = adventure.reverse();
        }

        runningAdventure = adventure;

        // Screen orientation is held during the run, so a rotation cannot restart the activity mid
        // simulation.
        Shared.orientationPreserve(this);

        // Zoom defaults to 16; adventure types with an int value from 31 to 69 follow at zoom 17.
        currentAdventureZoomLevel = 16;
        int inttype = adventure.getType().getIntValue();
        if (inttype > 30 && inttype < 70)
        {
            currentAdventureZoomLevel = 17;
        }

        centerPositionOnMapInner = true;

        setVisiblePois(true);
        setVisibleApps(true);

        imgAdventurePause.setVisibility(View.VISIBLE);
        imgAdventureReverse.setVisibility(View.INVISIBLE);

        showAdventureArc(adventure.getArc(0));

        addSimulationLayer(adventure);

        // The emulator is built once with the adventure present at that moment; later runs reuse
        // it, as the moveTo(0.0) rewind above shows.
        if (adventureEmulator == null)
        {
            adventureEmulator = new AdventureEmulator(this, adventure);
        }

        adventureEmulator.run();

        imgAdventureRun.setImageResource(R.drawable.ic_stop);
        imgAdventureRun.setChecked(true);
        keepScreenOn();

        validatePopupMenu();

        imgAvailableAdventures.setState(false);

        crossLayer.setEnabled(false);
    }

}
