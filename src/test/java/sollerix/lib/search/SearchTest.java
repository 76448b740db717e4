/*
 * Robolectric tests of the map's search. Waypoints and tracks are written straight into the
 * database, then searched by name, either around the map centre or around a GPS fix, within a
 * chosen radius. Each test opens a fresh map with openMap and adds data with point or Track.save.
 * search() fills and submits the search dialog, show() picks a result type on the results sheet,
 * and target() reads where the map is moving to. The own-data tables are emptied before each test.
 */
package sollerix.lib.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.DialogSearchData;
import sollerix.lib.controls.SearchBottomDialog;
import sollerix.lib.controls.SearchLocationPoints;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.WayPoint;
import sollerix.test.Host;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private ActivityMap map;

    /** The database helper is a static that outlives a test: start from empty own data. */
    @Before
    public void clean() {
        // Database.init runs first, so the delete below goes to the current test's database.
        Database.init();
        SqlDatabase db = Database.openAdventuresWriteble();
        for (String table : new String[]{"wpoints", "tracks", "trackpoints"}) {
            db.execSQL("delete from " + table);
        }
        db.close();
    }

    /** search button → name → my waypoints by name; tapping a result moves the map to it. */
    @Test
    public void searchByName() throws Exception {
        GeoPoint c = openMap();
        // 0.01 degrees of latitude is about 1.1 km, well inside the 10 km circle; only the name
        // decides which point is found.
        point("Old Spring", c.getLatitude() + 0.01, c.getLongitude());
        point("Chapel", c.getLatitude() - 0.01, c.getLongitude());
        // search() takes the text, whether to use GPS, and the radius in km.
        SearchBottomDialog sheet = search("spring", false, 10);
        ListView list = show(sheet, SearchResults.SearchTypeEnum.WayPoints);
        assertEquals("[Old Spring]", names(list).toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.idle();
        GeoPoint at = target();
        assertEquals(c.getLatitude() + 0.01, at.getLatitude(), 1e-4);
        assertEquals(c.getLongitude(), at.getLongitude(), 1e-4);
    }

    /** "use GPS" searches the circle around my position with the chosen radius, not around the map centre. */
    @Test
    public void searchNearMyPosition() throws Exception {
        GeoPoint c = openMap();
        // The fix is 0.5 degrees, about 55 km, north of the map centre, so the point at the centre
        // falls outside a 5 km circle around the fix.
        double lat = c.getLatitude() + 0.5;
        point("Spring at centre", c.getLatitude(), c.getLongitude());
        // 0.018 degrees is about 2 km and 0.072 degrees about 8 km north of the fix.
        point("Spring 2 km", lat + 0.018, c.getLongitude());
        point("Spring 8 km", lat + 0.072, c.getLongitude());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(c.getLongitude());
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(map.getSystemService(LocationManager.class)).simulateLocation(fix);
        Host.idle();
        // Only the 2 km point is inside 5 km of the fix; searching around the map centre would
        // have found the one at the centre instead.
        SearchBottomDialog sheet = search("spring", true, 5);
        assertEquals("[Spring 2 km]", names(show(sheet, SearchResults.SearchTypeEnum.WayPoints)).toString());
    }

    /** an empty text finds everything in the circle: points and tracks of any name, none outside. */
    @Test
    public void searchEmptyText() throws Exception {
        GeoPoint c = openMap();
        point("Chapel", c.getLatitude() + 0.01, c.getLongitude());
        point("Peak", c.getLatitude(), c.getLongitude() + 0.01);
        // 0.2 degrees is about 22 km, outside the 10 km circle.
        point("Far away", c.getLatitude() + 0.2, c.getLongitude());
        Track track = new Track();
        track.setName("Ridge walk");
        track.getPoints().add(new TrackPoint(c.getLatitude() + 0.02, c.getLongitude()));
        track.getPoints().add(new TrackPoint(c.getLatitude() + 0.03, c.getLongitude()));
        SqlDatabase db = Database.openAdventuresWriteble();
        track.save(db, true, null);
        db.close();
        SearchBottomDialog sheet = search("", false, 10);
        // Sorted, so the check does not depend on the order of the results.
        assertEquals("[Chapel, Peak]", sorted(names(show(sheet, SearchResults.SearchTypeEnum.WayPoints))));
        ListView tracks = show(sheet, SearchResults.SearchTypeEnum.Tracks);
        assertEquals("[Ridge walk]", names(tracks).toString());
        // a tapped track is shown whole: the map moves to its middle
        tracks.getChildAt(0).performClick();
        Host.idle();
        // The track's points lie at +0.02 and +0.03, so its middle is at +0.025.
        assertEquals(c.getLatitude() + 0.025, target().getLatitude(), 1e-3);
    }

    private GeoPoint openMap() {
        SearchLocationPoints.instance().setLocation(null); // a singleton: no fix from an earlier test
        Host.bindServices();
        map = Robolectric.buildActivity(ActivityMap.class, Shared.createMapIntent(RuntimeEnvironment.getApplication())).setup().get();
        Host.idle();
        // The map centre, which the tests place their points around.
        return map.mapView().map().getMapPosition().getGeoPoint();
    }

    /** Where the map is moving to: no frame is drawn here, so the position stays at the start and the animator holds the step. */
    private GeoPoint target() {
        MapPosition start = map.mapView().map().getMapPosition();
        MapPosition delta = map.mapView().map().animator().getEndPosition();
        // The end position is a step in Mercator x and y that is added to the start, then turned
        // back into latitude and longitude.
        return new GeoPoint(MercatorProjection.toLatitude(start.y + delta.y), MercatorProjection.toLongitude(start.x + delta.x));
    }

    private static void point(String name, double lat, double lon) {
        WayPoint point = new WayPoint(lat, lon);
        point.setName(name);
        point.setVisible(true);
        SqlDatabase db = Database.openAdventuresWriteble();
        point.save(db);
        db.close();
    }

    /** Clicks the map's search button, fills the search dialog and waits for the results sheet. */
    private SearchBottomDialog search(String text, boolean gps, int km) throws Exception {
        map.findViewById(R.id.btnSearch).performClick();
        Host.idle();
        DialogSearchData fragment = (DialogSearchData) map.getSupportFragmentManager().findFragmentByTag("SearchAllData");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.txtName)).setText(text);
        CheckBox chk = dialog.findViewById(R.id.chk);
        // The GPS box is enabled only when a fix exists, so asking for GPS without a fix fails
        // this assert.
        assertEquals(gps, chk.isEnabled());
        chk.setChecked(gps);
        ((SeekBar) dialog.findViewById(R.id.seek)).setProgress(km - 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The results sheet is found by a depth-first walk of the map's view tree.
        SearchBottomDialog sheet = find(map.getWindow().getDecorView());
        assertNotNull(sheet);
        View list = sheet.findViewById(R.id.listFrame);
        // Waits up to 1500 passes of about 20 ms each for the result list to show; it returns even
        // if the list never appears.
        for (int i = 0; i < 1500 && list.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return sheet;
    }

    private static ListView show(SearchBottomDialog sheet, SearchResults.SearchTypeEnum type) {
        Spinner spinner = sheet.findViewById(R.id.spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Selects the spinner entry whose item is this enum value.
            if (spinner.getItemAtPosition(i) == type) {
                spinner.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = sheet.findViewById(R.id.list);
        // Measures and lays out the list at 1000 px wide and up to 2000 px high, so it creates the
        // child views the tests click with getChildAt(0).
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static String sorted(List<String> list) {
        Collections.sort(list);
        return list.toString();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Names come from the adapter's items, not from the views, so rows that were never
            // laid out still count.
            names.add(SearchBaseAdapter.name(list.getAdapter().getItem(i)));
        }
        return names;
    }

    /**
     * Depth first; the first SearchBottomDialog found wins, and null means none.
     */
    private static SearchBottomDialog find(View view) {
        if (view instanceof SearchBottomDialog) {
            return (SearchBottomDialog) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchBottomDialog found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
