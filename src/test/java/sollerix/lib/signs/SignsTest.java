/*
 * Surveying-job tests run under a custom Application subclass: SimpleSigns by default and
 * ComplexSigns for signPost. That subclass supplies a config class with signs turned on and an
 * implementation that creates the second database and names the projects screen. The tests create
 * projects through the map's project dialog, add work items, LQT points and sign posts at
 * simulated GPS fixes, and record a track with path works, then check the rows written to the
 * second database. The helpers mirror those of SettingsTest, but dialogs here live in androidx
 * fragment managers, and value() reads one string from the second database with bound arguments. A
 * small content provider serves cached pictures as documents, so a picked photo can be opened.
 */
package sollerix.lib.signs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPopupMenu;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityData;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.db.lib.SQLiteHelper;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.work.ActivityLqtPoint;
import sollerix.lib.signs.work.ActivityWorkItem;
import sollerix.lib.storage.Storage;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.test.Host;

/**
 * The surveying jobs run in a variant that supports signs: the variant's App names its BuildConfig
 * (SupportsSigns, SignType) and its implementation opens the second database and the projects screen,
 * as AppBase and AppImplementation let a variant do. A variant is its own app, so it runs in its own
 * sandbox (a separate class loader, hence the distinct instrumentedPackages): the configuration that
 * Shared reads once stays the variant's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignsTest.SimpleSigns.class, instrumentedPackages = "sollerix.lib.signs.simple")
public class SignsTest {
    // A device fires a spinner's selection listener after layout, not inside setSelection.
    static {
        // This must be in place before any spinner is built, hence the static initializer.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /** The Greece variant's build fields, with signs. */
    public static class ComplexConfig {
        /**
         * These fields are what getConfigClass hands to the variant in place of a generated build
         * class.
         */
        public static final String APPLICATION_ID = "sollerix.topoguide.greece";
        public static final String VERSION_NAME = "1.0.25";
        public static final int VERSION_CODE = 25;
        public static final String ApplicationType = "toponavigator";
        public static final String ApplicationTag = "greece";
        public static final String ApplicationProvider = "sollerix";
        public static final int ApplicationUniqueId = 1;
        public static final String RegionsSource = "topoguide_greece_apps.xml";
        public static final boolean ProductMaps = true;
        public static final boolean HasRegions = true;
        public static final boolean ProductSupportsStore = true;
        public static final boolean SupportsRegion = true;
        public static final boolean MapRegionDownload = true;
        public static final String MapFormat = "ziptiles";
        public static final boolean SupportsSigns = true;
        /**
         * ComplexSigns uses this config with SignType "complex", which signPost relies on.
         */
        public static final String SignType = "complex";
    }

    /**
     * Static fields are hidden, not overridden: a lookup of SignType on SimpleConfig finds
     * "simple", and every other field resolves to ComplexConfig.
     */
    public static class SimpleConfig extends ComplexConfig {
        public static final String SignType = "simple";
    }

    /**
     * Overrides the two hooks a variant needs for signs and keeps everything else from the parent
     * implementation.
     */
    public static class Implementation extends sollerix.topoguide.greece.AppImplementation {
        @Override
        public SQLiteHelper createDatabase() {
            // The helper returned here opens the second database, which value() and the project
            // tables read.
            return sollerix.lib.db.Signs.create();
        }

        @Override
        public Intent getProjectsActivity() {
            // The map's projects action starts this intent, which is why Host.follow in projects()
            // lands on ActivityProjects.
            return new Intent(AppBase.context(), ActivityProjects.class);
        }
    }

    public static class ComplexSigns extends sollerix.topoguide.greece.App {
        @Override
        public Class<?> getConfigClass() {
            return ComplexConfig.class;
        }

        @Override
        protected sollerix.lib.appvariant.AppImplementation createAppImplementation() {
            return new Implementation();
        }
    }

    /**
     * Differs from ComplexSigns only in the config class, so the two variants share the same
     * implementation.
     */
    public static class SimpleSigns extends ComplexSigns {
        @Override
        public Class<?> getConfigClass() {
            return SimpleConfig.class;
        }
    }

    /**
     * Each fix adds 5000 ms to this clock, so fix times always increase within the class.
     */
    private static long time = 1700000000000L;

    /** The device's document picker: serves the pictures of the cache folder as documents. */
    public static class Pictures extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Builds one row matching the requested columns: the MIME-type column gets
            // "image/png", the flags column gets 0L, and every other column gets the URI's last
            // segment, such as "pole.png".
            MatrixCursor cursor = new MatrixCursor(projection);
            // The caller must pass a projection, since its length sizes the row.
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++)
                row[i] = projection[i].equals(DocumentsContract.Document.COLUMN_MIME_TYPE) ? "image/png"
                        : projection[i].equals(DocumentsContract.Document.COLUMN_FLAGS) ? (Object) 0L : uri.getLastPathSegment();
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the cached file named by the URI's last segment, always read-only whatever
            // mode is asked for. A missing file raises FileNotFoundException.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Unlike SettingsTest's version, this also sets the activity-type-remember preference and does
     * not keep the activity controller.
     */
    private ActivityMap openMap() {
        Host.bindServices();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Preferences.init(RuntimeEnvironment.getApplication());
        Preferences.instance().setShowLicenseAgreement(true);
        Preferences.instance().setActivityTypeRemember(true);
        ActivityMap map = Robolectric.buildActivity(ActivityMap.class).setup().get();
        Host.idle();
        // Consuming that intent here means a later getNextStartedActivity returns the activity the
        // test itself started.
        shadowOf(map).getNextStartedActivity(); // the battery-optimisation request of the start
        return map;
    }

    /** A GPS fix as the receiver gives it: the GSA sentence (PDOP 1.8), then the location. */
    private static void fix(double lat, double lon) {
        ShadowLocationManager slm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        time += 5000;
        slm.simulateNmeaMessage("$GPGSA,A,3,04,05,09,12,24,,,,,,,,1.8,1.0,1.5*33", time);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Every fix in these tests has this altitude.
        l.setAltitude(500);
        l.setAccuracy(5);
        l.setTime(time);
        slm.simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times, 20 ms apart, idling the main looper each pass. If the condition never
     * holds, the final assertTrue fails the test.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Looks the tag up in an androidx fragment manager, which may be an activity's or a fragment's
     * child manager. The dialog is cast to AlertDialog, so another dialog type throws.
     */
    private static AlertDialog dialog(androidx.fragment.app.FragmentManager fm, String tag) throws InterruptedException {
        Dialog[] d = new Dialog[1];
        until(() -> {
            androidx.fragment.app.Fragment f = fm.findFragmentByTag(tag);
            d[0] = f == null ? null : ((androidx.fragment.app.DialogFragment) f).getDialog();
            return d[0] != null && d[0].isShowing();
        });
        return (AlertDialog) d[0];
    }

    /**
     * Host.idle after the click lets the button's listener finish its work before the caller goes
     * on.
     */
    private static void button(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Host.idle();
    }

    /**
     * Clicks the row at the given position of the dialog's list, passing that row's own item id.
     */
    private static void pick(AlertDialog dialog, int position) {
        ListView list = dialog.findViewById(R.id.list);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        Host.idle();
    }

    /**
     * Turns the arguments into strings for the query's bound parameters. The method returns the
     * first column of the first row, or null when no row matches: projects() relies on that null
     * after deleting.
     */
    private static String value(String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++)
            a[i] = String.valueOf(args[i]);
        SqlDatabase db = Database.openSecondReadable();
        Cursor c = db.rawQuery(sql, a);
        String r = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return r;
    }

    /** The drawer's project selection: "Add" (straight away when there is none yet), a name, OK. */
    private static Project newProject(ActivityMap map, String name) throws InterruptedException {
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_project));
        AlertDialog d = dialog(map.getSupportFragmentManager(), "SelectProject");
        if (map.getSupportFragmentManager().findFragmentByTag("SelectProject") instanceof DialogProjects) {
            until(() -> d.findViewById(R.id.list).getVisibility() == View.VISIBLE);
            button(d, AlertDialog.BUTTON_POSITIVE);
        }
        AlertDialog add = dialog(map.getSupportFragmentManager(), "SelectProject");
        ((EditText) add.findViewById(R.id.txtName)).setText(name);
        ((EditText) add.findViewById(R.id.txtComments)).setText("survey");
        button(add, AlertDialog.BUTTON_POSITIVE);
        // Saving the form also selects the new project, which the later work, tracking and export
        // steps need.
        assertEquals(name, Project.getSelectedProject().getName());
        return Project.getSelectedProject();
    }

    private static String lastMessage() {
        // The latest alert's message, trimmed. String.valueOf makes a missing message "null".
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).trim();
    }

    // a project is created and selected from the map; the projects screen exports the
    // selected one, offers it by e-mail and deletes it.
    @Test
    public void projects() throws Exception {
        ActivityMap map = openMap();
        Project project = newProject(map, "Samaria gorge");
        // The project is stored as a row of the works table.
        assertEquals("Samaria gorge", value("select name from works where _id = ?", project.getId()));

        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_projects));
        ActivityProjects projects = (ActivityProjects) Host.follow(map);
        ListView list = projects.findViewById(R.id.list);
        until(() -> list.getAdapter() != null);
        // Finds the row whose item id is the project's id. If there is no such row, row stays -1
        // and getView fails.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItemId(i) == project.getId())
                row = i;
        // Taps the checkmark on that row, which must set the project's selected flag to 1.
        list.getAdapter().getView(row, null, list).findViewById(R.id.imgChecked).performClick();
        assertEquals("1", value("select selected from works where _id = ?", project.getId()));

        shadowOf(projects).clickMenuItem(R.id.action_data_export);
        AlertDialog export = dialog(projects.getSupportFragmentManager(), "ExportWorks");
        ((EditText) export.findViewById(R.id.txtName)).setText("gorge");
        button(export, AlertDialog.BUTTON_POSITIVE);
        // Exports go into the export path plus "TML", as the given name with ".dbx" added.
        File file = new File(Storage.getExportPath() + "TML", "gorge.dbx");
        // The export runs in the background, and its finishing message names the file's path.
        until(() -> lastMessage().contains(file.getPath()));
        assertTrue(file.length() > 0);
        button(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE); // send it by mail
        Intent chooser = shadowOf(projects).getNextStartedActivity();
        // The started activity is a chooser that wraps the send intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("gorge.dbx"));
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(projects).clickMenuItem(R.id.action_delete_data);
        button(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Deleting removes the row, so value() returns null, and no project is selected any more.
        assertNull(value("select name from works where _id = ?", project.getId()));
        assertNull(Project.getSelectedProject());
    }

    // a work item added at the GPS position joins the selected project; an LQT point too.
    @Test
    public void workItemAndLqtPoint() throws Exception {
        ActivityMap map = openMap();
        Project project = newProject(map, "Vikos");
        fix(39.95, 20.75);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_point));
        pick(dialog(map.getSupportFragmentManager(), "SelectPoint"), 2); // work item
        // After the first choice, the same tag shows the list of work-item types.
        AlertDialog types = dialog(map.getSupportFragmentManager(), "SelectPoint");
        ListView typeList = types.findViewById(R.id.list);
        int bridge = 0;
        // Scans the types for the Bridge entry. If none exists, getItem eventually throws.
        while (!(typeList.getAdapter().getItem(bridge) instanceof sollerix.lib.signs.work.Bridge))
            bridge++;
        pick(types, bridge);
        ActivityWorkItem work = (ActivityWorkItem) Host.follow(map);
        ((TextView) work.findViewById(R.id.txtName)).setText("Bridge over Voidomatis");
        ((TextView) work.findViewById(R.id.txtName)).onEditorAction(EditorInfo.IME_ACTION_DONE); // the keyboard's Done
        shadowOf(work).clickMenuItem(R.id.actions_work_save);
        assertTrue(work.isFinishing());
        assertEquals("Bridge over Voidomatis", value("select name from workitems where project_id = ?", project.getId()));
        // The work item takes its latitude from the last fix, 39.95.
        assertEquals(39.95, Double.parseDouble(value("select lat from workitems where project_id = ?", project.getId())), 1e-6);

        // Called directly on the map rather than through a menu item.
        map.addLqtItem();
        pick(dialog(map.getSupportFragmentManager(), "SelectLqtPoint"), 1); // row 0 heads the first group
        ActivityLqtPoint lqt = (ActivityLqtPoint) Host.follow(map);
        ((TextView) lqt.findViewById(R.id.txtName)).setText("Spring");
        shadowOf(lqt).clickMenuItem(R.id.actions_work_save);
        // The LQT point is stored under the selected project.
        assertEquals("Spring", value("select name from lqt_points where project_id = ?", project.getId()));
    }

    // the works settings ask for path and LQT recording and for the sign reminder;
    // while tracking, the path work and LQT buttons mark the track points that follow, and after
    // the reminder's distance the device vibrates.
    @Test
    public void pathWorksWhileTracking() throws Exception {
        ActivityMap map = openMap();
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        PreferenceActivity prefs = (PreferenceActivity) Host.follow(map);
        ListView headers = prefs.findViewById(android.R.id.list);
        // Finds the works settings header by its title. If it is missing, works stays -1.
        int works = -1;
        for (int i = 0; i < headers.getAdapter().getCount(); i++)
            if (((PreferenceActivity.Header) headers.getAdapter().getItem(i)).titleRes == R.string.prefs_header_works)
                works = i;
        headers.performItemClick(null, works, 0);
        Host.idle();
        // The settings pages are framework preference fragments, not androidx ones.
        android.preference.PreferenceFragment page = (android.preference.PreferenceFragment) prefs.getFragmentManager().getFragments().get(0);
        ListView rows = page.getView().findViewById(android.R.id.list);
        rows.performItemClick(null, 0, 0); // "Path recording"
        Host.idle();
        android.app.AlertDialog choice = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The path-type list is clicked at PathType.Both's id, so each type's id matches its
        // position in the list.
        choice.getListView().performItemClick(null, PathWorks.PathType.Both.getId(), 0);
        Host.idle();
        assertEquals(PathWorks.PathType.Both, PathWorks.getPathType());
        rows.performItemClick(null, 1, 0); // "Sign reminder", every 50 m
        Host.idle();
        assertTrue(Preferences.instance().getSignReminder());
        // Closes the settings and returns to the map, which the rest of the test uses.
        prefs.finish();

        newProject(map, "Olympus");
        fix(40.08, 22.35);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking_start));
        Host.idle();
        // Recording starts because a project is selected and a fix is known.
        assertTrue(Tracker.tracking());
        ViewGroup pathWorks = map.findViewById(R.id.pathWorksControl);
        // With path and LQT recording turned on, both button bars show while tracking.
        assertEquals(View.VISIBLE, pathWorks.getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.lqtWorksControl).getVisibility());
        // Only points recorded after this one come after the bush-clearing and A1 taps, so the
        // first point stays unmarked.
        fix(40.081, 22.35);
        pathWorks.getChildAt(0).performClick(); // bush clearing
        map.findViewById(R.id.btnA1).performClick();
        fix(40.082, 22.35);
        // Each step of 0.001° in latitude is about 111 m, more than the reminder's distance, so
        // the vibrator has a pattern when it is checked.
        fix(40.083, 22.35);
        assertArrayEquals(new long[] {0, 100, 85, 100, 85, 350}, shadowOf(map.getSystemService(Vibrator.class)).getPattern());

        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking_stop));
        AlertDialog save = dialog(map.getSupportFragmentManager(), "Track");
        ((TextView) save.findViewById(R.id.txtName)).setText("Olympus path");
        // The track dialog's own OK button, R.id.button_ok, rather than an AlertDialog button.
        save.findViewById(R.id.button_ok).performClick();
        long[] id = new long[1];
        // Polling ends when the named track has a row and the temporary track-point table is
        // empty.
        until(() -> {
            SqlDatabase db = Database.openAdventuresReadable();
            Cursor c = db.rawQuery("select _id from tracks where name = 'Olympus path'", null);
            id[0] = c.moveToFirst() ? c.getLong(0) : 0;
            c.close();
            db.close();
            // The save writes the track's row before its points and empties the temp points last.
            db = Database.openTempReadable();
            c = db.rawQuery("select count(*) from trackpoints", null);
            boolean written = c.moveToFirst() && c.getLong(0) == 0;
            c.close();
            db.close();
            return id[0] > 0 && written;
        });
        Track track = new Track(id[0]);
        // The first point was recorded before the taps and the last one after them, so only the
        // last carries the bush work and LQT A1.
        TrackPoint first = track.getPoints().get(0), last = track.getPoints().get(track.getPoints().size() - 1);
        assertFalse(first.hasWork(PathWorks.WORK_BUSH));
        assertEquals(0, first.getLqtAx());
        assertTrue(last.hasWork(PathWorks.WORK_BUSH));
        assertEquals(PathWorks.LQT_A1, last.getLqtAx());
    }

    // without a selected project, or with a read-only one, recording, imports and new points
    // are refused.
    @Test
    public void projectRulesForNewWork() throws Exception {
        ActivityMap map = openMap();
        Project project = newProject(map, "Closed survey");
        SqlDatabase db = Database.openSecondWriteble();
        // Marks the new project read-only directly in the works table.
        db.execSQL("update works set read_only = 1 where _id = " + project.getId()); // as an imported project is stored
        db.close();
        fix(38.1, 23.8);

        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_project));
        AlertDialog select = dialog(map.getSupportFragmentManager(), "SelectProject");
        until(() -> select.findViewById(R.id.list).getVisibility() == View.VISIBLE);
        // The neutral button clears the selection, so no project is selected.
        button(select, AlertDialog.BUTTON_NEUTRAL); // none
        assertNull(Project.getSelectedProject());
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking_start));
        Host.idle();
        assertFalse(Tracker.tracking());
        // Without a project, starting to record is refused with this message.
        assertEquals(map.getString(R.string.msg_select_project), lastMessage());
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_data));
        ActivityData data = (ActivityData) Host.follow(map);
        shadowOf(data).clickMenuItem(R.id.action_import_data); // imports go into a project
        assertEquals(data.getString(R.string.msg_select_project_now), lastMessage());
        // The refused import starts no picker activity.
        assertNull(shadowOf(data).getNextStartedActivity());

        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_project));
        AlertDialog list = dialog(map.getSupportFragmentManager(), "SelectProject");
        until(() -> list.findViewById(R.id.list).getVisibility() == View.VISIBLE);
        ListView rows = list.findViewById(R.id.list);
        // Selects the read-only project by its id.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (rows.getAdapter().getItemId(i) == project.getId())
                rows.performItemClick(null, i, project.getId());
        Host.idle();
        assertTrue(Project.getSelectedProject().isReadOnly());
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking_start));
        Host.idle();
        // A read-only project refuses recording with its own message.
        assertFalse(Tracker.tracking());
        assertEquals(map.getString(R.string.msg_project_readonly), lastMessage());
        // Adding a point shows exactly one new dialog, the refusal, and no point-type dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_point));
        Host.idle();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(map.getString(R.string.msg_project_readonly), lastMessage());
        assertNull(map.getSupportFragmentManager().findFragmentByTag("SelectPoint"));
    }

    // a sign post placed at the GPS fix, with a named direction item and a photo; the signs
    // list shows it and exports the selected signs for e-mail.
    @Test
    @Config(application = ComplexSigns.class, instrumentedPackages = "sollerix.lib.signs.complex")
    public void signPost() throws Exception {
        // ComplexSigns runs in its own sandbox, so this test's config has SignType "complex".
        ActivityMap map = openMap();
        Project project = newProject(map, "Taygetos");
        fix(36.95, 22.35);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_point));
        pick(dialog(map.getSupportFragmentManager(), "SelectPoint"), 1); // a sign post
        ActivitySign sign = (ActivitySign) Host.follow(map);
        ((TextView) sign.findViewById(R.id.txtName)).setText("Profitis Ilias");
        ((TextView) sign.findViewById(R.id.txtHeight)).setText("2");

        sign.onClick(0); // SignControl's tap on the side facing north
        pick(dialog(sign.getSupportFragmentManager(), "Sign"), 0); // its first arrow
        androidx.fragment.app.Fragment side = sign.getSupportFragmentManager().findFragmentByTag("Sign");
        // The dialogs nest: the side's fragment holds SignItems as a child, and SignItems holds
        // SignItem. They are confirmed innermost first.
        button(dialog(side.getChildFragmentManager(), "SignItems"), AlertDialog.BUTTON_NEUTRAL); // add an item
        androidx.fragment.app.Fragment items = side.getChildFragmentManager().findFragmentByTag("SignItems");
        AlertDialog item = dialog(items.getChildFragmentManager(), "SignItem");
        ((TextView) item.findViewById(R.id.txtName)).setText("Summit");
        button(item, AlertDialog.BUTTON_POSITIVE);
        button(dialog(side.getChildFragmentManager(), "SignItems"), AlertDialog.BUTTON_POSITIVE);
        button(dialog(sign.getSupportFragmentManager(), "Sign"), AlertDialog.BUTTON_POSITIVE);

        // the photo: SignControl's photo tap, "select picture", the picker hands back an image
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pole.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Pictures.class, "sollerix.test.pictures");
        Uri picture = Uri.parse("content://sollerix.test.pictures/document/pole.png");
        sign.onPhotoRequest();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_select_picture));
        // The picker request asks for a document to open.
        Intent picker = shadowOf(sign).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The result carries the document URI and a read-permission flag, as a real picker returns
        // it.
        shadowOf(sign).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(picture).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));

        ((TextView) sign.findViewById(R.id.txtHeight)).setText(""); // a cleared height keeps the form open
        shadowOf(sign).clickMenuItem(R.id.actions_sign_save);
        assertFalse(sign.isFinishing());
        ((TextView) sign.findViewById(R.id.txtHeight)).setText("2");
        // With the height set again, the save succeeds and the form finishes.
        shadowOf(sign).clickMenuItem(R.id.actions_sign_save);
        assertTrue(sign.isFinishing());
        String post = value("select _id from signs where name_nat = 'Profitis Ilias' and project_id = ?", project.getId());
        // The photo column holds the picked URI's string.
        assertEquals(picture.toString(), value("select photo from signs where _id = ?", post));
        assertEquals(36.95, Double.parseDouble(value("select lat from signs where _id = ?", post)), 1e-6);
        // The direction item belongs to a child sign whose parent is the post, hence the join
        // through signs.parent.
        assertEquals("Summit", value("select i.name_nat from sign_items i join signs s on s._id = i.sign_id where s.parent = ?", post));

        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_signs));
        ActivitySigns signs = (ActivitySigns) Host.follow(map);
        ExpandableListView list = signs.findViewById(R.id.list);
        until(() -> list.getExpandableListAdapter() != null);
        assertTrue(list.getExpandableListAdapter().getChildrenCount(0) > 0);
        // All signs are selected before exporting.
        shadowOf(signs).clickMenuItem(R.id.action_select_all);
        shadowOf(signs).clickMenuItem(R.id.action_data_export);
        AlertDialog export = dialog(signs.getSupportFragmentManager(), "EXPORTSIGNS");
        ((EditText) export.findViewById(R.id.txtName)).setText("taygetos");
        button(export, AlertDialog.BUTTON_POSITIVE);
        // The export's finishing message contains the chosen name.
        until(() -> lastMessage().contains("taygetos"));
        button(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE); // send it by mail
        Intent mail = shadowOf(signs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The subject ends with the file path after " - ". Because ".*" is greedy, everything up
        // to the last " - " is stripped.
        File file = new File(String.valueOf(mail.getStringExtra(Intent.EXTRA_SUBJECT)).replaceAll(".* - ", ""));
        // The exported file must exist in the export folder and have content.
        assertTrue(new File(Storage.getExportPath() + "TML", file.getName()).length() > 0);
    }
}
