package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.DefaultMapPosition;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.IBuyListener;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AdventureTouchInterceptor;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.StatusGpsInfo;
import sollerix.lib.controls.StatusStatistics;
import sollerix.lib.controls.contextmenu.ContextMenu;
import sollerix.lib.download.Boundary;
import sollerix.lib.download.DialogDownload;
import sollerix.lib.exchange.share.ShareLocation;
import sollerix.lib.gps.ILocationConsumer;
import sollerix.lib.maps.data.adventures.AdventureEmulator;
import sollerix.lib.maps.data.adventures.tasks.AdventureManager;
import sollerix.lib.maps.data.fragments.MapFragment;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.TnBitmapTileLayer;
import sollerix.lib.maps.layers.TnLineVectorTileLayer;
import sollerix.lib.maps.layers.TnVectorTileLayer;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.maps.providers.MapTouchEvent;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.DialogProject;
import sollerix.lib.signs.DialogProjects;
import sollerix.lib.theme.Themes;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.utils.NQToast;
import sollerix.lib.utils.TimeReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.MapPosition;
import org.oscim.layers.TileGridLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.map.Map;
import org.oscim.scalebar.MapScaleBarLayer;
import org.oscim.theme.IRenderTheme;
import org.oscim.theme.ThemeLoader;

@SuppressWarnings("ConstantConditions")
public class ActivityMap extends BaseActivityWithResults
        implements ILocationConsumer, MapFragment.OnMapFragmentListener, MapTouchEvent,
        AdventureEmulator.EmulatorListener, Map.InputListener,
        AdventureManager.AdventurePoolerInterface, Tracker.TrackerEventListener,
        DialogDownload.DownloaderListener, DialogPoint.PointChangeListener, TimeReceiver.OnTimeChangeListener,
        Map.UpdateListener,

        DialogProjects.OnProjectListener, DialogProject.OnProjectListener,
        AdventureGraph.SimulationTouchListener, PathEditor.TrackEditorListener,
        ShareLocation.OnActionListener,
        RoutesDialog.RoutesDialogListener,
        DialogTrack.TrackChangeListener,
        AvailableUpdatesButton.VersionButtonListener,
        IBuyListener {

    private Map map;
    private TileGridLayer gridLayer;
    private TnBitmapTileLayer bitmapLayer;
    private TnVectorTileLayer baseLayer;
    private TnVectorTileLayer contoursLayer;
    private LabelLayer contoursLabelLayer;
    private BuildingLayer buildingLayer;
    private LabelLayer labelLayer;
    private TnLineVectorTileLayer lineLayer;
    private TnVectorTileLayer topoBaseLayer;
    private TnLineVectorTileLayer topoLineLayer;
    private LabelLayer topoLabelLayer;
    private BitmapTileLayer shaderLayer;
    private MapScaleBarLayer mapScaleBarLayer;
    private MapItem mapItem;
    private Tracker tracker;
    private RelativeLayout frameStatus1;
    private StatusGpsInfo frameStatus2;
    private StatusStatistics frameStatus3;
    private TextView txtStatus1;
    private TextView txtStatus2;
    private TextView txtStatus3;
    private Shared.StatisticsType statisticsType = Shared.StatisticsType.TypeA;
    private Shared.CoordinatesType coordinatesType;
    private Compass compass;
    private PathEditor pathEditor;
    private long currentAdventure;
    private boolean firstPointFixed;
    private AdventureTouchInterceptor adventureTouchIntercept;

    public Map getMap() {
        return map;
    }

    private synchronized void clearMapTiles() {
    }

    /**
     * Returns null when the SVG cannot be turned into a bitmap; the marker is anchored at its
     * lower-left corner.
     */
    private MarkerSymbol createMapSymbol(String svgMemory) {
        AndroidBitmap b = SvgBitmap.createMapBitmap(svgMemory, SvgBitmap.ViewType.Medium);
        if (b == null) {
            return null;
        }
        return new MarkerSymbol(b, MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER);
    }

    /**
     * Always returns true. If an edit is already running, a new measurement is not started. The
     * info dialog is shown without waiting for it, and the measurement starts right away.
     */
    private boolean startMeasurement() {
        if (PathEditor.isInEdit()) {
            return true;
        } else {
            final Preferences prefs = Preferences.instance();
            final boolean msgMeasurement = prefs.getBoolean("suppressInformForMeasurement", false);
            if (!msgMeasurement) {
                final DialogMessage d = new DialogMessage();
                d.setParams(super.getString(R.string.msg_measure_info), R.string.label_ok);
                d.setCheckBox(true, true);
                d.setOnDialogMessageListener(new DialogMessage.DialogMessageInterface() {

                    @Override
                    public void onChecked(boolean isChecked) {
                        // The preference stores the opposite of the checkbox, so a checked box
                        // means the dialog keeps showing.
                        prefs.setBoolean("suppressInformForMeasurement", !isChecked);
                    }

                    @Override
                    public void onPositive() {
                    }

                    @Override
                    public void onNegative() {
                    }

                    @Override
                    public void onNeutral() {
                    }

                });
                d.show(super.getFragmentManager(), "MsgMeasurement");
            }
            pathEditor.start(PathEditor.EditTypeEnum.Measure);
            return true;
        }
    }

    /**
     * Only while an adventure is active (currentAdventure != 0). Vibration happens only when
     * enableIntercept returns true, and latitude and longitude are not used here.
     */
    private void showMapContextMenu(double latitude, double longitude) {
        if (currentAdventure != 0) {
            final boolean b = adventureTouchIntercept.enableIntercept(true);
            if (b) {
                final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    // Start immediately, vibrate for 100 ms, then pause for 85 ms
                    long[] pattern = {0, 100, 85};
                    // The '-1' here means to vibrate once, as '-1' is out of bounds in the pattern array
                    vibrator.vibrate(pattern, -1);
                }
            }
        }
    }

    private void onMapContextMenu(final long action, final double latitude, final double longitude) {
        if (action == R.id.action_measure_start) {
            startMeasurement();
        } else if (action == R.id.action_search_near) {
            searchNear(latitude, longitude, true);
        } else if (action == R.id.action_search_map) {
            searchMap(latitude, longitude);
        }
    }

    /**
     * A compass tap cycles OFF to NORTH, NORTH to 2D, 2D to 3D, and 3D back to NORTH. When the
     * compass is OFF, the last mode is used as the starting point, and a toast names the mode that
     * was selected.
     */
    private void showCompassContextMenu() {
        Compass.Mode mode = compass.getMode();
        if (mode == Compass.Mode.OFF) {
            mode = compass.getLastMode(false);
        }
        lockPositionOnMap(true, false);

        // -1 means no known mode matched, so no toast is shown.
        int text = -1;
        if (mode == Compass.Mode.OFF) {
            text = R.string.label_compass_north_up;
            onContextItemSelected(R.id.action_compass_enable_north);
        } else if (mode == Compass.Mode.NORTH) {
            text = R.string.label_compass_enable_2d;
            onContextItemSelected(R.id.action_compass_enable_2d);
        } else if (mode == Compass.Mode.C2D) {
            text = R.string.label_compass_enable_3d;
            onContextItemSelected(R.id.action_compass_enable_3d);
        } else if (mode == Compass.Mode.C3D) {
            text = R.string.label_compass_north_up;
            onContextItemSelected(R.id.action_compass_enable_north);
        }
        if(text != -1){
            NQToast.makeText(this, this.getString(text), Toast.LENGTH_SHORT).show();
        }
    }

    private void showStatisticsContextMenu() {
        hideMenus();

        final ContextMenu menu = new ContextMenu();
        menu.setContext(this);
        menu.add(R.id.action_statistics_type_a, 0, R.string.action_statistics_type_a, (statisticsType == Shared.StatisticsType.TypeA ? ContextMenu.CheckState.True : ContextMenu.CheckState.False));
        menu.add(R.id.action_statistics_type_b, 0, R.string.action_statistics_type_b, (statisticsType == Shared.StatisticsType.TypeB ? ContextMenu.CheckState.True : ContextMenu.CheckState.False));
        menu.setOnContextMenuListener(new ContextMenu.ContextMenuListener() {

            @Override
            public void onClick(final int action, ContextMenu.CheckState state) {
                onContextItemSelected(action);
            }

        });
        menu.show(super.getFragmentManager(), "Statistics");
    }

    private void showCoordinatesContextMenu() {
        hideMenus();

        final ContextMenu menu = new ContextMenu();
        menu.setContext(this);
        menu.add(R.id.action_coordinates_type_dd, 0, R.string.label_settings_position_info_dd,
                (coordinatesType == Shared.CoordinatesType.DD ? ContextMenu.CheckState.True : ContextMenu.CheckState.False));
        menu.add(R.id.action_coordinates_type_dmm, 0, R.string.label_settings_position_info_dmm,
                (coordinatesType == Shared.CoordinatesType.DMM ? ContextMenu.CheckState.True : ContextMenu.CheckState.False));
        menu.add(R.id.action_coordinates_type_dms, 0, R.string.label_settings_position_info_dms,
                (coordinatesType == Shared.CoordinatesType.DMS ? ContextMenu.CheckState.True : ContextMenu.CheckState.False));

        // The EGSA option is offered only in the Greece configuration and only when Greece is
        // among the installed map regions; it is added at most once.
        if (Shared.getConfig().isTopoguideGreece()) {
            final AppBase app = AppBase.instance();
            final MapRegion[] mapRegions = app.getMapRegions();
            for (final MapRegion region : mapRegions) {
                if (region == MapRegion.Greece) {
                    menu.add(R.id.action_coordinates_type_egsa, 0, R.string.label_settings_position_info_egsa,
                            (coordinatesType == Shared.CoordinatesType.EGSA ? ContextMenu.CheckState.True : ContextMenu.CheckState.False));
                    break;
                }
            }
        }

        menu.add(R.id.action_coordinates_type_utm, 0, R.string.label_settings_position_info_utm,
                (coordinatesType == Shared.CoordinatesType.UTM ? ContextMenu.CheckState.True : ContextMenu.CheckState.False));

        menu.setOnContextMenuListener(new ContextMenu.ContextMenuListener() {

            @Override
            public void onClick(final int action, ContextMenu.CheckState state) {
                onContextItemSelected(action);
            }

        });
        // The same tag as the statistics menu is used here.
        menu.show(super.getFragmentManager(), "Statistics");
    }


    /**
     * UTM uses its own text view, txtStatus3; the other coordinate formats use txtStatus1 and
     * txtStatus2. A null view is skipped.
     */
    private void setCoordinatesControls(final Shared.CoordinatesType type) {

        final boolean utm = (type == Shared.CoordinatesType.UTM);
        if (txtStatus1 != null) {
            txtStatus1.setVisibility((utm ? View.INVISIBLE : View.VISIBLE));
        }
        if (txtStatus2 != null) {
            txtStatus2.setVisibility((utm ? View.INVISIBLE : View.VISIBLE));
        }
        if (txtStatus3 != null) {
            txtStatus3.setVisibility((utm ? View.VISIBLE : View.INVISIBLE));
        }
    }

    /**
     * The status is refreshed from the tracker's last known data before the choice is saved; the
     * type is stored as its integer value written as a string.
     */
    private boolean setCoordinates(final Shared.CoordinatesType type) {
        coordinatesType = type;
        setCoordinatesControls(coordinatesType);
        showStatus(tracker.getLastKnownLocation(), tracker.getTrackingData(), false);

        final Preferences prefs = Preferences.instance();
        prefs.setCoordinatesOutput(Integer.toString(type.getIntValue()));
        return true;
    }

    /**
     * All three frames are hidden first so that exactly one of them is shown for a known type.
     */
    private boolean setStatistics(final Shared.StatisticsType type) {
        statisticsType = type;
        final Preferences prefs = Preferences.instance();
        prefs.setStatisticsType(type);
        frameStatus1.setVisibility(View.INVISIBLE);
        frameStatus2.setVisibility(View.INVISIBLE);
        frameStatus3.setVisibility(View.INVISIBLE);
        if (type == Shared.StatisticsType.TypeA) {
            frameStatus1.setVisibility(View.VISIBLE);
        } else if (type == Shared.StatisticsType.TypeB) {
            frameStatus2.setVisibility(View.VISIBLE);
        } else if (type == Shared.StatisticsType.TypeC) {
            frameStatus3.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * This mirrors onContextItemSelected(MenuItem) for custom menus that give only an action id.
     * Coordinate and statistics ids return early; any other id falls through to the compass
     * handling, so an unknown id still re-saves the current compass mode, recenters or resets the
     * arrow, and refreshes the map.
     */
    public boolean onContextItemSelected(final long action) {
        if (action == R.id.action_coordinates_type_dd) {
            return setCoordinates(Shared.CoordinatesType.DD);
        } else if (action == R.id.action_coordinates_type_dmm) {
            return setCoordinates(Shared.CoordinatesType.DMM);
        } else if (action == R.id.action_coordinates_type_dms) {
            return setCoordinates(Shared.CoordinatesType.DMS);
        } else if (action == R.id.action_coordinates_type_egsa) {
            return setCoordinates(Shared.CoordinatesType.EGSA);
        } else if (action == R.id.action_coordinates_type_utm) {
            return setCoordinates(Shared.CoordinatesType.UTM);
        }

        if (action == R.id.action_statistics_type_a) {
            return setStatistics(Shared.StatisticsType.TypeA);
        } else if (action == R.id.action_statistics_type_b) {
            return setStatistics(Shared.StatisticsType.TypeB);
        } else if (action == R.id.action_statistics_type_c) {
            return setStatistics(Shared.StatisticsType.TypeC);
        }

        // The compass disable action leaves mode as it is and only resets rotation and tilt. North
        // resets both, 2D resets only tilt, and 3D keeps the current rotation and tilt.
        Compass.Mode mode = compass.getMode();
        if (action == R.id.action_compass_disable) {
            map.viewport().setRotation(0f);
            map.viewport().setTilt(0);
        } else if (action == R.id.action_compass_enable_north) {
            map.viewport().setRotation(0f);
            map.viewport().setTilt(0);
            mode = Compass.Mode.NORTH;
        } else if (action == R.id.action_compass_enable_2d) {
            map.viewport().setTilt(0);
            mode = Compass.Mode.C2D;
        } else if (action == R.id.action_compass_enable_3d) {
            mode = Compass.Mode.C3D;
        }
        compass.setMode(mode);
        Preferences.instance().setCompassMode(mode);
        // When the compass is off, the arrow is reset to zero; for any other mode the view
        // recenters on the location.
        if (mode == Compass.Mode.OFF) {
            compass.adjustArrow(0f, 0f);
        } else {
            centerLocation(true);
        }
        refreshMap();

        return true;
    }

    /**
     * Menu-based twin of onContextItemSelected(long); a change to one should be made in the other
     * too.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int action = item.getItemId();
        if (action == R.id.action_coordinates_type_dd) {
            return setCoordinates(Shared.CoordinatesType.DD);
        } else if (action == R.id.action_coordinates_type_dmm) {
            return setCoordinates(Shared.CoordinatesType.DMM);
        } else if (action == R.id.action_coordinates_type_dms) {
            return setCoordinates(Shared.CoordinatesType.DMS);
        } else if (action == R.id.action_coordinates_type_egsa) {
            return setCoordinates(Shared.CoordinatesType.EGSA);
        } else if (action == R.id.action_coordinates_type_utm) {
            return setCoordinates(Shared.CoordinatesType.UTM);
        }

        if (action == R.id.action_statistics_type_a) {
            return setStatistics(Shared.StatisticsType.TypeA);
        } else if (action == R.id.action_statistics_type_b) {
            return setStatistics(Shared.StatisticsType.TypeB);
        } else if (action == R.id.action_statistics_type_c) {
            return setStatistics(Shared.StatisticsType.TypeC);
        }

        Compass.Mode mode = compass.getMode();
        if (action == R.id.action_compass_disable) {
            map.viewport().setRotation(0f);
            map.viewport().setTilt(0);
        } else if (action == R.id.action_compass_enable_north) {
            map.viewport().setRotation(0f);
            map.viewport().setTilt(0);
            mode = Compass.Mode.NORTH;
        } else if (action == R.id.action_compass_enable_2d) {
            map.viewport().setTilt(0);
            mode = Compass.Mode.C2D;
        } else if (action == R.id.action_compass_enable_3d) {
            mode = Compass.Mode.C3D;
        }
        compass.setMode(mode);
        Preferences.instance().setCompassMode(mode);
        if (mode != Compass.Mode.OFF) {
            centerLocation(true);
        } else {
            compass.adjustArrow(0f, 0f);
        }
        refreshMap();

        return true;
    }

    private void registerMapView(MapView mapView) {
        map = mapView.map();
        final MapPosition pos = Preferences.getMapPosition();
        // Position 0,0 counts as "no saved position": the saved position is used only when both
        // latitude and longitude are non-zero, so a saved point on the equator or the prime
        // meridian is ignored and falls through to the boundary or default position.
        if (pos.getLatitude() != 0 && pos.getLongitude() != 0) {
            map.setMapPosition(pos);
            firstPointFixed = true;
        } else {
            final Boundary boundary = Preferences.instance().getAdventureBoundary();
            if (boundary != null && boundary.isValid()) {
                // firstPointFixed is set here even though the camera only moves after the delay;
                // the default-position branch below leaves it unchanged.
                firstPointFixed = true;
                // The first animation waits 2000 ms and is then posted to the UI thread, because
                // map animation has to run there; the animation itself lasts 1000 ms.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        ActivityMap.this.runOnUiThread(new Runnable() {
                            public void run() {
                                map.animator().animateTo(1000, boundary);
                            }
                        });
                    }
                }, 2000);
            } else {
                final MapPosition p = DefaultMapPosition.getPotition();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        ActivityMap.this.runOnUiThread(new Runnable() {
                            public void run() {
                                map.animator().animateTo(1000, p);
                            }
                        });
                    }
                }, 2000);
            }
        }
    }

    private void clearLayers() {
        if (bitmapLayer != null) {
            map.layers().remove(bitmapLayer);
            bitmapLayer.setOnMapTouchEvent(null);
            bitmapLayer.onDetach();
            bitmapLayer = null;
        }

        // This runs after the bitmap layer is detached and before the vector layers are removed,
        // so the reference fields are still set when it runs; each field is set to null right
        // after its layer is removed so later code sees the layer as gone.
        onMapPreparedStart(map, false);
        // The scale bar layer is removed but its field stays set, unlike the other layers.
        if (mapScaleBarLayer != null) {
            map.layers().remove(mapScaleBarLayer);
        }
        removeLayer(gridLayer);
        gridLayer = null;
        removeLayer(shaderLayer);
        shaderLayer = null;
        removeLayer(contoursLayer);
        contoursLayer = null;
        removeLayer(contoursLabelLayer);
        contoursLabelLayer = null;
        removeLayer(baseLayer);
        baseLayer = null;
        removeLayer(lineLayer);
        lineLayer = null;
        removeLayer(buildingLayer);
        buildingLayer = null;
        removeLayer(labelLayer);
        labelLayer = null;

        removeLayer(topoBaseLayer);
        topoBaseLayer = null;
        removeLayer(topoLineLayer);
        topoLineLayer = null;
        removeLayer(topoLabelLayer);
        topoLabelLayer = null;

    }


    private void setTheme() {
        // Raster maps don't have a theme
        if (mapItem.getMapType() == Shared.MapType.Raster) {
            return;
        }

        final Preferences preferences = Preferences.instance();
        Themes theme = preferences.getVectopMapTheme();

        // The theme stored in preferences is made to match the map: an sollerix map always gets an
        // sollerix theme and any other map a non-sollerix one, and the correction is written back
        // so it persists.
        if (mapItem.isSollerix() && !theme.isSollerix()) {
            theme = Themes.SOLLERIX;
            preferences.setVectopMapTheme(theme);
        } else if (!mapItem.isSollerix() && theme.isSollerix()) {
            theme = Themes.DEFAULT;
            preferences.setVectopMapTheme(theme);
        }

        final IRenderTheme theme1 = ThemeLoader.load(theme);
        // Text is scaled by the font preference from settings before the theme is applied to the
        // map.
        theme1.scaleTextSize(Preferences.instance().getVectorMapFont());

        map.setTheme(theme1, true);
    }
}
