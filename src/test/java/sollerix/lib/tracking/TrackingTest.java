/*
 * Drives the tracking features end to end under Robolectric. Most tests open the map or another
 * screen, feed simulated GNSS fixes and NMEA sentences through the shadow location manager, click
 * through the dialogs that follow, and then check the rows written to the adventures database or
 * the text the views show. The helpers share the application, the location shadow and a running
 * timestamp that fix and gsa advance, so every simulated message is later than the one before.
 * Saving, downloading and flushing finish after the click that starts them, so tests poll with
 * waitFor on database state or dialog presence rather than asserting straight away. setUp resets
 * the FileProvider roots, permissions and the two preferences before every test, so each test
 * starts from the same state.
 */
package sollerix.lib.tracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPopupMenu;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityGpsInfo;
import sollerix.lib.activities.ActivityLicense;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityShareLocation;
import sollerix.lib.activities.ActivityTripComputer;
import sollerix.lib.activities.ActivityUserStatictics;
import sollerix.lib.activities.ActivityWayPoint;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.download.BoundaryDownload;
import sollerix.lib.download.DownloadTask;
import sollerix.lib.download.Version;
import sollerix.lib.exchange.share.SendToType;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.data.adventures.ITrip;
import sollerix.lib.maps.layers.ITrackRenderer;
import sollerix.lib.settings.Preferences;
import sollerix.lib.store.LicensingService;
import sollerix.test.Host;
import sollerix.topoguide.greece.ActivityMain;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    // A device fires a spinner's selection listener after layout, not inside setSelection.
    static { System.setProperty("robolectric.useRealSpinnerSelection", "true"); }

    /**
     * The test application, fetched again for each test; it supplies strings, system services, the
     * content resolver and the shadow that records started activities and services.
     */
    private Application app;
    /**
     * Every simulated location, NMEA sentence and GNSS status goes through this shadow, which
     * hands them to the app's registered listeners.
     */
    private ShadowLocationManager slm;
    /**
     * fix adds 5000 ms and gsa adds 1000 ms before each use, so fixes are 5 s apart; the speed
     * checks rely on that (0.001° of latitude, about 111 m, in 5 s gives 22.2 m/s).
     */
    private long time = 1700000000000L;

    @Before
    public void setUp() throws Exception {
        // Host: FileProvider keeps the roots of the first test's data folder; each test has its own.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so it must be made accessible and is read with a null
        // receiver.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        // Without this grant the app's location listeners would have no permission;
        // refusedWithoutFixOrPoints still sees no fix because it simulates no location before its
        // first checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        slm = shadowOf(app.getSystemService(LocationManager.class));
        // Preferences is a shared instance, so these values are set again for each test.
        // homeScreenShortcuts shows that false sends a shortcut to the licence screen, so true
        // lets shortcuts open their screens directly.
        Preferences prefs = Preferences.instance();
        prefs.setShowLicenseAgreement(true);
        // With remembering off, each start of a recording asks the activity-type question that
        // startTracking answers.
        prefs.setActivityTypeRemember(false);
    }

    /**
     * Binds the services through Host before the map exists, builds the map through its full
     * lifecycle with setup(), then idles so work posted during start-up is done before the test
     * acts. resumeCrashedTrack calls it a second time to stand for a fresh start of the app.
     */
    private ActivityMap openMap() {
        Host.bindServices();
        ActivityMap map = Robolectric.buildActivity(ActivityMap.class).setup().get();
        Host.idle();
        return map;
    }

    /** A fix as the receiver gives it: the GSA sentence (PDOP 1.8) first, then the location. */
    private void fix(double lat, double lon, double alt) {
        // A null speed leaves the Location without a speed, so the app must derive one; gpsStatus
        // checks that derived value.
        fix(lat, lon, alt, null);
    }

    private void fix(double lat, double lon, double alt, Float speed) {
        // The GSA sentence and the location share this timestamp, 5 s after the previous fix.
        time += 5000;
        // The GSA sentence goes first so the accuracy state is up to date when the location
        // arrives; in poorPdopWarning, each fix therefore also brings one good PDOP reading.
        slm.simulateNmeaMessage("$GPGSA,A,3,04,05,09,12,24,,,,,,,,1.8,1.0,1.5*33", time);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setAccuracy(5);
        l.setTime(time);
        // Speed is set only when given, so hasSpeed() stays false otherwise.
        if (speed != null)
            l.setSpeed(speed);
        slm.simulateLocation(l);
        // Runs the callbacks that the shadow posted to the main looper, so the caller can assert
        // straight after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times, idling the main looper and then sleeping 20 ms, so the wait lasts
     * about 10 s plus the work done. The final assert fails the test if the condition never held.
     * The sleep gives background threads real time to finish their database writes and downloads.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Looks for the tag in both the framework and the support fragment managers, since the app
     * shows dialogs through both. The activity must be a FragmentActivity, or the cast inside the
     * poll throws. getDialog() stays null until the fragment has created its dialog, so polling
     * goes on until it is non-null.
     */
    private static Dialog dialog(Activity a, String tag) throws InterruptedException {
        // A one-element array, so the lambda can hand the dialog back.
        Dialog[] d = new Dialog[1];
        waitFor(() -> {
            android.app.Fragment f = a.getFragmentManager().findFragmentByTag(tag);
            if (f != null)
                d[0] = ((android.app.DialogFragment) f).getDialog();
            androidx.fragment.app.Fragment g = ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
            if (g != null)
                d[0] = ((androidx.fragment.app.DialogFragment) g).getDialog();
            return d[0] != null;
        });
        return d[0];
    }

    /** The shown alert that carries the given message. */
    private AlertDialog alert(int messageId) {
        // The message is matched with contains, so an alert whose text embeds the string also
        // qualifies. Only dialogs still showing are matched. The AssertionError thrown when none
        // is found is what refusedWithoutFixOrPoints catches while it polls.
        String msg = app.getString(messageId);
        for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage().toString().contains(msg))
                return (AlertDialog) d;
        throw new AssertionError("no alert: " + msg);
    }

    /** The text field with this id (list rows in the same window may reuse the id for labels). */
    private static EditText edit(View v, int id) {
        // Searches depth first and returns the first match in child order, or null when the tree
        // has no EditText with this id.
        if (v instanceof EditText && v.getId() == id)
            return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i), id);
            if (e != null)
                return e;
        }
        return null;
    }

    /**
     * Only for AlertDialogs, because of the cast. The idle lets the button's handler and whatever
     * it posts run before the caller goes on.
     */
    private static void click(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String[] row(String sql, Object... args) {
        // rawQuery binds text arguments, so each argument becomes a string; for example, a long id
        // 42 is bound as "42".
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++)
            a[i] = String.valueOf(args[i]);
        // Opens and closes its own readable handle on each call. It returns the first row's
        // columns as strings, or null when the query yields no row.
        SqlDatabase db = Database.openAdventuresReadable();
        Cursor c = db.rawQuery(sql, a);
        String[] r = null;
        if (c.moveToFirst()) {
            r = new String[c.getColumnCount()];
            for (int i = 0; i < r.length; i++)
                r[i] = c.getString(i);
        }
        c.close();
        db.close();
        return r;
    }

    /** Starts recording from the floating menu, answering the activity-type question with the given type. */
    private void startTracking(ActivityMap map, TrackingActivity.ActivityType type) throws InterruptedException {
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking_start));
        Dialog d = dialog(map, "ActivityType");
        d.findViewById(type.getValue()).performClick();
        click(d, AlertDialog.BUTTON_POSITIVE);
        Host.idle();
    }

    /** Stops recording and confirms the track dialog; returns the saved track's id. */
    private long stopAndSave(ActivityMap map, String name) throws InterruptedException {
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking_stop));
        Dialog d = dialog(map, "Track");
        edit(d.getWindow().getDecorView(), R.id.txtName).setText(name);
        d.findViewById(R.id.button_ok).performClick();
        // The save writes the track's row before its points and empties the temp points last.
        waitFor(() -> {
            String[] r = row("select max(_id) from tracks where name = ?", name);
            SqlDatabase temp = Database.openTempReadable();
            Cursor c = temp.rawQuery("select count(*) from trackpoints", null);
            boolean written = c.moveToFirst() && c.getLong(0) == 0;
            c.close();
            temp.close();
            // Both conditions must hold: a row only means the save has begun, while an empty temp
            // table means the points have been moved.
            return r != null && r[0] != null && written;
        });
        return Long.parseLong(row("select max(_id) from tracks where name = ?", name)[0]);
    }

    // start, pause, resume, stop and save a recording; only the fixes taken while
    // recording and not paused become the track's points.
    @Test
    public void recordTrack() throws Exception {
        ActivityMap map = openMap();
        // A fix before starting is needed, since recording refuses to start without one (see
        // refusedWithoutFixOrPoints); this point does not count as a track point.
        fix(37.9700, 23.7200, 100);
        startTracking(map, TrackingActivity.ActivityType.Bike);
        assertTrue(Tracker.tracking());
        fix(37.9705, 23.7200, 101);
        fix(37.9710, 23.7200, 102);
        // While paused, the two fixes at 37.98 and their climb to 150 m must not reach the track.
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking_pause));
        fix(37.9800, 23.7200, 150);
        fix(37.9805, 23.7200, 151);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking_resume));
        fix(37.9715, 23.7200, 103);
        fix(37.9720, 23.7200, 104);
        long id = stopAndSave(map, "Morning ride");
        assertFalse(Tracker.tracking());

        // The point count and max(lat) come from subqueries on trackpoints, so the single row
        // holds the track's own columns and its point summary together.
        String[] track = row("select act_type, (select count(*) from trackpoints where track_id = tracks._id), "
                + "(select max(lat) from trackpoints where track_id = tracks._id), alt_asc, alt_desc from tracks where _id = ?", id);
        assertEquals(String.valueOf(TrackingActivity.ActivityType.Bike.getValue()), track[0]);
        // Four points: 37.9705, 37.9710, 37.9715 and 37.9720. Neither the pre-start fix nor the
        // paused fixes are included, so the maximum latitude is 37.972.
        assertEquals("4", track[1]);
        assertEquals(37.972, Double.parseDouble(track[2]), 1e-9);
        // The climb from 101 to 104 m is ascent.
        assertEquals(3, Double.parseDouble(track[3]), 1e-9);
        // The recorded altitudes only rise (101, 102, 103, 104), so there is no descent.
        assertEquals(0, Double.parseDouble(track[4]), 1e-9);
    }

    // points the service wrote before the app died come back with "Resume"
    // and end up in the saved track together with the ones recorded after it.
    @Test
    public void resumeCrashedTrack() throws Exception {
        ActivityMap map = openMap();
        fix(38.0000, 23.7000, 300);
        startTracking(map, TrackingActivity.ActivityType.Walk);
        fix(38.0005, 23.7000, 301);
        fix(38.0010, 23.7000, 302);
        fix(38.0015, 23.7000, 303);
        // Forces the buffered points out to the temp database now, instead of waiting for the
        // service's own write, so the simulated crash below finds all three on disk.
        Tracker.getInstance().flushTrack();
        waitFor(() -> {
            SqlDatabase db = Database.openTempReadable();
            Cursor c = db.rawQuery("select count(*) from trackpoints", null);
            // Three rows: the fixes at 38.0005, 38.0010 and 38.0015. The fix taken before the
            // start is not stored.
            boolean done = c.moveToFirst() && c.getInt(0) == 3;
            c.close();
            db.close();
            return done;
        });

        // The process is gone; the next start finds the unsaved points and asks what to do.
        map = openMap();
        // The neutral button is the "Resume" choice; it must restart recording with the stored
        // points.
        click(alert(R.string.msg_resume_track), AlertDialog.BUTTON_NEUTRAL);
        Host.idle();
        assertTrue(Tracker.tracking());
        fix(38.0020, 23.7000, 304);
        fix(38.0025, 23.7000, 305);
        long id = stopAndSave(map, "Resumed walk");
        String[] track = row("select count(*), min(lat), max(lat) from trackpoints where track_id = ?", id);
        // Five points: three from before the restart and two after. min(lat) 38.0005 shows the
        // pre-start fix at 38.0000 was never included.
        assertEquals("5", track[0]);
        assertEquals(38.0005, Double.parseDouble(track[1]), 1e-9);
        assertEquals(38.0025, Double.parseDouble(track[2]), 1e-9);
    }

    // the three home-screen shortcuts open their screens only once the licence was
    // accepted; the waypoint shortcut saves a point at the first fix.
    @Test
    public void homeScreenShortcuts() throws Exception {
        // With the flag false, even a share shortcut ends on the licence screen instead of its
        // target.
        Preferences.instance().setShowLicenseAgreement(false);
        Activity main = Robolectric.buildActivity(ActivityMain.class, shortcut("SHARE_LOCATION")).setup().get();
        Host.idle();
        assertEquals(ActivityLicense.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Preferences.instance().setShowLicenseAgreement(true);
        String[][] cases = {{"SHARE_LOCATION", ActivityShareLocation.class.getName()},
                {"USER_STATICTIS", ActivityUserStatictics.class.getName()}, {"CREATE_WAYPOINT", ActivityWayPoint.class.getName()}};
        for (String[] c : cases) {
            // Each shortcut starts its screen and finishes the main activity, so it does not stay
            // behind it.
            main = Robolectric.buildActivity(ActivityMain.class, shortcut(c[0])).setup().get();
            assertEquals(c[1], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertTrue(main.isFinishing());
        }

        // The waypoint screen needs the location services bound before it is built, just as
        // openMap does for the map.
        Host.bindServices();
        Activity point = Robolectric.buildActivity(ActivityWayPoint.class).setup().get();
        // The point dialog is only looked for after this fix, matching a shortcut that saves at
        // the first fix.
        fix(39.1000, 21.5000, 640);
        Dialog d = dialog(point, "Point");
        edit(d.getWindow().getDecorView(), R.id.txtName).setText("Shortcut point");
        d.findViewById(R.id.button_ok).performClick();
        Host.idle();
        String[] wp = row("select lat, lon, alt from wpoints where name = ?", "Shortcut point");
        assertEquals(39.1, Double.parseDouble(wp[0]), 1e-9);
        assertEquals(21.5, Double.parseDouble(wp[1]), 1e-9);
        // The altitude 640.0 is stored as the integer text "640".
        assertEquals("640", wp[2]);
        assertTrue(point.isFinishing());

        Activity stats = Robolectric.buildActivity(ActivityUserStatictics.class).setup().get();
        // Compares the statistics screen with a fresh count, so the check holds however many
        // points earlier steps left behind.
        assertEquals(row("select count(*) from wpoints")[0], value(stats, R.string.label_stats_waypoints));

        Activity share = Robolectric.buildActivity(ActivityShareLocation.class).setup().get();
        fix(39.1010, 21.5010, 650);
        // With a fix present, confirming the share options starts an activity that wraps the send
        // intent in EXTRA_INTENT.
        click(dialog(share, "ShareOptions"), AlertDialog.BUTTON_POSITIVE);
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The coordinates are printed with six decimals: 39.101 becomes "39.101000".
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("loc:@39.101000,21.501000"));
        assertTrue(share.isFinishing());
    }

    private Intent shortcut(String action) {
        // The "action" extra chooses the target screen; the intent's action marks the start as
        // coming from a shortcut.
        return new Intent("SHORTCUT_COMMAND").setClass(app, ActivityMain.class).putExtra("action", action);
    }

    // a new waypoint from the map at the GPS position, with its icon, notes, a new
    // folder and a camera photo.
    @Test
    public void addWayPoint() throws Exception {
        ActivityMap map = openMap();
        fix(39.2000, 21.6000, 812);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_point));
        Dialog d = dialog(map, "Point");
        // A new point starts at the map's cross; the user takes the GPS position instead.
        ((Spinner) d.findViewById(R.id.spinLocationType)).setSelection(0);
        // Idling lets the spinner's listener run after layout, as the static property in this
        // class requires.
        Host.idle();

        d.findViewById(R.id.btnIcon).performClick();
        ExpandableListView icons = dialog(map, "SelectPointType").findViewById(R.id.list);
        // The group must be expanded before child (0, 2) has a position in the flat list.
        // getFlatListPosition turns the packed position into the index that performItemClick
        // expects.
        icons.expandGroup(0);
        long packed = ExpandableListView.getPackedPositionForChild(0, 2);
        WayPointIcon icon = (WayPointIcon) icons.getExpandableListAdapter().getChild(0, 2);
        icons.performItemClick(null, icons.getFlatListPosition(packed), 0);
        Host.idle();
        // Choosing an icon fills the name field with the icon's text, which the later query uses
        // to find the row.
        assertEquals(icon.getText(), edit(d.getWindow().getDecorView(), R.id.txtName).getText().toString());

        edit(d.getWindow().getDecorView(), R.id.txtComment).setText("Water all year");
        d.findViewById(R.id.imgFolder).performClick();
        Dialog folders = dialog(map, "SelectFolder");
        // The new folder is created through the name dialog first; the folder list is confirmed
        // afterwards, so "Springs" is chosen for the point.
        folders.findViewById(R.id.imgNew).performClick();
        Dialog name = dialog(map, "SelectName");
        edit(name.getWindow().getDecorView(), R.id.txtName).setText("Springs");
        click(name, AlertDialog.BUTTON_POSITIVE);
        click(folders, AlertDialog.BUTTON_POSITIVE);

        d.findViewById(R.id.imgCamera).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the take-picture item, which is what a tap
        // on that menu entry would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_take_picture));
        Intent camera = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Returns an 8×8 bitmap in the "data" extra, as a camera does for a thumbnail result.
        shadowOf(map).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        d.findViewById(R.id.button_ok).performClick();
        Host.idle();

        // The folder comparison gives 1 when the point's folder is the new "Springs" folder, so a
        // single row holds that check with the other columns.
        String[] wp = row("select symbol, comment, image, lat, lon, alt, folder = (select _id from folders where name = 'Springs') "
                + "from wpoints where name = ?", icon.getText());
        assertEquals(String.valueOf(icon.getId()), wp[0]);
        assertEquals("Water all year", wp[1]);
        // The photo is stored in the app's files and referred to by a content URI ending in
        // photopoint.png.
        assertTrue(wp[2], wp[2].startsWith("content://") && wp[2].endsWith("photopoint.png"));
        assertEquals(39.2, Double.parseDouble(wp[3]), 1e-9);
        assertEquals(21.6, Double.parseDouble(wp[4]), 1e-9);
        assertEquals("812", wp[5]);
        assertEquals("1", wp[6]);
    }

    // a new waypoint with an empty latitude gets the alert, stays open and is not saved.
    @Test
    public void wayPointWithoutLatitudeNotSaved() throws Exception {
        // No fix is simulated here, so only the empty latitude field stops the save.
        ActivityMap map = openMap();
        String[] before = row("select count(*) from wpoints");
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_point));
        Dialog d = dialog(map, "Point");
        edit(d.getWindow().getDecorView(), R.id.txtY).setText("");
        d.findViewById(R.id.button_ok).performClick();
        Host.idle();
        // Fails the test if the latitude alert is not showing.
        alert(R.string.alert_latitude);
        assertTrue(d.isShowing());
        // The count is compared as a whole row, so any added waypoint makes it differ.
        assertArrayEquals(before, row("select count(*) from wpoints"));
    }

    // share my position while recording: SMS or share, then the chooser gets the
    // text with the map link and a KML with the point and the track so far.
    @Test
    public void shareMyPosition() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The map opens with phone-state permission granted and a SIM serial present on the
        // telephony shadow.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimSerialNumber("8930100000");
        ActivityMap map = openMap();
        fix(39.3000, 21.7000, 500);
        startTracking(map, TrackingActivity.ActivityType.Walk);
        fix(39.3005, 21.7000, 505);
        fix(39.3010, 21.7000, 510);
        fix(39.3015, 21.7000, 515);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_location));
        AlertDialog sendTo = (AlertDialog) dialog(map, "SendTo");
        // The list position is taken from the enum's ordinal, so the list order must follow
        // SendToType's order.
        sendTo.getListView().performItemClick(null, SendToType.Share.ordinal(), 0);
        Dialog what = dialog(map, "ShareOptions");
        ((CheckBox) what.findViewById(R.id.chkMap)).setChecked(false);
        click(what, AlertDialog.BUTTON_POSITIVE);

        Intent chooser = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The link uses the last fix, 39.3015, 21.7, printed with six decimals.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://maps.google.com/maps?q=loc:@39.301500,21.700000"));
        Uri kmlUri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Read as the receiving app would (not closed: closing a descriptor needs a JDK module the host does not open).
        String kml = new String(app.getContentResolver().openInputStream(kmlUri).readAllBytes());
        // KML coordinates come as lon,lat,alt; the point is the last fix, with its altitude of 515
        // m.
        assertTrue(kml, kml.contains("<coordinates>21.700000,39.301500,515.0</coordinates>"));
        // The line starts at 39.3005, the first point recorded after the start; the pre-start fix
        // at 39.3000 is left out.
        assertTrue(kml, kml.contains("<LineString>\n          <coordinates>21.700000,39.300500,505.0"));
    }

    // the GPS status screen shows the fix, the DOPs and the satellites in use.
    @Test
    public void gpsStatus() throws Exception {
        ActivityMap map = openMap();
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_gps_info));
        // Host.follow gives the activity that the map has just started.
        Activity info = Host.follow(map);
        assertTrue(info instanceof ActivityGpsInfo);
        GnssStatus.Builder sats = new GnssStatus.Builder();
        for (int i = 1; i <= 5; i++)
            sats.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 40, 30, 60 * i, true, true, i <= 4, false, 0, false, 0);
        slm.simulateGnssStatus(sats.build());
        fix(39.4000, 21.8000, 1020, 1.5f);
        // With the default speed setting, 1.5 m/s × 3.6 = 5.4.
        assertEquals("5.4", text(info, R.id.txtSpeed));
        assertEquals("4/5", text(info, R.id.txtSatellites));
        // The GSA mode field of 3 shows as "3D"; the DOP line below is the sentence's PDOP, HDOP
        // and VDOP.
        assertEquals("3D", text(info, R.id.txtFixType));
        assertEquals("1.8/1.0/1.5", text(info, R.id.txtDop));
        assertTrue(text(info, R.id.txtLatitude), text(info, R.id.txtLatitude).contains("39"));
        // Either form is accepted, since grouping depends on the default locale.
        assertTrue(text(info, R.id.txtAltitude), text(info, R.id.txtAltitude).startsWith("1,020") || text(info, R.id.txtAltitude).startsWith("1020"));

        // The m/s setting, as the GPS settings screen applies it.
        Preferences.instance().setSpeedSystem(1);
        TrackingData.settingsChanged();
        fix(39.4001, 21.8000, 1020, 1.5f);
        assertEquals("1.5", text(info, R.id.txtSpeed));
        // A fix without speed gets it from the last one: 111 m in 5 s.
        fix(39.4011, 21.8000, 1020);
        // The fix 0.001° north, about 111 m, comes 5 s after the last one: 111 / 5 ≈ 22.2 m/s.
        assertEquals("22.2", text(info, R.id.txtSpeed));
        // Sets the speed system back to 0 before the test ends, so later checks see the default
        // units.
        Preferences.instance().setSpeedSystem(0);
        TrackingData.settingsChanged();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The value shown beside a label on the trip computer. */
    private static String value(Activity a, int labelId) {
        // Searches the whole window, not just the content view, for the label's row.
        return value(a.getWindow().getDecorView(), a.getString(labelId));
    }

    private static String value(View v, String label) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // A label row is a group with exactly two children, the first being a TextView with
            // the label text; the value is the second child. The search is depth first, and null
            // means no such row.
            if (g.getChildCount() == 2 && g.getChildAt(0) instanceof TextView && label.equals(((TextView) g.getChildAt(0)).getText().toString()))
                return ((TextView) g.getChildAt(1)).getText().toString();
            for (int i = 0; i < g.getChildCount(); i++) {
                String r = value(g.getChildAt(i), label);
                if (r != null)
                    return r;
            }
        }
        return null;
    }

    // the trip computer shows the recording's trip; the trip service records its
    // own trip, and "stop" in its notification saves it and opens the trip computer.
    @Test
    public void tripComputerAndService() throws Exception {
        ActivityMap map = openMap();
        fix(39.5000, 21.9000, 700);
        startTracking(map, TrackingActivity.ActivityType.Walk);
        for (int i = 1; i <= 4; i++)
            fix(39.5000 + i * 0.001, 21.9000, 700 + 10 * i);
        Preferences.instance().setSpeedSystem(1);  // m/s
        TrackingData.settingsChanged();
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_trip_computer));
        Activity computer = Host.follow(map);
        ITrip trip = Tracker.getInstance().getTrackingData().getTripData();
        assertEquals("22.2 m/s", value(computer, R.string.label_trip_speed));  // the last leg: 111 m in 5 s
        Preferences.instance().setSpeedSystem(0);
        TrackingData.settingsChanged();
        // Four legs of about 111.2 m each, counting the one from the pre-start fix at 39.5 to
        // 39.501.
        assertEquals(4 * 111.2, trip.getDistance2D(), 1);  // every leg, the first one too
        assertEquals(TrackingData.getDistanceStringK(trip.getDistance2D(), false), value(computer, R.string.label_trip_distance));
        assertEquals(TrackingData.getAltitudeString(740), value(computer, R.string.label_trip_altitude_max));

        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_trip_service));
        // Earlier services started by the map are taken off the queue until TripService is next in
        // line.
        while (!shadowOf(app).peekNextStartedService().getComponent().getClassName().equals(TripService.class.getName()))
            shadowOf(app).getNextStartedService();  // services the map started before
        TripService service = (TripService) Host.runStartedService();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(x -> x.getSmallIcon().getResId() == R.drawable.ic_notify_tripping).findFirst().get();
        // Inflating the RemoteViews into a real view lets the test click its reset and stop
        // buttons.
        View bar = n.contentView.apply(app, new FrameLayout(app));
        fix(39.5500, 21.9000, 800);
        // Two fixes 0.001° apart make one leg of about 111.2 m; the reset saves this trip, which
        // ends up second newest.
        fix(39.5510, 21.9000, 800);
        bar.findViewById(R.id.imgReset).performClick();  // saves this trip and starts a new one
        Host.idle();
        for (int i = 1; i <= 4; i++)
            fix(39.6000 + i * 0.001, 21.9000, 900);
        bar.findViewById(R.id.imgStop).performClick();
        Host.idle();
        String[] saved = row("select dist_2d, alt_max from trips order by _id desc limit 1");
        assertEquals(3 * 111.2, Double.parseDouble(saved[0]), 1);
        assertEquals(900, Double.parseDouble(saved[1]), 0);
        assertEquals(111.2, Double.parseDouble(row("select dist_2d from trips order by _id desc limit 1 offset 1")[0]), 1);
        // Stop saves the trip, opens the trip computer and stops the service, which the lines
        // below check.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityTripComputer.class.getName(), open.getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    // a profile's track colour is edited and stored; the next recording with that
    // activity type uses it.
    @Test
    public void activityProfiles() throws Exception {
        ActivityMap map = openMap();
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_profile));
        Activity screen = Host.follow(map);
        // The profile list is the only direct child of the content view.
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        int bike = 0;
        // Walks the adapter until the Bike profile's row, so the test does not depend on row
        // order.
        while (((ActivityProfile) list.getAdapter().getItem(bike)).getActivityType() != TrackingActivity.ActivityType.Bike)
            bike++;
        shadowOf(list).performItemClick(bike);
        Dialog d = dialog(screen, "Profile");
        d.findViewById(R.id.rangeColors).performClick();
        Dialog colors = dialog(screen, "ColorChange");
        ((SeekBar) colors.findViewById(R.id.seekBarBrightness)).setProgress(40);
        // The colour is read from the preview after the brightness change; that is the value the
        // dialog confirms.
        int colour = ((ColorDrawable) colors.findViewById(R.id.imgColorCurrent).getBackground()).getColor();
        click(colors, AlertDialog.BUTTON_POSITIVE);
        // Confirms the colour dialog first and then the profile dialog, which writes the profile
        // row.
        click(d, AlertDialog.BUTTON_POSITIVE);

        assertEquals(String.valueOf(colour), row("select color from profiles where profile_id = ?", TrackingActivity.ActivityType.Bike.getValue())[0]);
        // The edited colour must differ from the type's default, or the checks below could not
        // tell the stored colour from the default.
        assertNotEquals(TrackingActivity.ActivityType.Bike.getTrackColor(), colour);
        fix(39.7000, 22.0000, 100);
        startTracking(map, TrackingActivity.ActivityType.Bike);
        assertEquals(colour, Tracker.getInstance().getProfile().getTrackColor());
        fix(39.7005, 22.0000, 100);
        fix(39.7010, 22.0000, 100);
        long id = stopAndSave(map, "Bike ride");
        assertEquals(String.valueOf(colour), row("select color from tracks where _id = ?", id)[0]);
    }

    // a track coloured by slope, as the map draws it: the climb (10 %) takes the top band, the flat stretch the second,
    // the descent (-5 %) the first
    @Test
    public void slopeColouredTrack() throws Exception {
        Track track = new Track();
        TrackPoints points = new TrackPoints();
        points.add(new TrackPoint(40.0000, 22.0000, 0));
        points.add(new TrackPoint(40.0090, 22.0000, 100));
        points.add(new TrackPoint(40.0090, 22.0117, 100));
        // 0.009° of latitude is about 1000 m, so +100 m is a 10 % climb. At 40° latitude, 0.0117°
        // of longitude is about 1000 m with no change in height. The last 0.009° north with −50 m
        // is about −5 %.
        points.add(new TrackPoint(40.0180, 22.0117, 50));
        track.setPoints(points);
        track.setColorStyle(Shared.TrackColor.Slope);
        // The renderer is loaded by name and its static create is called with a null receiver.
        // setAccessible lets the call through even if the class is not visible from this package.
        Method create = Class.forName("sollerix.lib.maps.layers.TrackRenderer").getMethod("create", Track.class);
        create.setAccessible(true);
        LineDrawable[] lines = ((ITrackRenderer) create.invoke(null, track)).getDrawables();
        // One drawable per segment between the four points, in point order.
        assertEquals(3, lines.length);
        assertEquals(0xFFDA251D, lines[0].getStyle().strokeColor);
        assertEquals(0xFF00923F, lines[1].getStyle().strokeColor);
        assertEquals(0xFF84C225, lines[2].getStyle().strokeColor);
    }

    /** The region's trails and POIs, fetched from the trails server as the map's download does. */
    private void loadTrails() throws Exception {
        // Starting the licensing service fetches the regions catalogue; the wait below lasts until
        // the region tag shows up in it.
        Robolectric.buildService(LicensingService.class).create().startCommand(0, 1);  // the regions catalogue
        waitFor(() -> AppBase.instance().getAppImplementation().getTags(app, true).get("olympus") != null);
        // The tag must be selected, and the version's tag and id set, before DownloadTask asks the
        // trails server for the region.
        Shared.getConfig().selectedTags().add("olympus");
        assertEquals("olympus", Shared.getConfig().applicationTag());
        Version.setApplicationTag("olympus");
        Version.setApplicationId(Shared.getConfig().selectedTags().applicationId("olympus"));
        Preferences.instance().setAdventuresVisible(true);
        String[] file = new String[1];
        // The listener keeps the downloaded file's name for the wait below, and any reported error
        // fails the test at once.
        new DownloadTask(new DownloadTask.DownloadEventsListener() {
            public void informDownload(String fileName) { file[0] = fileName; }
            public void showError(String error) { fail(error); }
            public void changeProgressBar(int value) { }
        }).execute("olympus");
        waitFor(() -> file[0] != null);
        // Imports the downloaded file into the adventures tables; a null result would mean nothing
        // was imported.
        assertNotNull(BoundaryDownload.downloadAdventures(new java.io.File(file[0])));
        for (Adventure a : new Adventures(false))
            a.loadInfo(true);  // the trail details, as the adventures service fetches them
    }

    // follow a nearby trail picked from the list; leaving it raises the off-route
    // message with its vibration.
    @Test
    public void followTrailOffRoute() throws Exception {
        loadTrails();
        ActivityMap map = openMap();
        fix(40.0790, 22.4279, 1100);  // start of "Prionia - Refuge A"
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking_start_adventure));
        Dialog pick = dialog(map, "SelectAdventure");
        ListView list = find(pick.getWindow().getDecorView(), ListView.class);
        int i = 0;
        // Walks the list to the trail with id 1001, so the test does not depend on the list's
        // sorting.
        while (((Adventure) list.getAdapter().getItem(i)).getId() != 1001)
            i++;
        shadowOf(list).performItemClick(i);
        Dialog type = dialog(map, "ActivityType");
        // The activity type is confirmed with its preset choice.
        click(type, AlertDialog.BUTTON_POSITIVE);
        Host.idle();
        assertEquals(1001, Tracker.getInstance().getAdventure().getId());

        fix(40.0786, 22.4250, 1160);
        fix(40.0781, 22.4221, 1230);
        fix(40.0792, 22.4200, 1310);
        // Three fixes near the path must not raise the message.
        assertNotEquals(View.VISIBLE, map.findViewById(R.id.messageControl).getVisibility());
        fix(40.0830, 22.4200, 1310);  // 400 m north of the path
        fix(40.0840, 22.4200, 1310);
        View message = map.findViewById(R.id.messageControl);
        // The message is checked only after the second off-path fix.
        assertEquals(View.VISIBLE, message.getVisibility());
        assertNotNull(find(message, TextView.class, app.getString(R.string.msg_out_of_route)));
        // The vibrator shadow records a non-zero duration once the off-route alert vibrates.
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds() > 0);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Finds the first view of this type with no text filter.
        return find(v, type, null);
    }

    /** The first view of this type (showing this text, when given) in the tree. */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        // When text is given, the view is cast to TextView, so a text filter only works with
        // TextView types.
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T r = find(((ViewGroup) v).getChildAt(i), type, text);
            if (r != null)
                return r;
        }
        return null;
    }

    // passing within 20 m of a POI while recording raises the arrival event once and
    // tells the user the POI's name. The check runs at most every 30 s of real time, so fixes keep
    // coming until it runs.
    @Test
    public void alertNearPoi() throws Exception {
        loadTrails();
        String[] spring = row("select _id, lat, lon from pois where name_en = ?", "Prionia spring");
        ActivityMap map = openMap();
        // Slots hold the POI id, the reported distance and the number of calls; the distance
        // starts at −1, so a missing call stays visible.
        long[] arrived = {0, -1, 0};
        TrackingEvents.TrackingEventsListener events = new TrackingEvents.TrackingEventsListener() {
            public void onStartTracking(long id) { }
            public void onStopTracking(long id, long distance) { }
            public void onFinishAdventure(long id) { }
            public void onPoiArrived(long id, int distance) { arrived[0] = id; arrived[1] = distance; arrived[2]++; }
        };
        TrackingEvents.addTrackingListener(events);
        try {
            fix(40.0800, 22.4300, 1000);
            startTracking(map, TrackingActivity.ActivityType.Walk);
            // 0.0001° north of the spring is about 11 m, inside the 20 m radius.
            double lat = Double.parseDouble(spring[1]) + 0.0001, lon = Double.parseDouble(spring[2]);
            // At most 400 rounds of 100 ms, at least 40 s of real time, which covers the 30 s
            // check interval; the loop ends at the first arrival.
            for (int i = 0; i < 400 && arrived[0] == 0; i++) {
                // The offset switches between 0 and 0.00001°, about 1 m, which is why the reported
                // distance may be 11 or 12.
                fix(lat + (i % 2) * 0.00001, lon, 1100);  // a repeated identical fix is dropped
                Thread.sleep(100);
            }
        } finally {
            // Removing the listener in finally keeps it from hearing events in later tests, even
            // when the loop throws.
            TrackingEvents.removeTrackingListener(events);
        }
        assertEquals(Long.parseLong(spring[0]), arrived[0]);
        assertTrue(arrived[1] == 11 || arrived[1] == 12);
        // Exactly one call, even though fixes kept arriving near the POI after the first event.
        assertEquals(1, arrived[2]);
        assertEquals("Prionia spring", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    // without a GPS fix neither recording nor sharing starts, and a recording
    // stopped with fewer than two points is dropped with a message instead of being saved.
    @Test
    public void refusedWithoutFixOrPoints() throws Exception {
        ActivityMap map = openMap();
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking_start));
        // No location has been simulated yet, so the start is refused with this alert.
        alert(R.string.msg_wait_for_gps_fix);
        assertFalse(Tracker.tracking());
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_location));
        alert(R.string.msg_wait_for_gps_fix_share);

        String[] before = row("select count(*) from tracks");
        fix(39.8000, 22.1000, 400);
        startTracking(map, TrackingActivity.ActivityType.Walk);
        // Only this fix is recorded after the start, so the track has fewer than two points.
        fix(39.8005, 22.1000, 400);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking_stop));
        // alert throws when no alert matches, so the AssertionError is turned into false and
        // polling goes on.
        waitFor(() -> {
            try {
                return alert(R.string.alert_no_track_points) != null;
            } catch (AssertionError e) {
                return false;
            }
        });
        assertFalse(Tracker.tracking());
        // Nothing was written to tracks, so the count row stays the same.
        assertArrayEquals(before, row("select count(*) from tracks"));
    }

    /** A GSA sentence with this PDOP, as the receiver sends it once a second. */
    private void gsa(String pdop) {
        // Each reading is 1 s after the last; HDOP and VDOP stay fixed, and only the PDOP field
        // changes.
        slm.simulateNmeaMessage("$GPGSA,A,3,04,05,09,12,,,,,,,,," + pdop + ",2.0,2.5*00", time += 1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // while recording, six PDOP readings in a row above the limit mark the GPS
    // as inaccurate (warning shown, fixes left out of the statistics); six good ones clear it.
    @Test
    public void poorPdopWarning() throws Exception {
        ActivityMap map = openMap();
        fix(39.9000, 22.2000, 500);
        startTracking(map, TrackingActivity.ActivityType.Walk);
        fix(39.9005, 22.2000, 500);
        fix(39.9010, 22.2000, 500);
        // Five readings over the limit are not enough to show the warning.
        for (int i = 0; i < 5; i++)
            gsa("25.0");
        assertNull(map.getFragmentManager().findFragmentByTag("Pdop"));
        // The sixth reading in a row brings up the warning dialog.
        gsa("25.0");
        assertTrue(dialog(map, "Pdop").isShowing());

        TrackPoint last = Tracker.getInstance().getTrackingData().getLastPoint();
        fix(39.9015, 22.2000, 500);  // its own good GSA is only the first of six
        // The same TrackPoint object remains last, so the fix taken while inaccurate was not
        // added.
        assertSame(last, Tracker.getInstance().getTrackingData().getLastPoint());
        // These five plus the good GSA of the fix above make six good readings in a row.
        for (int i = 0; i < 5; i++)
            gsa("1.8");
        assertNull(map.getFragmentManager().findFragmentByTag("Pdop"));
        fix(39.9020, 22.2000, 500);
        // Once the warning is cleared, the next fix is accepted again and becomes the last point.
        assertEquals(39.902, Tracker.getInstance().getTrackingData().getLastPoint().getLatitude(), 1e-9);
    }
}
