/*
 * Robolectric tests that take the app from its launcher entry through licence acceptance,
 * permission requests, the start screen's menus, region and area choice, crash logging and the
 * import of an older app's database. Each test builds activities, clicks views and dialogs, and
 * then passes one activity's recorded result to the one below with receiveResult, since nothing
 * passes results on by itself here. setUp binds the app's preference and tag singletons to the
 * fresh application before each test. The helpers wait for work done off the main thread by idling
 * the main looper. OldAppFolder serves a test folder as a document provider; its static fields
 * must be set before the app queries it.
 */
package sollerix.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.activities.ActivityLicense;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityStart;
import sollerix.lib.activities.ActivityWayPoint;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.db.AdventuresTable;
import sollerix.lib.db.Database;
import sollerix.lib.db.PointTable;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.db.TrackPointsTable;
import sollerix.lib.db.TrackTable;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.Storage;
import sollerix.test.Host;
import sollerix.topoguide.greece.ActivityMain;
import sollerix.topoguide.greece.ActivityPurchaseAdventures;
import sollerix.topoguide.greece.ActivityPurchaseRegions;

/**
 * Start-up, licence, start screen and its menus, permissions, crash log, region choice and the import of an older app's data.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The device's storage provider (Storage Access Framework) serving the older app's folder "sollerix" from a test folder. */
    public static class OldAppFolder extends ContentProvider {
        /**
         * Authority the provider is registered under; the import test builds its tree and document
         * URIs from it.
         */
        static final String AUTHORITY = "sollerix.test.documents";
        /**
         * Folder that document IDs are resolved against, so the ID "sollerix/adventures" maps to
         * base/sollerix/adventures. It is static because Robolectric creates the provider
         * instance, not the test.
         */
        static File base;
        /**
         * Read each time a row is built, so changing it between queries changes the flags the app
         * sees. False gives flags 0; true gives directory-create plus write support.
         */
        static boolean writable;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Serves both a document query and a children query. A URI ending in /children lists
            // the folder named by the ID, and each child's ID is the ID plus "/" plus its name.
            // Otherwise the single null name stands for the document itself. For example, children
            // of "sollerix" give one directory row with ID "sollerix/adventures".
            String id = DocumentsContract.getDocumentId(uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            String[] names = uri.getPath().endsWith("/children") ? new File(base, id).list() : new String[]{null};
            for (String name : names) {
                File file = name == null ? new File(base, id) : new File(base, id + "/" + name);
                // Names whose file does not exist add no row, so a missing document yields an
                // empty cursor.
                if (file.exists())
                    cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, name == null ? id : id + "/" + name)
                            .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                            .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                            .add(Document.COLUMN_FLAGS, writable ? Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_WRITE : 0);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is given by URI; the cursor's mime-type column carries it instead.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not served: insert yields no URI, and delete and update report zero rows.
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
     * The fresh Robolectric application of the current test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // app singletons outlive the test's application: bind them to this one through the app's own API
        Preferences.init(app);
        // Reloads the selected area tags from the rebound preferences, so no selection carries
        // over from an earlier test.
        Shared.getConfig().selectedTags().load();
    }

    private static ActivityMain launch(Intent intent) {
        // setup runs create, start and resume with the given intent, so the returned activity has
        // already chosen where to go next.
        return Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
    }

    private static Intent launcher() {
        // The intent a home-screen launcher sends, as opposed to the shortcut intents used below.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Pops the next activity the given one started and names it. An explicit intent gives its
        // class name, any other gives its action and data URI, and none left gives null. Each call
        // consumes one entry, so repeated calls walk the queue.
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction() + " " + next.getData();
    }

    private ActivityStart startScreen() {
        // Prepares a start screen that opens with no dialog in the way: the licence is accepted
        // and both permissions are granted before AppBase is initialised and the activity is
        // built.
        Preferences.instance().setShowLicenseAgreement(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        AppBase.instance().init();
        return Robolectric.buildActivity(ActivityStart.class).setup().get();
    }

    private static void clickDialog(int button) {
        // Clicks a button of the most recent AlertDialog and runs pending main-thread work, so a
        // dialog opened by the click is the latest one for the next call.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.idle();
    }

    /** Runs the main thread until the app's background tasks brought the condition about (at most 10 s). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s limit. Each round first runs queued main-thread work,
        // which is where background tasks post their results. The final assert fails the test once
        // the limit has passed.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The list of the screen once its background loader filled it. */
    private static ListAdapter loaded(Activity activity, int count) throws InterruptedException {
        ListView list = activity.findViewById(R.id.list);
        // Waits for the exact count rather than just an adapter, so a partly filled list does not
        // count as loaded.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list.getAdapter();
    }

    private static View row(ListAdapter adapter, int position, Activity activity) {
        // Builds a fresh row view from the adapter, with the screen's list as parent, instead of
        // reading the list's children, which need not exist before layout.
        return adapter.getView(position, null, activity.findViewById(R.id.list));
    }

    @Test
    public void licenceAcceptedOnFirstRunOpensStartScreen() throws Exception {
        // On a first run, a launcher start shows the licence with its text, and the agreement
        // preference reads false until the button is pressed.
        ActivityMain main = launch(launcher());
        Activity licence = Host.follow(main);
        assertTrue(licence instanceof ActivityLicense);
        assertEquals(licence.getString(R.string.license_text), ((TextView) licence.findViewById(R.id.txtLicenseText)).getText().toString());
        assertFalse(Preferences.instance().getShowLicenseAgreement());

        licence.findViewById(R.id.btnLicense).performClick();
        assertTrue(Preferences.instance().getShowLicenseAgreement());
        assertTrue(licence.isFinishing());
        ShadowActivity shadow = shadowOf(licence);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());

        // Passing the licence's result to main is what lets main go on to the start screen and
        // finish.
        shadowOf(main).receiveResult(licence.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        assertEquals(ActivityStart.class.getName(), started(main));
        assertTrue(main.isFinishing());
    }

    // Licence rule: no screen and no shortcut before the agreement is accepted
    @Test
    public void licenceGatesShortcutsAndScreens() throws Exception {
        // A shortcut intent; its action extra names the screen to open once the start-up is
        // through.
        Intent shortcut = new Intent("SHORTCUT_COMMAND").putExtra("action", "CREATE_WAYPOINT");
        ActivityMain main = launch(shortcut);
        Activity licence = Host.follow(main);
        assertTrue(licence instanceof ActivityLicense);
        // main stays open underneath, waiting for the licence's result.
        assertFalse(main.isFinishing());

        // back on the licence: nothing opens, the agreement stays unaccepted
        licence.onBackPressed();
        assertTrue(licence.isFinishing());
        // Back leaves the default result code (cancelled), which main receives with no data and
        // then opens nothing.
        shadowOf(main).receiveResult(licence.getIntent(), shadowOf(licence).getResultCode(), null);
        Host.idle();
        assertNull(started(main));
        assertFalse(Preferences.instance().getShowLicenseAgreement());

        // once accepted, the same shortcut opens its screen directly
        Preferences.instance().setShowLicenseAgreement(true);
        // With the agreement already accepted, launching the same shortcut skips the licence and
        // opens the waypoint screen at once.
        main = launch(shortcut);
        assertEquals(ActivityWayPoint.class.getName(), started(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void startScreenFollowsGoToMapPreference() throws Exception {
        Preferences.instance().setShowLicenseAgreement(true);
        // With goToMap off, a launcher start lands on the start screen and AppBase records that
        // the start came from there.
        ActivityMain main = launch(launcher());
        assertEquals(ActivityStart.class.getName(), started(main));
        assertTrue(AppBase.isStartedFromStart());
        // no purchases known yet: the start-up product check asks the licensing service
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("sollerix.lib.store.LicensingService", service.getComponent().getClassName());

        Preferences.instance().setGoToMap(true);
        // With goToMap on, the start screen is skipped in favour of the app's main map class, and
        // the flag reads false.
        main = launch(launcher());
        assertEquals(main.getMainClass().getName(), started(main));
        assertFalse(AppBase.isStartedFromStart());
    }

    @Test
    public void permissionsDialogRequestsMissingPermissions() throws Exception {
        // Nothing is granted in a fresh Robolectric application, so the start shows the
        // permissions dialog.
        ActivityMain main = launch(launcher());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("DialogPermissions"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // location comes with an explanation first, then the system is asked
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The request code asked with must be the one passed back to onRequestPermissionsResult
        // below.
        assertEquals(10008, request.requestCode);
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS};
        assertArrayEquals(asked, request.requestedPermissions);

        shadowOf(app).grantPermissions(asked);
        // Grant results of 0 mean PackageManager.PERMISSION_GRANTED for both. The shadow is
        // granted too, so the app's own checks agree with the results.
        main.onRequestPermissionsResult(10008, asked, new int[]{0, 0});
        Host.idle();
        // all granted: the start goes on (to the licence, not yet accepted) and this screen closes
        assertTrue(main.isFinishing());
        List<String> opened = new ArrayList<>();
        // Drains every activity main started. The last must be the licence, and the start screen
        // must not be among them, because the licence is not accepted yet.
        for (String next; (next = started(main)) != null; )
            opened.add(next);
        assertEquals(ActivityLicense.class.getName(), opened.get(opened.size() - 1));
        assertFalse(opened.contains(ActivityStart.class.getName()));
    }

    // cancelling while a critical permission is missing ends the start-up
    @Test
    public void cancellingCriticalPermissionsOpensNothing() throws Exception {
        ActivityMain main = launch(launcher());
        // The negative button on the first dialog closes main before any system permission request
        // is made.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void crashIsWrittenToLogFile() throws Exception {
        // the handler the app installs (AppBase at start, its services when they start)
        Thread.setDefaultUncaughtExceptionHandler(AppBase.instance().getCustomExceptionHandler());
        // Two crashes happen in turn, each on its own thread. join waits until the thread has
        // died, which is after its handler wrote the report, so each report is written before the
        // next crash and before the log is read.
        for (String message : new String[]{"first crash", "second crash"}) {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException(message);
            });
            thread.start();
            thread.join();
        }
        // The report lives at logs/errors.txt in the data folder. It must hold the second crash
        // but not the first, which shows that each report replaces the file.
        String log = new String(Files.readAllBytes(new File(Storage.getDataPath(), "logs/errors.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("Version: 1.0.25"));
        assertTrue(log.contains("java.lang.IllegalStateException: second crash"));
        assertFalse(log.contains("first crash")); // only the latest report is kept
    }

    @Test
    public void regionChosenFromStartMenuIsSelected() throws Exception {
        ActivityStart start = startScreen();
        start.onStartMenuClick(R.id.action_select_region);
        Activity regions = Host.follow(start);
        assertTrue(regions instanceof ActivityPurchaseRegions);
        // Choosing a region from the start menu is for selection, not for buying. The default of
        // true makes a missing extra fail as well.
        assertFalse(regions.getIntent().getBooleanExtra("adventureSelection", true));

        // One region is listed, and a click on its frame opens its areas.
        row(loaded(regions, 1), 0, regions).findViewById(R.id.frameMain).performClick();
        Activity areas = Host.follow(regions);
        assertTrue(areas instanceof ActivityPurchaseAdventures);
        ListAdapter tags = loaded(areas, 1); // the free area; the paid one is not owned
        assertEquals("greece_olympus", ((AdventureTag) tags.getItem(0)).getTag());
        // The click on the area's image toggles its selection. It becomes the selected tag and is
        // also written to the prefs_application_tags preference.
        row(tags, 0, areas).findViewById(R.id.imgView).performClick();
        assertEquals("greece_olympus", Shared.getConfig().selectedTags().tags()[0].getTag());
        assertTrue(Preferences.instance().getString("prefs_application_tags", "").contains("greece_olympus"));

        // back to the start screen, each screen handing its result to the one below
        areas.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(areas).getResultCode());
        shadowOf(regions).receiveResult(areas.getIntent(), Activity.RESULT_OK, shadowOf(areas).getResultIntent());
        regions.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(regions).getResultCode());
        shadowOf(start).receiveResult(regions.getIntent(), Activity.RESULT_OK, shadowOf(regions).getResultIntent());
        // Once the results arrive, the start screen takes the chosen area as the application tag
        // and shows its display name as the action bar subtitle.
        Host.idle();
        assertEquals("greece_olympus", Shared.getConfig().applicationTag());
        assertEquals("Mount Olympus", start.getActionBar().getSubtitle().toString());
    }

    // an installed companion app makes its paid area choosable; the areas limit keeps the newest choice
    @Test
    public void areasLimitKeepsNewestChoice() throws Exception {
        PackageInfo companion = new PackageInfo();
        // The package is registered by name only; no code of it runs, yet its presence makes the
        // second area row appear.
        companion.packageName = "sollerix.adventures.crete_west";
        companion.applicationInfo = new ApplicationInfo();
        companion.applicationInfo.packageName = companion.packageName;
        shadowOf(app.getPackageManager()).installPackage(companion);
        // With a limit of one, choosing row 1 after row 0 must drop row 0: the selection holds
        // only row 1, and row 0 reads unchecked.
        Preferences.setAreasLimit(1);
        ActivityStart start = startScreen();
        start.onStartMenuClick(R.id.action_select_region);
        Activity regions = Host.follow(start);
        row(loaded(regions, 1), 0, regions).findViewById(R.id.frameMain).performClick();
        Activity areas = Host.follow(regions);
        ListAdapter tags = loaded(areas, 2);
        row(tags, 0, areas).findViewById(R.id.imgView).performClick();
        row(tags, 1, areas).findViewById(R.id.imgView).performClick();
        AdventureTag[] selected = Shared.getConfig().selectedTags().tags();
        assertEquals(1, selected.length);
        assertEquals(((AdventureTag) tags.getItem(1)).getTag(), selected[0].getTag());
        assertFalse(((AdventureTag) tags.getItem(0)).isChecked());

        // with room for both, the newest choice stays first after the next start's load
        Preferences.setAreasLimit(2);
        // Row 0 is chosen again with room for two, so it becomes the newest choice and must come
        // first in the stored order.
        row(tags, 0, areas).findViewById(R.id.imgView).performClick();
        // load reads the selection back from preferences, as at the next start, so the order
        // checked is the stored one, not the in-memory one.
        Shared.getConfig().selectedTags().load();
        assertEquals(((AdventureTag) tags.getItem(0)).getTag(), Shared.getConfig().selectedTags().tags()[0].getTag());
    }

    @Test
    public void importsOldAppDataFromPickedFolder() throws Exception {
        // A private app folder stands for shared storage, with the older database at
        // sollerix/adventures/adventures below it.
        File base = app.getDir("device", 0);
        File folder = new File(base, "sollerix/adventures");
        folder.mkdirs();
        File oldDb = new File(folder, "adventures");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(oldDb, null);
        // The tables are created with the app's own creation SQL, so the old file has the columns
        // and table names the import reads.
        old.execSQL(new TrackTable().getCreationSql());
        old.execSQL(new TrackPointsTable().getCreationSql());
        old.execSQL(new PointTable().getCreationSql());
        old.execSQL(new AdventuresTable().getCreationSql());
        // One closed, visible track with two points and one waypoint; the checks at the end find
        // these rows by name.
        old.execSQL("insert into tracks (name, time, closed, visible) values ('Old track', 1000, 1, 1)");
        old.execSQL("insert into trackpoints (track_id, lat, lon, time) values (1, 40.08, 22.35, 1000), (1, 40.09, 22.36, 2000)");
        old.execSQL("insert into wpoints (name, lat, lon, time) values ('Old spring', 40.1, 22.4, 3000)");
        old.close();
        // the older app's folder, granted earlier through the folder picker, is read-only for now
        OldAppFolder.base = base;
        OldAppFolder.writable = false;
        // Registers the provider under its authority, so the content resolver sends the tree's
        // queries to it.
        Robolectric.buildContentProvider(OldAppFolder.class).create(OldAppFolder.AUTHORITY);
        Uri tree = DocumentsContract.buildTreeDocumentUri(OldAppFolder.AUTHORITY, "sollerix");
        // The provider opens no files, so the database bytes come from a stream that the shadow
        // resolver hands out for this one document URI.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(DocumentsContract.buildDocumentUriUsingTree(tree, "sollerix/adventures/adventures"), () -> {
            try {
                return new FileInputStream(oldDb);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        // Records the tree as already granted, as an earlier folder pick would have, so the app
        // finds it among its persisted permissions.
        app.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        ActivityStart start = startScreen();
        clickDialog(AlertDialog.BUTTON_POSITIVE); // import the data found?
        clickDialog(AlertDialog.BUTTON_POSITIVE); // allow access to the folder?
        Intent pick = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        OldAppFolder.writable = true; // the user picks the folder with write access
        // The picker's result carries the tree URI; from here the import runs in the background.
        shadowOf(start).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        // The Yes status marks the finished import; only then are the stored path and the import
        // check read.
        waitFor(() -> Preferences.instance().getImportAdventuresStatus() == Preferences.ImportTypeEnum.Yes);
        assertEquals(tree.toString(), Preferences.instance().getExternalContentPath());
        assertEquals(2, Preferences.instance().getDatabaseImportCheck());
        SqlDatabase db = Database.openAdventuresReadable();
        // Counts each track's points with a subquery, so a track imported without its points gives
        // 0 rather than no row.
        Cursor c = db.rawQuery("select (select count(*) from trackpoints where track_id = tracks._id) from tracks where name = ?", new String[]{"Old track"});
        assertTrue(c.moveToFirst());
        assertEquals(2, c.getInt(0));
        c.close();
        c = db.rawQuery("select lat from wpoints where name = ?", new String[]{"Old spring"});
        assertTrue(c.moveToFirst());
        // The latitude is stored as a double and compared within 1e-9.
        assertEquals(40.1, c.getDouble(0), 1e-9);
        c.close();
    }

    // Start screen menus: each command of the round menu and of the drawer list reaches the screen the code names
    @Test
    public void startMenusReachTheirScreens() throws Exception {
        ActivityStart start = startScreen();
        String regions = ActivityPurchaseRegions.class.getName();
        // ids, screens and forBuying run in parallel, so entry i of each belongs to the same
        // command. Only the first three commands open the regions screen, and only their
        // adventureSelection extra is checked.
        int[] ids = {R.id.actions_adventures_download, R.id.action_select_region, R.id.action_store, R.id.action_adventures,
                R.id.action_app_info, R.id.action_pois, R.id.action_maps};
        String[] screens = {regions, regions, regions, "sollerix.lib.activities.ActivityFavorites", "sollerix.lib.help.ActivityAppInfo",
                "sollerix.lib.activities.ActivityPois", ActivityMap.class.getName()};
        boolean[] forBuying = {false, false, true};
        for (int i = 0; i < ids.length; i++) {
            start.onStartMenuClick(ids[i]);
            // Peeked before started() pops the same intent, so its extras can still be read.
            Intent next = shadowOf(start).peekNextStartedActivity();
            assertEquals(screens[i], started(start));
            if (i < forBuying.length)
                assertEquals(forBuying[i], next.getBooleanExtra("adventureSelection", !forBuying[i]));
        }

        // the drawer: [regions header, areas…, tools header, store, regions, download, utilities header, help, other apps]
        ListView list = start.findViewById(R.id.list_slidermenu);
        // Waits for at least the nine fixed rows; the area rows come from a loader, so n is read
        // only after the wait.
        waitFor(() -> list.getAdapter().getCount() >= 9);
        int n = list.getAdapter().getCount();
        List<String> reached = new ArrayList<>();
        // Positions counted from the end stay right whatever the number of areas: n-6 is store,
        // n-5 regions, n-4 download, n-2 help, n-1 other apps, and 1 is the first area. With one
        // area, n is 9 and the positions are 3, 4, 5, 7, 8 and 1.
        for (int i : new int[]{n - 6, n - 5, n - 4, n - 2, n - 1, 1}) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            Intent next = shadowOf(start).peekNextStartedActivity();
            // Each entry is the screen, plus the adventureSelection value where the intent carries
            // it. Store gives true and the other two regions entries give false.
            reached.add(started(start) + (next != null && next.hasExtra("adventureSelection") ? " " + next.getBooleanExtra("adventureSelection", false) : ""));
        }
        String help = "sollerix.lib.help.ActivityAppInfo";
        assertEquals(List.of(regions + " true", regions + " false", regions + " false", help,
                Intent.ACTION_VIEW + " http://www.mapapps.example/apps_en.php", ActivityMap.class.getName()), reached);
    }
}
