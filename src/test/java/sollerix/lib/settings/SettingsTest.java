/*
 * Tests that drive the map, saved-data and settings screens through their widgets as a user would,
 * then check the outcome in the adventures database and on the map. Shared helpers do several
 * jobs: set up the app, feed GPS fixes through the shadow location manager, poll the main looper
 * until a condition holds, and read or clear the database with fresh connections. Every click
 * helper idles the main looper afterwards, so posted work such as dialogs, fragment transactions
 * and background results has landed before the next assertion. Tests that need a map call openMap
 * first, and the settings helpers expect the headers list to be on screen.
 */
package sollerix.lib.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.layers.Layer;
import org.oscim.scalebar.MapScaleBarLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityData;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.storage.Storage;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPoints;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.WayPoint;
import sollerix.test.Host;

/**
 * Each test runs in a simulated Android environment. The static block below sets its property when
 * the class loads, before any test builds a spinner.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    // A device fires a spinner's selection listener after layout, not inside setSelection.
    static {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * Kept so that savedData can hand the map's own intent back to the same activity instance
     * through newIntent.
     */
    private ActivityController<ActivityMap> mapController;

    /**
     * A shared clock for simulated fixes. Each fix adds 5000 ms, so successive fixes are 5 s apart
     * and their times always increase.
     */
    private static long time = 1700000000000L;

    /** A GPS fix as the receiver gives it: the GSA sentence (PDOP 1.8), then the location. */
    static void fix(double lat, double lon) {
        // The location manager is looked up anew on each call, so the fix goes to whatever
        // listeners the app has registered by then.
        ShadowLocationManager slm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        time += 5000;
        // The sentence and the location that follows carry the same timestamp.
        slm.simulateNmeaMessage("$GPGSA,A,3,04,05,09,12,24,,,,,,,,1.8,1.0,1.5*33", time);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(time);
        slm.simulateLocation(l);
        // Idling runs the listener callbacks queued on the main looper, so the app has taken the
        // fix by the time this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Binds services and grants the location and notification permissions before the activity is
     * set up, so the map starts with them in place.
     */
    private ActivityMap openMap() {
        Host.bindServices();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // Preferences.init must run before Preferences.instance() is used, here and in every test
        // that reads or changes a setting.
        Preferences.init(RuntimeEnvironment.getApplication());
        Preferences.instance().setShowLicenseAgreement(true);
        // setup() drives the activity through create, start, resume and becoming visible. The
        // controller is kept for later intents.
        mapController = Robolectric.buildActivity(ActivityMap.class).setup();
        Host.idle();
        return mapController.get();
    }

    /**
     * Polls up to 500 times with a 20 ms sleep, about 10 s in all, and idles the main looper on
     * each pass so that results posted from background work can arrive. If the condition already
     * holds, the method returns without idling. If it never holds, the final assertTrue fails the
     * test.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the first column of the first row, or -1 when the query yields no rows. Callers also
     * use it for a single value, such as a track's visible flag, not only for counts.
     */
    private static int count(String sql) {
        SqlDatabase db = Database.openAdventuresReadable();
        Cursor c = db.rawQuery(sql, null);
        // The cursor and the connection are both closed on every call, so each query sees what the
        // app has committed so far.
        int n = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        db.close();
        return n;
    }

    /**
     * Empties the waypoint, track-point and track tables so that the group and row counts begin
     * from a known state.
     */
    private static void clearData() {
        SqlDatabase db = Database.openAdventuresWriteble();
        db.execSQL("delete from wpoints");
        db.execSQL("delete from trackpoints");
        db.execSQL("delete from tracks");
        db.close();
    }

    /** A track going north-east in a straight line; n points, 100 m apart. */
    private static Track saveTrack(String name, int n) {
        TrackPoints points = new TrackPoints();
        for (int i = 0; i < n; i++)
            points.add(new TrackPoint(38.0 + i * 0.0009, 23.7 + i * 0.0001 * (i % 2), 100 + i));
        // The colour is ARGB: opaque red.
        Track track = new Track(points, 0xFFFF0000);
        track.setName(name);
        track.save(true);
        return track;
    }

    /**
     * Saves one waypoint at the fixed position 38.2, 23.9 on its own writable connection and
     * returns the id from save.
     */
    private static long savePoint(String name) {
        WayPoint wp = new WayPoint(38.2, 23.9);
        wp.setName(name);
        SqlDatabase db = Database.openAdventuresWriteble();
        long id = wp.save(db);
        db.close();
        return id;
    }

    /** The settings screen from the map's drawer, its page of the given title opened. */
    private static PreferenceFragment page(PreferenceActivity prefs, int title) {
        ListView headers = prefs.findViewById(android.R.id.list);
        for (int i = 0; i < headers.getAdapter().getCount(); i++) {
            PreferenceActivity.Header header = (PreferenceActivity.Header) headers.getAdapter().getItem(i);
            if (header.titleRes == title) {
                headers.performItemClick(null, i, headers.getAdapter().getItemId(i));
                Host.idle();
                return (PreferenceFragment) prefs.getFragmentManager().getFragments().get(0);
            }
        }
        throw new AssertionError("no settings page " + title);
    }

    /** Clicks a setting's row as the user does. */
    static void click(PreferenceFragment page, String key) {
        ListView list = page.getView().findViewById(android.R.id.list);
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            Object item = list.getAdapter().getItem(p);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, p, list.getAdapter().getItemId(p));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no setting " + key);
    }

    /**
     * The one-element array carries the dialog out of the lambda, whose captured locals must be
     * effectively final. Polling ends only when the tagged fragment exists and its dialog is
     * showing.
     */
    private static Dialog dialog(PreferenceActivity a, String tag) throws InterruptedException {
        Dialog[] d = new Dialog[1];
        until(() -> {
            android.app.DialogFragment f = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
            d[0] = f == null ? null : f.getDialog();
            return d[0] != null && d[0].isShowing();
        });
        return d[0];
    }

    /**
     * Idling after the click lets the work the button's listener posts run before the caller
     * checks the result.
     */
    private static void button(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a setting and returns the message of the one dialog that the click showed. */
    private static String clickForMessage(PreferenceFragment page, String key) {
        int shown = ShadowDialog.getShownDialogs().size();
        click(page, key);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).trim();
    }

    // the drawer opens the saved data; hide and select all, focus a track on the map, delete.
    @Test
    public void savedData() throws Exception {
        ActivityMap map = openMap();
        clearData();
        Track track = saveTrack("Samaria", 5);
        savePoint("Spring");
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_data));
        ActivityData data = (ActivityData) Host.follow(map);
        ExpandableListView list = data.findViewById(R.id.list);
        until(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        // One track and one waypoint were saved, so the list has two groups.
        assertEquals(2, rows.getGroupCount());

        shadowOf(data).clickMenuItem(R.id.action_show_none);
        // "Show none" clears the visible flag in both tables, so the two counts sum to 0.
        assertEquals(0, count("select count(*) from tracks where visible = 1") + count("select count(*) from wpoints where visible = 1"));
        shadowOf(data).clickMenuItem(R.id.action_select_all);
        // "Select all" sets the checked flag on the one track and the one point: 1 + 1 = 2.
        assertEquals(2, count("select count(*) from tracks where checked = 1") + count("select count(*) from wpoints where checked = 1"));

        // the track's row shows its length in metres; its info button focuses it on the map, which moves to it
        View row = rows.getGroupView(0, false, null, list);
        assertEquals("407 m", ((TextView) row.findViewById(R.id.txtLength)).getText().toString());
        row.findViewById(R.id.imgInfo).performClick();
        Intent back = shadowOf(data).getNextStartedActivity();
        assertEquals(ActivityMap.class.getName(), back.getComponent().getClassName());
        assertEquals(track.getId(), back.getLongExtra("TRACK_FOCUS", 0));
        // Here count returns the track's visible column. The info button has set it back to 1
        // after "show none" cleared it.
        assertEquals(1, count("select visible from tracks where _id = " + track.getId()));
        // The map's animator holds the move target as a delta from the current position, so the
        // end point is the current position plus that delta.
        mapController.newIntent(back);
        MapPosition from = map.getMap().getMapPosition();
        MapPosition delta = map.getMap().animator().getEndPosition();
        // 38.0018 is halfway between the first point's latitude, 38.0, and the last one's,
        // 38.0036. The longitude lies within the 0.001 tolerance of the zigzag's 23.7 to 23.7001.
        assertEquals(38.0018, MercatorProjection.toLatitude(from.y + delta.y), 0.001);
        assertEquals(23.7002, MercatorProjection.toLongitude(from.x + delta.x), 0.001);

        shadowOf(data).clickMenuItem(R.id.action_delete_data);
        // The positive button confirms deleting the checked items.
        button(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The deletion finishes asynchronously, so the test polls for the empty track table before
        // checking the other two tables.
        until(() -> count("select count(*) from tracks") == 0);
        assertEquals(0, count("select count(*) from wpoints") + count("select count(*) from trackpoints"));
    }

    // the map's track editor simplifies a track; the simplified track is saved.
    // (DialogTrack keeps its generalize button hidden, so the test calls the map's handler that the
    // button's GeneralizeClickListener would call.)
    @Test
    public void generalizeTrack() throws Exception {
        ActivityMap map = openMap();
        clearData();
        Track track = saveTrack("Zigzag", 40);
        // The handler gets a Track loaded from the database by id rather than the object built in
        // memory.
        map.onTrackGeneralize(new Track(track.getId()));
        Host.idle();
        View control = map.findViewById(R.id.editControl);
        assertEquals(View.VISIBLE, control.getVisibility());
        Spinner level = control.findViewById(R.id.spinnerType);
        level.setSelection(3); // the heaviest simplification
        Host.idle();
        control.findViewById(R.id.btnSave).performClick();
        Host.idle();
        int left = count("select count(*) from trackpoints where track_id = " + track.getId());
        // After simplification, more than one point must remain and fewer than the 40 that were
        // saved.
        assertTrue("points left " + left, left > 1 && left < 40);
        // Saving hides the edit control again.
        assertEquals(View.INVISIBLE, control.getVisibility());
    }

    // every settings page opens from the drawer; a changed map setting takes effect on the map.
    @Test
    public void settingsPages() throws Exception {
        ActivityMap map = openMap();
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        PreferenceActivity prefs = (PreferenceActivity) Host.follow(map);
        ListView headers = prefs.findViewById(android.R.id.list);
        List<String> pages = new ArrayList<>();
        // Each header is opened in turn. The back press at the end of the loop returns to the
        // headers list, so the next header can be clicked.
        for (int i = 0; i < headers.getAdapter().getCount(); i++) {
            headers.performItemClick(null, i, headers.getAdapter().getItemId(i));
            Host.idle();
            PreferenceFragment page = (PreferenceFragment) prefs.getFragmentManager().getFragments().get(0);
            // Every page must hold at least one preference.
            assertNotNull(page.getPreferenceScreen().getPreference(0));
            pages.add(page.getClass().getSimpleName());
            if (page instanceof PreferenceGps) {
                // the second speed setting (m/s) applies at once and is named for what it shows
                click(page, "speedSystem");
                // Picks the second option in the speed dialog, index 1.
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals("Speed (m/s)", page.findPreference("speedSystem").getSummary().toString());
                assertEquals(" m/s", TrackingData.getSpeedString());
                // Resets the speed setting to the first option so that the pages checked later
                // start from it.
                Preferences.instance().setSpeedSystem(0);
            }
            if (page instanceof PreferenceMap) {
                // The scale bar starts enabled, and one click on its setting turns off both the
                // stored preference and the map layer.
                assertTrue(scaleBar(map).isEnabled());
                click(page, "displayMapScale");
                assertFalse(Preferences.instance().getDisplayMapScale());
                assertFalse(scaleBar(map).isEnabled());
            }
            prefs.onBackPressed();
            Host.idle();
        }
        // The pages must appear in exactly this order.
        assertEquals(List.of("PreferenceGps", "PreferenceMap", "PreferenceNavigation", "PreferenceTracking",
                "PreferenceDatabase"), pages);
    }

    /**
     * Returns the first scale-bar layer among the map's layers, or fails if the map has none.
     */
    private static Layer scaleBar(ActivityMap map) {
        for (Layer layer : map.getMap().layers())
            if (layer instanceof MapScaleBarLayer)
                return layer;
        throw new AssertionError("no scale bar");
    }

    // back up to a named archive, lose data, restore it; compact the database.
    // Its own sandbox (distinct instrumentedPackages): the databases are opened once per process, and
    // the restore unpacks into this run's data folder, so this run must be the one that opened them.
    @Test
    @Config(instrumentedPackages = "sollerix.lib.settings.backup")
    public void backupRestoreCompact() throws Exception {
        // No map activity is opened here, so Preferences and AppBase are initialised directly
        // before any data is saved.
        Preferences.init(RuntimeEnvironment.getApplication());
        AppBase.instance().init();
        long spring = savePoint("Spring");
        saveTrack("Long walk", 20);
        // The settings activity is built on its own, without going through the map's drawer.
        PreferenceActivity prefs = Robolectric.buildActivity(ActivityPreference.class).setup().get();
        PreferenceFragment page = page(prefs, R.string.prefs_header_database);

        click(page, "pref_database_archive");
        Dialog name = dialog(prefs, "BackupName");
        ((EditText) name.findViewById(R.id.txtName)).setText("before.cleanup");
        button((AlertDialog) name, AlertDialog.BUTTON_POSITIVE);
        File archive = new File(Storage.getBackupPath(), "before.zip");
        // The backup is finished when the archive exists, its progress fragment has gone and the
        // restore row has become enabled.
        until(() -> archive.exists() && prefs.getFragmentManager().findFragmentByTag("Backup") == null
                && page.findPreference("pref_database_restore").isEnabled());
        try (ZipFile zip = new ZipFile(archive)) {
            assertNotNull(zip.getEntry("adventures.db"));
        }

        // Deletes the waypoint through the model so that the restore has something to bring back.
        new WayPoint(Database.openAdventuresReadable(), spring).delete();
        assertEquals(0, count("select count(*) from wpoints"));
        click(page, "pref_database_restore");
        button(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE); // no new backup first
        ListView archives = dialog(prefs, "Restore").findViewById(R.id.list);
        // The archive made above is the only one, so row 0 is the one to restore.
        archives.performItemClick(null, 0, 0);
        // The restore is asynchronous, so the test polls until the deleted point is back.
        until(() -> count("select count(*) from wpoints where name = 'Spring'") == 1);

        // compacting: a wait dialog runs VACUUM on the databases and closes itself; the data stay
        click(page, "db_optimize");
        button(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertEquals(prefs.getString(R.string.prefs_database_optimize), ((android.widget.TextView) wait.findViewById(R.id.alertTitle)).getText().toString());
        // The wait dialog closes itself when compacting ends. Afterwards both the track and the
        // point must still be there.
        until(() -> !wait.isShowing());
        assertEquals(1, count("select count(*) from tracks where name = 'Long walk'"));
        assertEquals(1, count("select count(*) from wpoints"));
    }

    // while recording, backup, restore and compacting are refused with a message.
    @Test
    public void databaseRefusedWhileTracking() throws Exception {
        ActivityMap map = openMap();
        Preferences.instance().setActivityTypeRemember(true);
        fix(38.0, 23.7);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking_start));
        Host.idle();
        // Recording must be running before the settings open, because the refusals depend on it.
        assertTrue(Tracker.tracking());
        assertTrue(new File(Storage.getBackupPath(), "earlier.zip").createNewFile()); // an archive to restore
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        PreferenceActivity prefs = (PreferenceActivity) Host.follow(map);
        PreferenceFragment page = page(prefs, R.string.prefs_header_database);
        // Waits until the restore row is enabled by the archive created above, so that clicking it
        // leads to the refusal message.
        until(() -> page.findPreference("pref_database_restore").isEnabled());
        // Backup and restore share one refusal message, and compacting has its own.
        assertEquals(prefs.getString(R.string.msg_wait_db_tracking_restore), clickForMessage(page, "pref_database_archive"));
        assertEquals(prefs.getString(R.string.msg_wait_db_tracking_restore), clickForMessage(page, "pref_database_restore"));
        assertEquals(prefs.getString(R.string.msg_wait_db_tracking), clickForMessage(page, "db_optimize"));
        // No backup-name or compacting dialog fragment was opened.
        assertNull(prefs.getFragmentManager().findFragmentByTag("BackupName"));
        assertNull(prefs.getFragmentManager().findFragmentByTag("OptimizeDb"));
    }
}
