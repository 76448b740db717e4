/*
 * Robolectric tests of route planning on the map. Each starts from a GPS fix: the user picks a
 * start point, the app lists candidate routes, and the OpenRouteService walking route is chosen.
 * That route is saved with its points and steps, counted against the quota and drawn on the map.
 * Later tests tap it, navigate, rename and delete it, download tiles along it, hit the quota, and
 * lose the routing server. setUp empties the route tables and clears the current route, so every
 * test starts with no saved routes. controller holds the open map so tearDown can destroy it.
 * planRoute is the shared path most tests start from; routingServerDown makes the servers
 * unreachable by changing the proxy port properties.
 */
package sollerix.lib.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.input.AndroidMotionEvent;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Tile;
import org.oscim.event.Gesture;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityPois;
import sollerix.lib.db.Database;
import sollerix.lib.db.OSMRoutesTable;
import sollerix.lib.db.Signs;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.download.AdventureTileDownloadService;
import sollerix.lib.maps.map.MapSource;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.maps.providers.TnMapStorage;
import sollerix.lib.settings.Preferences;
import sollerix.test.Host;
import sollerix.test.server.StubServer;

/** Routing: plan a route, its turn-by-turn steps, edit/delete, and the quota. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ActivityMap> controller;

    @Before
    public void setUp() {
        Host.bindServices();
        Preferences.init(app);
        Preferences.instance().setShowLicenseAgreement(true);
        // The map path is under the app's files directory and ends with a separator.
        Preferences.setMapPath(new File(app.getFilesDir(), "maps").getAbsolutePath() + File.separator);
        // The map starts near the test coordinates; a scale of 1 << 14 is zoom level 14.
        Preferences.setMapPosition(new MapPosition(40.08, 22.41, 1 << 14));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The current route is static and would otherwise carry over from an earlier test.
        Route.clearCurrentRoute();
        SqlDatabase db = Database.openAdventuresWriteble();
        for (String table : new String[]{"routes", "routepoints", "routeswpts"})
            db.execSQL("delete from " + table);
        db.close();
    }

    @After
    public void tearDown() {
        // controller is null when a test never opened the map.
        if (controller != null) controller.pause().stop().destroy();
    }

    // action_navigation -> RoutesDialogStartEnd "from my position" -> RoutesDialog -> an OpenRouteService walking route
    @Test
    public void planRouteFromPosition() throws Exception {
        ActivityMap map = planRoute();
        // lon1 matches the GPS fix at 22.42 and lat2 the map position at 40.08, so the route runs
        // from the fix to the map centre.
        assertTrue(StubServer.requests().stream().anyMatch(r -> r.startsWith("POST 203.0.113.10/navtest/nav_length.php?height=")
                && r.contains("&lon1=22.42") && r.contains("&lat2=40.08")));
        assertTrue(StubServer.requests().stream().anyMatch(r -> r.startsWith("POST api.openrouteservice.org/v2/directions/foot-walking/geojson")));
        Routes saved = Routes.load();
        assertEquals(1, saved.size());
        Route route = saved.get(0);
        assertEquals(Route.RouteType.Walking, route.getRouteType());
        route.loadPoints();
        route.loadSteps();
        assertTrue(route.getPoints().size() > 2);
        // The saved route has its points, two steps, and a length between 1000 and 2000.
        assertEquals(2, route.getSteps().length);
        assertTrue(route.getLength() > 1000 && route.getLength() < 2000);
        // counted against the quota, and drawn on the map
        assertEquals(1, Signs.create().getRouteCount().Count);
        // Drawn means some RouteLayer on the map holds a route with the saved route's id.
        assertTrue(map.getMap().layers().stream().anyMatch(l -> l instanceof sollerix.lib.maps.layers.RouteLayer
                && ((sollerix.lib.maps.layers.RouteLayer) l).getRoutes().stream().anyMatch(r -> r.getId() == route.getId())));
    }

    // tap the route -> steps panel; navigate with GPS fixes; rename and delete the route
    @Test
    public void routeStepsNavigationAndDelete() throws Exception {
        ActivityMap map = planRoute();
        Route route = Routes.load().get(0);
        route.loadPoints();
        // The middle point of the route is used, so the tap lands on the drawn line.
        GeoPoint mid = route.getPoints().get(route.getPoints().size() / 2).getGeoPoint();
        map.getMap().setMapPosition(mid.getLatitude(), mid.getLongitude(), 1 << 15);
        Host.idle();
        org.oscim.core.Point p = new org.oscim.core.Point();
        // The point is turned into screen pixels and sent as a synthesised ACTION_UP, wrapped as a
        // TAP gesture.
        map.getMap().viewport().toScreenPoint(mid, false, p);
        android.view.MotionEvent e = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, (float) p.x, (float) p.y, 0);
        map.getMap().handleGesture(Gesture.TAP, new AndroidMotionEvent().wrap(e));
        Host.idle();
        View frame = map.findViewById(R.id.routeStepsFrame);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(route.getName(), ((TextView) frame.findViewById(R.id.txtName)).getText().toString());
        ListView steps = frame.findViewById(R.id.list);
        assertEquals(2, steps.getAdapter().getCount());

        frame.findViewById(R.id.btnNavigation).performClick();
        Host.idle();
        // Starting navigation keeps the screen on; after a fix on the route, the button turns into
        // stop.
        assertTrue(shadowOf(map.getWindow()).getFlag(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        fix(mid.getLatitude(), mid.getLongitude());
        assertEquals(app.getString(R.string.label_stop), ((TextView) frame.findViewById(R.id.btnNavigation)).getText().toString());

        frame.findViewById(R.id.btnEdit).performClick();
        Host.idle();
        // The edit dialog lives in the support fragment manager under "Route"; the planning
        // dialogs use the framework manager under "Routes".
        AlertDialog edit = (AlertDialog) ((androidx.fragment.app.DialogFragment) map.getSupportFragmentManager().findFragmentByTag("Route")).getDialog();
        ((EditText) edit.findViewById(R.id.txtName)).setText("To the refuge");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("To the refuge", Routes.load().get(0).getName());

        frame.findViewById(R.id.btnDelete).performClick();
        // Delete asks for confirmation first; the positive button removes the route.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(0, Routes.load().size());
        // The route's points go too, and the steps panel is hidden.
        assertEquals(0, count("select count(*) from routepoints"));
        assertEquals(View.GONE, frame.getVisibility());
    }

    // the route arrives at the POI list -> "download tiles?" yes -> AdventureTileDownloadService -> tiles in the cache
    @Test
    public void downloadTilesAlongRoute() throws Exception {
        // Only the saved route is needed, so the map is finished at once; tearDown still destroys
        // it.
        planRoute().finish();
        Route route = Routes.load().get(0);
        ActivityPois pois = Robolectric.buildActivity(ActivityPois.class, Shared.createPoisIntent(app)).setup().get();
        pois.onRouteArrived(route);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The question is shown with a newline before and after the message text.
        assertEquals("\n" + app.getString(R.string.msg_download_tiles_from_route) + "\n", shadowOf(ask).getMessage().toString());
        // Requests from here on are the service's tile fetches.
        int before = StubServer.requests().size();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Other services may have been started earlier; the queue is skipped until the tile
        // download service appears.
        Intent next = shadowOf(app).getNextStartedService();
        while (!next.getComponent().getClassName().equals(AdventureTileDownloadService.class.getName()))
            next = shadowOf(app).getNextStartedService();
        // The service is started by hand with the captured intent, since Robolectric does not run
        // started services on its own.
        Robolectric.buildService(AdventureTileDownloadService.class, next).create().startCommand(0, 1);
        assertTrue(AdventureTileDownloadService.isRunning());
        assertTrue(waitFor(() -> !AdventureTileDownloadService.isRunning()));
        // the tiles the service fetched are in the cache
        MapItem item = MapSource.instance().getMap(Preferences.getMapName());
        List<String> tiles = StubServer.requests().subList(before, StubServer.requests().size());
        assertFalse(tiles.isEmpty());
        // Takes z, x and y from the last tile URL: ".../14/9290/10022.png..." gives "14 9290
        // 10022".
        String[] zxy = tiles.get(tiles.size() - 1).replaceAll("^.*/(\\d+)/(\\d+)/(\\d+)\\.png.*$", "$1 $2 $3").split(" ");
        int z = Integer.parseInt(zxy[0]);  // the server's rows count from the south (TMS), the cache's from the north
        // For z = 14 the row flips to (1 << 14) - 1 - 10022 = 6361, the row the cache uses for the
        // same tile.
        assertNotNull(new TnMapStorage().readFileFromDisc(item, new Tile(Integer.parseInt(zxy[1]), (1 << z) - 1 - Integer.parseInt(zxy[2]), (byte) z)));
        // and the map shows the route
        assertEquals(route.getId(), shadowOf(pois).getNextStartedActivity().getLongExtra("ROUTE_COMMAND", 0));
    }

    // the quota: 100 OpenRouteService routes within 720 h refuse routing
    @Test
    public void quotaAndRefusedRoute() throws Exception {
        Signs signs = Signs.create();
        // Records OSMRoutesTable.MAX routes, so the quota is used up before the map opens.
        for (int i = 0; i < OSMRoutesTable.MAX; i++)
            signs.addOSMRoute(40, 22, 40.1, 22.1, Route.RouteType.Walking.getValue());
        ActivityMap map = open();
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_navigation));
        Host.idle();
        // With the quota used up, no planning dialog opens; a toast says no routes remain.
        assertNull(map.getFragmentManager().findFragmentByTag("Routes"));
        assertEquals(app.getString(R.string.no_remaining_routes), ShadowToast.getTextOfLatestToast());
    }

    // the routing server down when the chosen route is asked for: the dialog closes with "no routes" and nothing is saved
    @Test
    public void routingServerDown() throws Exception {
        // The https port is saved and written back to both properties in finally, so later tests
        // reach the servers again.
        String port = System.getProperty("https.proxyPort");
        try {
            planRoute("1");  // nothing listens there: the connection is refused
        } finally {
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyPort", port);
        }
        // A failed route request closes the dialog with the "no routes" toast and saves nothing.
        assertEquals(app.getString(R.string.msg_no_routes), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Routes.load().size());
    }

    private ActivityMap planRoute() throws Exception {
        return planRoute(null);
    }

    /** Plans a walking route from the GPS position; with downPort, the servers are unreachable once the list is shown. */
    private ActivityMap planRoute(String downPort) throws Exception {
        // Order matters: the map must be open, and a GPS fix set, before "from my position" can be
        // offered.
        ActivityMap map = open();
        fix(40.09, 22.42);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_navigation));
        Host.idle();
        DialogFragment startEnd = (DialogFragment) map.getFragmentManager().findFragmentByTag("Routes");
        ListView choices = startEnd.getDialog().findViewById(R.id.list);
        // "From my position" is the first choice in the start and end dialog.
        assertEquals(app.getString(R.string.route_from_position), choices.getAdapter().getItem(0));
        choices.performItemClick(null, 0, 0);
        Host.idle();
        // The same tag "Routes" now finds the route list dialog that has replaced the start and
        // end dialog.
        DialogFragment dialog = (DialogFragment) map.getFragmentManager().findFragmentByTag("Routes");
        ListView list = dialog.getDialog().findViewById(R.id.list);
        // Waits until the list is enabled and holds more than six candidates, so all stub answers
        // have arrived.
        assertTrue(waitFor(() -> list.isEnabled() && list.getAdapter().getCount() > 6));
        // The index of the last OpenRouteService walking route in the list wins; it stays -1 if
        // there is none.
        int walking = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Route r = (Route) list.getAdapter().getItem(i);
            if (r.getRouteType() == Route.RouteType.Walking && r.getRouteSource() == Route.RouteSource.OSMOpenRouteService)
                walking = i;
        }
        // The proxy is only pointed at downPort after the list has loaded, so only the chosen
        // route's request fails.
        if (downPort != null) {
            System.setProperty("http.proxyPort", downPort);
            System.setProperty("https.proxyPort", downPort);
        }
        list.performItemClick(null, walking, 0);
        // The dialog removes itself when the route is done, whether it succeeded or failed.
        assertTrue(waitFor(() -> !dialog.isAdded()));
        Host.idle();
        return map;
    }

    private ActivityMap open() {
        controller = Robolectric.buildActivity(ActivityMap.class, Shared.createMapIntent(app)).setup();
        Host.idle();
        // Forgets the activities started while the map was set up, so later checks see only new
        // ones.
        shadowOf(controller.get()).clearNextStartedActivities();
        return controller.get();
    }

    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        Host.idle();
    }

    /**
     * Reads the first column of the first row, as a count(*) query returns it.
     */
    private static int count(String sql) {
        SqlDatabase db = Database.openAdventuresReadable();
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }

    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 passes of idling plus a 20 ms sleep, about ten seconds plus the idling time.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Host.idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }
}
