package sollerix.lib.tracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPopupMenu;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityLicense;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityShareLocation;
import sollerix.lib.activities.ActivityUserStatictics;
import sollerix.lib.activities.ActivityWayPoint;
import sollerix.lib.exchange.share.SendToType;
import sollerix.lib.storage.Storage;
import sollerix.topoguide.greece.ActivityMain;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.settings.Preferences;
import sollerix.test.Host;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    // A device fires a spinner's selection listener after layout, not inside setSelection.
    static { System.setProperty("robolectric.useRealSpinnerSelection", "true"); }

    private Application app;
    private ShadowLocationManager slm;
    private long time = 1700000000000L;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        slm = shadowOf(app.getSystemService(LocationManager.class));
        Preferences prefs = Preferences.instance();
        prefs.setShowLicenseAgreement(true);
        prefs.setActivityTypeRemember(false);
    }

    private ActivityMap openMap() {
        Host.bindServices();
        ActivityMap map = Robolectric.buildActivity(ActivityMap.class).setup().get();
        Host.idle();
        return map;
    }

    /** A fix as the receiver gives it: the GSA sentence (PDOP 1.8) first, then the location. */
    private void fix(double lat, double lon, double alt) {
        time += 5000;
        slm.simulateNmeaMessage("$GPGSA,A,3,04,05,09,12,24,,,,,,,,1.8,1.0,1.5*33", time);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setAccuracy(5);
        l.setTime(time);
        slm.simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Dialog dialog(Activity a, String tag) throws InterruptedException {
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
        String msg = app.getString(messageId);
        for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage().toString().contains(msg))
                return (AlertDialog) d;
        throw new AssertionError("no alert: " + msg);
    }

    private static void click(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String[] row(String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++)
            a[i] = String.valueOf(args[i]);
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
        String[] before = row("select max(_id) from tracks");
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking_stop));
        Dialog d = dialog(map, "Track");
        ((TextView) d.findViewById(R.id.txtName)).setText(name);
        d.findViewById(R.id.button_ok).performClick();
        waitFor(() -> {
            String[] r = row("select max(_id) from tracks where name = ?", name);
            return r != null && r[0] != null;
        });
        return Long.parseLong(row("select max(_id) from tracks where name = ?", name)[0]);
    }

    // JOBS.md #36: start, pause, resume, stop and save a recording; only the fixes taken while
    // recording and not paused become the track's points.
    @Test
    public void recordTrack() throws Exception {
        ActivityMap map = openMap();
        fix(37.9700, 23.7200, 100);
        startTracking(map, TrackingActivity.ActivityType.Bike);
        assertTrue(Tracker.tracking());
        fix(37.9705, 23.7200, 101);
        fix(37.9710, 23.7200, 102);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking_pause));
        fix(37.9800, 23.7200, 150);
        fix(37.9805, 23.7200, 151);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking_resume));
        fix(37.9715, 23.7200, 103);
        fix(37.9720, 23.7200, 104);
        long id = stopAndSave(map, "Morning ride");
        assertFalse(Tracker.tracking());

        String[] track = row("select act_type, (select count(*) from trackpoints where track_id = tracks._id), "
                + "(select max(lat) from trackpoints where track_id = tracks._id) from tracks where _id = ?", id);
        assertEquals(String.valueOf(TrackingActivity.ActivityType.Bike.getValue()), track[0]);
        assertEquals("4", track[1]);
        assertEquals(37.972, Double.parseDouble(track[2]), 1e-9);
    }

    // JOBS.md #36, step 5: points the service wrote before the app died come back with "Resume"
    // and end up in the saved track together with the ones recorded after it.
    @Test
    public void resumeCrashedTrack() throws Exception {
        ActivityMap map = openMap();
        fix(38.0000, 23.7000, 300);
        startTracking(map, TrackingActivity.ActivityType.Walk);
        fix(38.0005, 23.7000, 301);
        fix(38.0010, 23.7000, 302);
        fix(38.0015, 23.7000, 303);
        Tracker.getInstance().flushTrack();
        waitFor(() -> {
            SqlDatabase db = Database.openTempReadable();
            Cursor c = db.rawQuery("select count(*) from trackpoints", null);
            boolean done = c.moveToFirst() && c.getInt(0) == 3;
            c.close();
            db.close();
            return done;
        });

        // The process is gone; the next start finds the unsaved points and asks what to do.
        map = openMap();
        click(alert(R.string.msg_resume_track), AlertDialog.BUTTON_NEUTRAL);
        Host.idle();
        assertTrue(Tracker.tracking());
        fix(38.0020, 23.7000, 304);
        fix(38.0025, 23.7000, 305);
        long id = stopAndSave(map, "Resumed walk");
        String[] track = row("select count(*), min(lat), max(lat) from trackpoints where track_id = ?", id);
        assertEquals("5", track[0]);
        assertEquals(38.0005, Double.parseDouble(track[1]), 1e-9);
        assertEquals(38.0025, Double.parseDouble(track[2]), 1e-9);
    }

    // JOBS.md #5: the three home-screen shortcuts open their screens only once the licence was
    // accepted; the waypoint shortcut saves a point at the first fix.
    @Test
    public void homeScreenShortcuts() throws Exception {
        Preferences.instance().setShowLicenseAgreement(false);
        Activity main = Robolectric.buildActivity(ActivityMain.class, shortcut("SHARE_LOCATION")).setup().get();
        Host.idle();
        assertEquals(ActivityLicense.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Preferences.instance().setShowLicenseAgreement(true);
        String[][] cases = {{"SHARE_LOCATION", ActivityShareLocation.class.getName()},
                {"USER_STATICTIS", ActivityUserStatictics.class.getName()}, {"CREATE_WAYPOINT", ActivityWayPoint.class.getName()}};
        for (String[] c : cases) {
            main = Robolectric.buildActivity(ActivityMain.class, shortcut(c[0])).setup().get();
            assertEquals(c[1], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertTrue(main.isFinishing());
        }

        Host.bindServices();
        Activity point = Robolectric.buildActivity(ActivityWayPoint.class).setup().get();
        fix(39.1000, 21.5000, 640);
        Dialog d = dialog(point, "Point");
        ((TextView) d.findViewById(R.id.txtName)).setText("Shortcut point");
        d.findViewById(R.id.button_ok).performClick();
        Host.idle();
        String[] wp = row("select lat, lon, alt from wpoints where name = ?", "Shortcut point");
        assertEquals(39.1, Double.parseDouble(wp[0]), 1e-9);
        assertEquals(21.5, Double.parseDouble(wp[1]), 1e-9);
        assertEquals("640", wp[2]);
        assertTrue(point.isFinishing());
    }

    private Intent shortcut(String action) {
        return new Intent("SHORTCUT_COMMAND").setClass(app, ActivityMain.class).putExtra("action", action);
    }

    // JOBS.md #44: a new waypoint from the map with its icon, notes and a camera photo.
    @Test
    public void addWayPoint() throws Exception {
        ActivityMap map = openMap();
        fix(39.2000, 21.6000, 812);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_point));
        Dialog d = dialog(map, "Point");

        d.findViewById(R.id.btnIcon).performClick();
        ExpandableListView icons = dialog(map, "SelectPointType").findViewById(R.id.list);
        icons.expandGroup(0);
        long packed = ExpandableListView.getPackedPositionForChild(0, 2);
        WayPointIcon icon = (WayPointIcon) icons.getExpandableListAdapter().getChild(0, 2);
        icons.performItemClick(null, icons.getFlatListPosition(packed), 0);
        Host.idle();
        assertEquals(icon.getText(), ((TextView) d.findViewById(R.id.txtName)).getText().toString());

        ((TextView) d.findViewById(R.id.txtComment)).setText("Water all year");
        d.findViewById(R.id.imgCamera).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_take_picture));
        Intent camera = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(map).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        d.findViewById(R.id.button_ok).performClick();
        Host.idle();

        String[] wp = row("select symbol, comment, image, lat, lon, alt from wpoints where name = ?", icon.getText());
        assertEquals(String.valueOf(icon.getId()), wp[0]);
        assertEquals("Water all year", wp[1]);
        assertTrue(wp[2], wp[2].startsWith("content://") && wp[2].endsWith("photopoint.png"));
        assertEquals(39.2, Double.parseDouble(wp[3]), 1e-9);
        assertEquals(21.6, Double.parseDouble(wp[4]), 1e-9);
        assertEquals("812", wp[5]);
    }

    // JOBS.md #49: share my position while recording: SMS or share, then the chooser gets the
    // text with the map link and a KML with the point and the track so far.
    @Test
    public void shareMyPosition() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimSerialNumber("8930100000");
        ActivityMap map = openMap();
        fix(39.3000, 21.7000, 500);
        startTracking(map, TrackingActivity.ActivityType.Walk);
        fix(39.3005, 21.7000, 505);
        fix(39.3010, 21.7000, 510);
        fix(39.3015, 21.7000, 515);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_location));
        AlertDialog sendTo = (AlertDialog) dialog(map, "SendTo");
        sendTo.getListView().performItemClick(null, SendToType.Share.ordinal(), 0);
        Dialog what = dialog(map, "ShareOptions");
        ((CheckBox) what.findViewById(R.id.chkMap)).setChecked(false);
        click(what, AlertDialog.BUTTON_POSITIVE);

        Intent chooser = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://maps.google.com/maps?q=loc:@39.301500,21.700000"));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        String kml = new String(java.nio.file.Files.readAllBytes(new File(Storage.getExportPath(), "my_position.kml").toPath()));
        assertTrue(kml, kml.contains("21.7,39.3015") && kml.contains("21.7,39.3005"));
    }
}
