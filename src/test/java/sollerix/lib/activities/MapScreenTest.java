/*
 * Robolectric tests that drive the map screen and the screens it opens through menus, spinners,
 * taps, simulated locations and sensor readings. They then check the stored preferences, the map's
 * layers and position, and the visibility and text of views. setUp turns on device-like spinner
 * selection, binds the test services, and gives every test the same map folder and starting
 * position; tearDown ends the activity and restores the property. Work done on worker threads is
 * awaited with bounded polling loops of Host.idle and 20 ms sleeps, and map frames are advanced by
 * frames in place of a renderer. Helpers locate layers, list and drawer positions, and popup and
 * context-menu rows, and they turn geographic points into screen taps.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.input.AndroidMotionEvent;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.renderer.MapRenderer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.AdventureTouchInterceptor;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.download.Downloader;
import sollerix.lib.download.Version;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.maps.data.adapters.MapListItem;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.tasks.AdventureManager;
import sollerix.lib.maps.editor.PathEditor;
import sollerix.lib.maps.layers.AdventureEmulationLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.PointEditorLayer;
import sollerix.lib.maps.layers.TargetLayer;
import sollerix.lib.maps.layers.TnBitmapTileLayer;
import sollerix.lib.maps.layers.TnVectorTileLayer;
import sollerix.lib.maps.layers.WayPointMarker;
import sollerix.lib.maps.layers.WayPointsLayer;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.tracking.WayPoint;
import sollerix.test.Host;
import sollerix.test.server.StubServer;

/** Jobs of the map screen and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /**
     * A Robolectric system property; its previous value is saved in spinnerSetting so that
     * tearDown can restore it.
     */
    private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ActivityMap> controller;
    /**
     * Null when the property was unset before the test, in which case tearDown clears it rather
     * than setting it.
     */
    private String spinnerSetting;

    @Before
    public void setUp() {
        // a spinner reports a selection after layout, as on a device (Robolectric's default reports it inside setSelection,
        // before DialogTrack has made the views its listener uses)
        spinnerSetting = System.setProperty(REAL_SPINNER, "true");
        Host.bindServices();
        Preferences.init(app);
        Preferences.instance().setShowLicenseAgreement(true);
        // the folder of the offline maps, as chosen in DialogMapPath, and the map where the user left it (Olympus)
        Preferences.setMapPath(new File(app.getFilesDir(), "maps").getAbsolutePath() + File.separator);
        // The scale 1 << 12 = 4096 is zoom level 12, the level that mapSourceRules zooms out from.
        Preferences.setMapPosition(new MapPosition(40.08, 22.41, 1 << 12));
    }

    @After
    public void tearDown() {
        // controller stays null in tests that never open the map screen, such as deleteOfflineMap.
        if (controller != null) controller.pause().stop().destroy();
        if (spinnerSetting == null) System.clearProperty(REAL_SPINNER);
        else System.setProperty(REAL_SPINNER, spinnerSetting);
    }

    // action_maps -> ActivitySelectMap (1001) -> MAP_SOURCE -> changeMap; the toolbar's spinner (onMapChange) too
    @Test
    public void switchMapSource() throws Exception {
        ActivityMap map = open(Shared.createMapIntent(app));
        // With no choice made yet, the screen shows tn_en.
        assertEquals("tn_en", source(map).getMapId());

        map.menuAction(R.id.action_maps);
        ShadowActivity.IntentForResult request = shadowOf(map).getNextStartedActivityForResult();
        // The map screen tells the selection result apart by request code 1001.
        assertEquals(1001, request.requestCode);
        ActivitySelectMap select = Robolectric.buildActivity(ActivitySelectMap.class, request.intent).setup().get();
        ListView list = select.findViewById(R.id.list);
        int pos = position(list.getAdapter(), "g_maps");
        // The row is clicked with a null view, using the same position as the id.
        list.performItemClick(null, pos, pos);
        assertTrue(select.isFinishing());
        // Hands the selection screen's result back to the map screen, as the system would on
        // return.
        shadowOf(map).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        frames(map);

        assertEquals("g_maps", Preferences.getMapName());
        assertEquals("g_maps", source(map).getMapId());
        Spinner spinner = map.getActionBar().getCustomView().findViewById(R.id.spinner);
        assertEquals("g_maps", ((MapListItem) spinner.getSelectedItem()).getMapItem().getMapId());
        // The tile request for the chosen map reaches the stub server from a worker thread, so
        // waitRequest polls for it.
        assertTrue(waitRequest("mt").contains("/vt/lyrs=m"));

        // With real spinner selection, the listener fires only after layout, which the idling in
        // frames lets happen.
        spinner.setSelection(position(spinner.getAdapter(), "osm_vector"));
        frames(map);
        assertEquals("osm_vector", Preferences.getMapName());
        assertNotNull(layer(map, TnVectorTileLayer.class));
        // The vector map replaces the bitmap tile layer rather than sitting above it.
        assertNull(layer(map, TnBitmapTileLayer.class));
    }

    // ActivitySelectMap -> MapsAdapter delete -> DialogDeleteMap removes the stored tiles
    @Test
    public void deleteOfflineMap() throws Exception {
        // getMapPath ends with a separator (see setUp), so plain concatenation gives the
        // maps/outdoors folder.
        File folder = new File(Preferences.getMapPath() + "outdoors");
        File tile = new File(folder, "12/2330/1530.png");
        tile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(tile)) {
            // 3 × 1024 bytes is exactly the 3.00 KB that the row must report.
            out.write(new byte[3 * 1024]);
        }
        ActivitySelectMap select = Robolectric.buildActivity(ActivitySelectMap.class).setup().get();
        ListView list = select.findViewById(R.id.list);
        int pos = position(list.getAdapter(), "outdoors");
        // Sizes are read on a worker thread, so the row is polled until its delete button is
        // visible.
        View row = waitRow(list, pos, View.VISIBLE);
        assertEquals("3.00 KB", ((TextView) row.findViewById(R.id.txtSize)).getText().toString());

        row.findViewById(R.id.imgDelete).performClick();
        Host.idle();
        DialogDeleteMap dialog = (DialogDeleteMap) select.getSupportFragmentManager().findFragmentByTag("DeleteMap");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertEquals("Delete the stored tiles of OpenStreetMap?",
                ((TextView) alert.findViewById(R.id.txtMsg)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion is awaited for at most 200 × 20 ms = 4 s, until the dialog fragment is gone.
        for (int i = 0; i < 200 && select.getSupportFragmentManager().findFragmentByTag("DeleteMap") != null; i++) {
            Host.idle();
            Thread.sleep(20);
        }
        assertNull(select.getSupportFragmentManager().findFragmentByTag("DeleteMap"));
        assertFalse(folder.exists());
        // Once the tiles are gone, the delete button is hidden and the size reads 0 KB.
        row = waitRow(list, pos, View.GONE);
        assertEquals("0 KB", ((TextView) row.findViewById(R.id.txtSize)).getText().toString());
    }

    // drawer action_legend (only for a map with a legend) -> showLegend -> the app info screen in legend mode
    @Test
    public void showLegend() throws Exception {
        ActivityMap map = open(Shared.createMapIntent(app));
        ListView drawer = drawerList(map, R.id.action_legend);
        // The action id is also passed as the item id, since drawerPosition matches rows by
        // getItemId.
        drawer.performItemClick(null, drawerPosition(drawer, R.id.action_legend), R.id.action_legend);
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("appLegend", false));
        // Three ids and three headers are joined by "!!" in the same page order.
        assertEquals("legend_roads!!legend_points!!legend_water", intent.getStringExtra("appInfoId"));
        assertEquals("Roads!!Points!!Water", intent.getStringExtra("appInfoHeader"));
        assertEquals(ActivityAppInfo.class.getName(), intent.getComponent().getClassName());
        // its three pages show the symbols of roads, points and water
        ActivityAppInfo legend = Robolectric.buildActivity(ActivityAppInfo.class, intent).setup().get();
        String[] rows = {"Path, footway, bridleway and steps", "Peak", "River, stream and canal"};
        String pages = "";
        // The pages load their HTML asynchronously, so their text is reread until all three row
        // labels appear or 200 tries pass.
        for (int i = 0; i < 200 && !Arrays.stream(rows).allMatch(pages::contains); i++) {
            Host.idle();
            Thread.sleep(20);
            pages = pages(legend);
        }
        for (String row : rows)
            assertTrue(pages, pages.contains(row));

        // OpenStreetMap has no legend: the drawer drops the entry and the action starts nothing
        Spinner spinner = map.getActionBar().getCustomView().findViewById(R.id.spinner);
        spinner.setSelection(position(spinner.getAdapter(), "outdoors"));
        frames(map);
        assertNull(drawerList(map, R.id.action_legend));
        map.menuAction(R.id.action_legend);
        // A null result means menuAction started no activity once the map had no legend.
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    // centre on my position, lock the position on it, compass modes north-up / 2D (the sensor turns the map) / 3D
    @Test
    public void centreLockAndCompass() throws Exception {
        // The permission and the orientation sensor are set up before the screen is built, so they
        // exist when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        ActivityMap map = open(Shared.createMapIntent(app));
        // fix delivers the simulated GPS location through the shadow LocationManager.
        fix(40.0833, 22.3585);
        map.menuAction(R.id.action_location_center);
        frames(map);
        assertNear(40.0833, 22.3585, map.getMap().getMapPosition());
        assertEquals(Compass.Mode.OFF, Preferences.instance().getCompassMode());

        map.menuAction(R.id.action_location_lock_on);
        assertTrue(Preferences.instance().getGpsCenterLocation());
        fix(40.0900, 22.3700);
        frames(map);
        // While locked, a new fix moves the centre without another centre action.
        assertNear(40.0900, 22.3700, map.getMap().getMapPosition());
        map.menuAction(R.id.action_location_lock_off);
        assertFalse(Preferences.instance().getGpsCenterLocation());

        View compass = map.findViewById(R.id.compass);
        compass.performClick();
        // Each click steps the compass mode: OFF, NORTH, C2D, C3D, then back to NORTH, as the
        // asserts below trace.
        assertEquals(Compass.Mode.NORTH, Preferences.instance().getCompassMode());
        compass.performClick();
        frames(map);
        assertEquals(Compass.Mode.C2D, Preferences.instance().getCompassMode());
        // the device turned to the east: the map follows by 5 % of the turn per reading
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION)).setValues(new float[] {90, 0, 0}).build());
        frames(map);
        // 5 % of the 90° turn is 4.5°, and the map's bearing takes it with the opposite sign.
        assertEquals(-4.5, map.getMap().getMapPosition().bearing, 0.01);
        compass.performClick();
        assertEquals(Compass.Mode.C3D, Preferences.instance().getCompassMode());
        compass.performClick();
        frames(map);
        assertEquals(Compass.Mode.NORTH, Preferences.instance().getCompassMode());
        // Returning to north-up sets the bearing back to 0.
        assertEquals(0, map.getMap().getMapPosition().bearing, 0.01);
    }

    // coordinates of the map centre in DMS, EGSA87 and UTM
    @Test
    public void coordinatesFormats() throws Exception {
        ActivityMap map = open(Shared.createMapIntent(app));
        map.getMap().setMapPosition(40.0833, 22.3585, 1 << 14);
        TextView lat = map.findViewById(R.id.txtStatus1), lng = map.findViewById(R.id.txtStatus2), utm = map.findViewById(R.id.txtStatus3);

        popup(map, R.string.label_settings_position);
        pick(map, "Statistics", R.string.label_settings_position_info_dms);
        // 40.0833° is 40° 4.998', that is 4' and 59.88'', shown as 59''; for longitude, 0.3585 ×
        // 60 = 21.51' and 0.51 × 60 = 30.6'', shown as 30''. The seconds are cut, not rounded.
        assertEquals("40° 4' 59'' N", lat.getText().toString());
        assertEquals("22° 21' 30'' E", lng.getText().toString());

        popup(map, R.string.label_settings_position);
        pick(map, "Statistics", R.string.label_settings_position_info_egsa);
        // EGSA87 metres, checked to within 2 m.
        assertEquals(4438007, Double.parseDouble(lat.getText().toString()), 2);
        assertEquals(359899, Double.parseDouble(lng.getText().toString()), 2);

        popup(map, R.string.label_settings_position);
        pick(map, "Statistics", R.string.label_settings_position_info_utm);
        assertEquals(View.VISIBLE, utm.getVisibility());
        assertEquals(View.INVISIBLE, lat.getVisibility());
        // The UTM zone is the 6° band: (22.3585 + 180) / 6 = 33.7, so zone 34. The zone letter,
        // easting and northing are separated by two spaces.
        assertEquals("34T  615822E  4437887N", utm.getText().toString());
        // The preference stores the enum's int value as a string.
        assertEquals(Integer.toString(Shared.CoordinatesType.UTM.getIntValue()), Preferences.instance().getCoordinatesOutput());
    }

    // the status bar's statistics type; showing the statistics graph is offered only while recording
    @Test
    public void statisticsType() throws Exception {
        ActivityMap map = open(Shared.createMapIntent(app));
        View popup = map.findViewById(R.id.popupLeft);
        // Both status toggles are found by tag and stay hidden while nothing is recording.
        assertEquals(View.GONE, popup.findViewWithTag(R.id.action_navigation_show_status_on).getVisibility());
        assertEquals(View.GONE, popup.findViewWithTag(R.id.action_navigation_show_status_off).getVisibility());
        popup(map, R.string.action_statistics_type);
        pick(map, "Statistics", R.string.action_statistics_type_b);
        assertEquals(Shared.StatisticsType.TypeB, Preferences.instance().getStatisticsType());
        // Type B shows the second status frame and hides the first.
        assertEquals(View.VISIBLE, map.findViewById(R.id.frameStatus2).getVisibility());
        assertEquals(View.INVISIBLE, map.findViewById(R.id.frameStatus1).getVisibility());
    }

    // measure a distance on the map and keep it as a track
    @Test
    public void measureAndKeepAsTrack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        ActivityMap map = open(Shared.createMapIntent(app));
        map.getMap().setMapPosition(40.08, 22.41, 1 << 14);
        map.floatingMenu.raiseClick(R.id.action_measure_start);
        Host.idle();
        View control = map.findViewById(R.id.editControl);
        assertEquals(View.VISIBLE, control.getVisibility());
        // tap turns each geographic point into a screen point and feeds VTM a TAP there.
        tap(map, 40.0790, 22.4279);
        tap(map, 40.0816, 22.3976);
        // The two taps are about 2.6 km apart, shown here with one decimal.
        assertEquals("2.6 km", ((TextView) control.findViewById(R.id.txtDistance)).getText().toString());

        control.findViewById(R.id.btnConvert).performClick();
        Host.idle();
        DialogTrack dialog = (DialogTrack) map.getSupportFragmentManager().findFragmentByTag("NewTrack");
        ((TextView) dialog.getDialog().findViewById(R.id.txtName)).setText("Measured");
        dialog.getDialog().findViewById(R.id.button_ok).performClick();
        Track track = null;
        // The track is saved in the background, so Tracks is reread until a track named Measured
        // appears.
        for (int i = 0; i < 200 && track == null; i++) {
            Host.idle();
            Thread.sleep(20);
            for (Track t : new Tracks()) if (t.getName().equals("Measured")) track = t;
        }
        // The points are loaded before they are counted.
        track.load();
        assertEquals(2, track.getPoints().size());
        assertEquals(2600, track.getDistance(), 5);
        assertEquals(View.INVISIBLE, control.getVisibility());

        // with the measurement's message closed and its editing over, the screen turns freely again; the track's dialog:
        // OK with the name cleared is refused, and Cancel then closes it and frees the screen's rotation
        ((android.app.DialogFragment) map.getFragmentManager().findFragmentByTag("MsgMeasurement")).dismiss();
        // Runs main-looper work posted up to 300 ms ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, map.getRequestedOrientation());
        map.showTrackDialog(track);
        Host.idle();
        DialogTrack edit = (DialogTrack) map.getSupportFragmentManager().findFragmentByTag("Track");
        ((TextView) edit.getDialog().findViewById(R.id.txtName)).setText("");
        // The refused OK leaves the dialog open, so the Cancel click still reaches it.
        edit.getDialog().findViewById(R.id.button_ok).performClick();
        edit.getDialog().findViewById(R.id.button_cancel).performClick();
        Host.idle();
        assertNull(map.getSupportFragmentManager().findFragmentByTag("Track"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, map.getRequestedOrientation());
    }

    // a waypoint chosen as target in the data screen (POINT_TARGET) gets a target marker and the distance to it;
    // a tap on the target removes it through its context menu
    @Test
    public void targetPoint() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppBase.instance().init();
        SqlDatabase db = Database.openAdventuresWriteble();
        // save returns the new row id, which the map screen receives as POINT_TARGET.
        long id = new WayPoint(40.0816, 22.3976).save(db);
        db.close();
        ActivityMap map = open(Shared.createMapIntent(app).putExtra("POINT_TARGET", id));
        TargetLayer target = layer(map, TargetLayer.class);
        assertEquals(40.0816, target.getPoint().getLatitude(), 1e-6);
        assertEquals(1, target.size());
        // Opening with a target centres the map on that waypoint.
        assertNear(40.0816, 22.3976, map.getMap().getMapPosition());

        map.menuAction(R.id.action_location_lock_on);
        fix(40.0790, 22.4279);
        frames(map);
        TextView distance = map.findViewById(R.id.txtDistance);
        assertEquals(View.VISIBLE, distance.getVisibility());
        // The distance from the fix to the target is shown with two decimals, unlike the
        // measurement's one.
        assertEquals("2.60 km", distance.getText().toString());

        map.menuAction(R.id.action_location_lock_off);
        map.getMap().setMapPosition(40.0816, 22.3976, 1 << 14);
        // Zoom 14, centred on the target, so the tap lands on its marker.
        tap(map, 40.0816, 22.3976);
        pick(map, "TargetContextMenu", R.string.label_target_delete);
        assertNull(target.getPoint());
        assertEquals(0, target.size());
    }

    // simulate walking a trail: the run button moves a walker along it, a second press stops it
    @Test
    public void simulateTrail() throws Exception {
        // the region's trails and the trail's details, as the start screen's download and the background service get them
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        Version.setApplicationTag("olympus");
        new Downloader(start).download(false);
        // The download runs in the background; it is awaited for up to 400 × 20 ms = 8 s, until
        // adventure 1001 has a web path.
        for (int i = 0; i < 400 && new Adventure(1001).getWebPath().length() == 0; i++) {
            Host.idle();
            Thread.sleep(20);
        }
        // Adding the trail to AdventureManager fetches its points in the background, which the
        // next loop awaits.
        AdventureManager.instance().add(new Adventure(1001));
        for (int i = 0; i < 400 && new Adventure(1001).getPoints().size() == 0; i++) {
            Host.idle();
            Thread.sleep(20);
        }
        // "show on map" of the trail's page
        ActivityMap map = open(Shared.createMapIntent(app).putExtra("ADVENTURES_SOURCE", 1001L).putExtra("ADVENTURES_POI", ""));
        assertEquals("Prionia - Refuge A", ((TextView) map.findViewById(R.id.txtAdventureNameBig)).getText().toString());

        map.findViewById(R.id.imgAdventureRunBig).performClick();
        assertNotNull(layer(map, AdventureEmulationLayer.class));
        TextView walked = map.findViewById(R.id.txtDistanceLeftBig), left = map.findViewById(R.id.txtDistanceRightBig);
        // The walker moves over time, so frames are advanced until the walked text is set and no
        // longer "0 m".
        for (int i = 0; i < 300 && (walked.getText().length() == 0 || walked.getText().toString().equals("0 m")); i++) {
            frames(map);
            Thread.sleep(20);
        }
        // the walker set off along the trail (2.73 km long) and the map follows it at zoom 17
        assertEquals(2732, number(walked) + number(left), 1);
        assertEquals(View.VISIBLE, map.findViewById(R.id.imgAdventurePause).getVisibility());
        MapPosition position = map.getMap().getMapPosition();
        assertEquals(17, position.getZoomLevel());
        // Wide tolerances, as how far the walker has got depends on the time that passed.
        assertEquals(40.0798, position.getLatitude(), 0.0019);
        assertEquals(22.4128, position.getLongitude(), 0.0152);

        map.findViewById(R.id.imgAdventureRunBig).performClick();
        // The second press stops the run: pause is hidden and reverse is offered.
        frames(map);
        assertEquals(View.INVISIBLE, map.findViewById(R.id.imgAdventurePause).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.imgAdventureReverse).getVisibility());

        // a long press on the trail, released on it, moves the walker there and the map centres on it
        AdventureTouchInterceptor touch = map.findViewById(R.id.adventureTouchIntercept);
        Point p = new Point();
        map.getMap().viewport().toScreenPoint(new GeoPoint(40.0809, 22.4025), false, p);
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; the up
        // event below comes 10 ms later.
        android.view.MotionEvent down = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, (float) p.x, (float) p.y, 0);
        touch.dispatchTouchEvent(down);
        // The long press goes to VTM directly, between the interceptor's down and up events.
        map.getMap().handleGesture(Gesture.LONG_PRESS, new AndroidMotionEvent().wrap(down));
        touch.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, (float) p.x, (float) p.y, 0));
        frames(map);
        assertEquals(40.0809, map.getMap().getMapPosition().getLatitude(), 0.0003);
        assertEquals(22.4025, map.getMap().getMapPosition().getLongitude(), 0.0005);

        // reversed, the next run sets off from the trail's other end, Refuge A
        map.findViewById(R.id.imgAdventureReverse).performClick();
        frames(map);
        map.findViewById(R.id.imgAdventureRunBig).performClick();
        frames(map);
        // After reversing, the run starts at Refuge A, the same point as the second measurement
        // tap.
        assertEquals(40.0816, map.getMap().getMapPosition().getLatitude(), 0.0005);
        assertEquals(22.3976, map.getMap().getMapPosition().getLongitude(), 0.002);
        // A further press stops the run, as the second press did.
        map.findViewById(R.id.imgAdventureRunBig).performClick();
        frames(map);
    }

    // a Greek map is shown only zoomed in over Greece (OpenStreetMap stands in, the choice is kept);
    // a new map clamps the zoom to its maximum; a cancelled choice changes nothing
    @Test
    public void mapSourceRules() throws Exception {
        ActivityMap map = open(Shared.createMapIntent(app));
        for (int i = 0; i < 5; i++) {
            map.findViewById(R.id.zoomOutMap).performClick();
            frames(map);
        }
        // Five single-level zoom-outs from the starting zoom 12 leave zoom 7.
        assertEquals(7, map.getMap().getMapPosition().getZoomLevel());
        // At zoom 7 the layer shows outdoors, while the stored choice stays tn_en.
        assertEquals("outdoors", source(map).getMapId());
        assertEquals("tn_en", Preferences.getMapName());
        map.findViewById(R.id.zoomInMap).performClick();
        frames(map);
        // One level back in, at zoom 8, the chosen map is shown again.
        assertEquals("tn_en", source(map).getMapId());

        Spinner spinner = map.getActionBar().getCustomView().findViewById(R.id.spinner);
        spinner.setSelection(position(spinner.getAdapter(), "outdoors"));
        frames(map);
        // 1 << 19 is zoom 19; switching to tn_en then clamps it to 18.
        map.getMap().setMapPosition(40.08, 22.41, 1 << 19);
        spinner.setSelection(position(spinner.getAdapter(), "tn_en"));
        frames(map);
        assertEquals(18, map.getMap().getMapPosition().getZoomLevel());

        map.menuAction(R.id.action_maps);
        ShadowActivity.IntentForResult request = shadowOf(map).getNextStartedActivityForResult();
        // A cancelled result with no data must leave both the layer and the preference as they
        // were.
        shadowOf(map).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        frames(map);
        assertEquals("tn_en", source(map).getMapId());
        assertEquals("tn_en", Preferences.getMapName());
    }

    // EGSA87 covers Greece only: elsewhere the centre is shown in UTM until the map is back in the area
    @Test
    public void egsaOnlyInGreece() throws Exception {
        ActivityMap map = open(Shared.createMapIntent(app));
        TextView lat = map.findViewById(R.id.txtStatus1), utm = map.findViewById(R.id.txtStatus3);
        // Outside EGSA87's area; the UTM zone is (31.4 + 180) / 6 = 35.2, so zone 36.
        map.getMap().setMapPosition(40.95, 31.4, 1 << 14);
        popup(map, R.string.label_settings_position);
        pick(map, "Statistics", R.string.label_settings_position_info_egsa);
        assertEquals(View.VISIBLE, utm.getVisibility());
        assertEquals(View.INVISIBLE, lat.getVisibility());
        assertEquals("36T  365333E  4534439N", utm.getText().toString());

        map.getMap().setMapPosition(40.0833, 22.3585, 1 << 14);
        popup(map, R.string.label_settings_position);
        pick(map, "Statistics", R.string.label_settings_position_info_egsa);
        assertEquals(View.VISIBLE, lat.getVisibility());
        assertEquals(View.INVISIBLE, utm.getVisibility());
        assertEquals(4438007, Double.parseDouble(lat.getText().toString()), 2);
    }

    // convert is offered only for a line with length; stop discards the line and keeps no track
    @Test
    public void measureStopKeepsNothing() throws Exception {
        ActivityMap map = open(Shared.createMapIntent(app));
        // The track count before measuring, for comparison after stop.
        int tracks = new Tracks().size();
        map.getMap().setMapPosition(40.08, 22.41, 1 << 14);
        map.floatingMenu.raiseClick(R.id.action_measure_start);
        Host.idle();
        View control = map.findViewById(R.id.editControl);
        tap(map, 40.0790, 22.4279);
        // One point has no length, so convert stays hidden.
        assertEquals(View.GONE, control.findViewById(R.id.btnConvert).getVisibility());
        tap(map, 40.0816, 22.3976);
        assertEquals(View.VISIBLE, control.findViewById(R.id.btnConvert).getVisibility());

        control.findViewById(R.id.btnStop1).performClick();
        Host.idle();
        assertEquals(View.INVISIBLE, control.getVisibility());
        assertFalse(PathEditor.isInEdit());
        assertEquals(tracks, new Tracks().size());
        tap(map, 40.0700, 22.4000);
        // After stop, a tap adds no point to the editor layer.
        assertEquals(0, layer(map, PointEditorLayer.class).size());
    }

    // a tap on a lone waypoint marks it; a tap on another one gives the first one back its own marker
    @Test
    public void tapTwoWayPoints() throws Exception {
        AppBase.instance().init();
        SqlDatabase db = Database.openAdventuresWriteble();
        new WayPoint(40.0800, 22.4000).save(db);
        new WayPoint(40.0800, 22.4020).save(db);
        db.close();
        ActivityMap map = open(Shared.createMapIntent(app));
        // At zoom 17 the two waypoints, 0.002° apart, are far enough apart on screen for each tap
        // to hit only one.
        map.getMap().setMapPosition(40.0800, 22.4010, 1 << 17);
        frames(map);
        WayPointsLayer points = layer(map, WayPointsLayer.class);
        tap(map, 40.0800, 22.4000);
        tap(map, 40.0800, 22.4020);
        int pointers = 0;
        // Counts the markers flagged as pointer; exactly one is expected after two taps.
        for (MarkerInterface m : points.getItemList()) if (((WayPointMarker) m).isPointer()) pointers++;
        assertEquals(1, pointers);
    }

    // ---- helpers

    private ActivityMap open(Intent intent) throws InterruptedException {
        // setup runs the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(ActivityMap.class, intent).setup();
        Host.idle();
        frames(controller.get());
        Host.idle();
        // Forgets starts made while opening, so later getNextStartedActivity calls see only what
        // the test triggered.
        shadowOf(controller.get()).clearNextStartedActivities();
        return controller.get();
    }

    /**
     * What VTM's renderer does after each frame it draws (none is drawn here): it stamps the frame time and calls
     * doneFrame, so the map runs its next prepareFrame (animation step, map events, tile jobs). The frames are taken
     * after the end of any running animation, and more than 100 ms apart, as the map screen handles at most one map
     * event in 100 ms.
     */
    private static void frames(ActivityMap map) throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            Thread.sleep(110);
            // Stamping the frame 10 s ahead makes any running animation count as finished.
            MapRenderer.frametime = System.currentTimeMillis() + 10_000;
            map.getMap().doneFrame(false);
            // Runs the main-thread work posted by doneFrame before the next frame.
            shadowOf(Looper.getMainLooper()).idle();
        }
        Host.idle();
        // Reset to the current time once the three frames are done.
        MapRenderer.frametime = System.currentTimeMillis();  // a frame drawn later (outside this call) is stamped with its own time
    }

    /** The first request the servers' replacement got for a host starting with the prefix (tiles load on worker threads). */
    private static String waitRequest(String host) throws InterruptedException {
        // 250 tries of 20 ms, about 5 s, for a worker thread to send the request.
        for (int i = 0; i < 250; i++) {
            for (String r : StubServer.requests()) {
                if (r.startsWith("GET " + host)) return r;
            }
            Host.idle();
            Thread.sleep(20);
        }
        // The failure lists every request seen, for diagnosis.
        throw new AssertionError("no request to " + host + ": " + StubServer.requests());
    }

    /** The text of the pages that the app info screen's pager holds. */
    private static String pages(ActivityAppInfo info) {
        StringBuilder text = new StringBuilder();
        for (Fragment f : info.getSupportFragmentManager().getFragments())
            if (f.getView() != null && shadowOf((WebView) f.getView().findViewById(R.id.webViewHelp)).getLastLoadDataWithBaseURL() != null)
                text.append(shadowOf((WebView) f.getView().findViewById(R.id.webViewHelp)).getLastLoadDataWithBaseURL().data);
        return text.toString();
    }

    private static MapItem source(ActivityMap map) {
        // Needs a bitmap tile layer; with only a vector layer, layer returns null.
        return (MapItem) layer(map, TnBitmapTileLayer.class).getTileSource();
    }

    private static <T extends Layer> T layer(ActivityMap map, Class<T> type) {
        // Returns the first matching layer in the map's layer order, or null.
        for (Layer layer : map.getMap().layers()) {
            if (type.isInstance(layer)) return type.cast(layer);
        }
        return null;
    }

    private static int position(Adapter adapter, String mapId) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows without a MapItem are skipped.
            MapItem item = ((MapListItem) adapter.getItem(i)).getMapItem();
            if (item != null && item.getMapId().equals(mapId)) return i;
        }
        throw new AssertionError("no map " + mapId);
    }

    /** The row of the list once its delete button has the given visibility (sizes are read on a worker thread). */
    private static View waitRow(ListView list, int pos, int visibility) throws InterruptedException {
        View row = null;
        for (int i = 0; i < 200; i++) {
            Host.idle();
            // The row is rebuilt on each try with a null convertView, so it shows the adapter's
            // current data.
            row = list.getAdapter().getView(pos, null, list);
            if (row.findViewById(R.id.imgDelete).getVisibility() == visibility) return row;
            Thread.sleep(20);
        }
        fail("delete button never became " + visibility);
        // fail throws; the return only gives the method a value.
        return row;
    }

    /** The drawer's sub-list that holds the given action, or null. */
    private static ListView drawerList(ActivityMap map, int action) {
        ListView main = map.findViewById(R.id.list_slidermenu);
        for (int i = 0; i < main.getAdapter().getCount(); i++) {
            // A fresh view of each main row is built to reach its sub-list.
            View row = main.getAdapter().getView(i, null, main);
            ListView sub = row.findViewById(R.id.subItemsList);
            if (sub != null && sub.getAdapter() != null && drawerPosition(sub, action) >= 0) return sub;
        }
        return null;
    }

    private static int drawerPosition(ListView list, int action) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Drawer item ids are the action ids.
            if (list.getAdapter().getItemId(i) == action) return i;
        }
        return -1;
    }

    /** Opens the left popup menu and clicks the item with the label. */
    private static void popup(ActivityMap map, int label) {
        map.findViewById(R.id.btnLeftMenu).performClick();
        ViewGroup menu = map.findViewById(R.id.popupLeft);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            // Matches the shown text against the label's string.
            if (((TextView) item.findViewById(R.id.txtPopupMenu)).getText().toString().equals(map.getString(label))) {
                item.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no popup item");
    }

    /** Clicks an entry of the app's context menu dialog. */
    private static void pick(Activity activity, String tag, int text) {
        // Idles first so that the menu fragment has been added.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Fragment menu = activity.getFragmentManager().findFragmentByTag(tag);
        // The dialog's fragment is found by tag in the framework manager; its rows sit in
        // frameMenu.
        ViewGroup frame = menu.getView().findViewById(R.id.frameMenu);
        for (int i = 0; i < frame.getChildCount(); i++) {
            View row = frame.getChildAt(i);
            if (((TextView) row.findViewById(R.id.txtMenu)).getText().toString().equals(activity.getString(text))) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu entry " + activity.getString(text));
    }

    /** A tap on the map where the given point is shown, as VTM's gesture detector reports it. */
    private static void tap(ActivityMap map, double lat, double lon) {
        Point p = new Point();
        map.getMap().viewport().toScreenPoint(new GeoPoint(lat, lon), false, p);
        // An ACTION_UP event at the screen point, wrapped for VTM and fed to handleGesture as a
        // TAP.
        android.view.MotionEvent e = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, (float) p.x, (float) p.y, 0);
        map.getMap().handleGesture(Gesture.TAP, new AndroidMotionEvent().wrap(e));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // A 5 m accuracy and current wall-clock and elapsed-realtime timestamps.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static double number(TextView view) {
        // Keeps digits and dots only: "2.73 km" becomes 2.73 and "1 234 m" becomes 1234.
        return Double.parseDouble(view.getText().toString().replaceAll("[^0-9.]", ""));
    }

    private static void assertNear(double lat, double lon, MapPosition position) {
        assertEquals(lat, position.getLatitude(), 1e-5);
        // 1e-5 degrees is about 1.1 m of latitude.
        assertEquals(lon, position.getLongitude(), 1e-5);
    }
}
