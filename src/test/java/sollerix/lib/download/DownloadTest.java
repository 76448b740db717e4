package sollerix.lib.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tile;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import com.android.billingclient.api.BillingClient;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityStart;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.appvariant.SelectedTags;
import sollerix.lib.db.Database;
import sollerix.lib.db.DbSettings;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.tasks.AdventureService;
import sollerix.lib.maps.map.MapSource;
import sollerix.lib.maps.map.Vector;
import sollerix.lib.maps.map.VectorMapDownloader;
import sollerix.lib.maps.providers.TnMapStorage;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.Storage;
import sollerix.lib.store.LicensingService;
import sollerix.test.Host;
import sollerix.test.server.StubServer;
import sollerix.topoguide.greece.ActivityMain;
import sollerix.topoguide.greece.AdventureServiceToponavigator;
import sollerix.topoguide.greece.TileDownloadServiceToponavigator;

/** The catalogue, a region's trails, guide, manual and map, a vector map. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private int served;

    @Before
    public void setUp() {
        endMap();
        // app singletons outlive the test's application: bind them to this one through the app's own API
        Preferences.init(RuntimeEnvironment.getApplication());
        Preferences.instance().setShowLicenseAgreement(true);
        BillingClient.clearPurchases();
        Version.setApplicationTag("");
        Shared.getConfig().selectedTags().load();
        served = StubServer.requests().size();
        Shared.getConfig().selectedTags().removeVersion("olympus");
        // the databases outlive the test's application too: the region starts with no stored versions
        DbSettings settings = Database.createSettings();
        for (String part : new String[]{"map", "book", "data"})
            settings.saveInt("olympus_prefs_version_" + part, 0);
        settings.saveString("olympus_prefs_version_data_json", "");
        settings.saveInt("prefs_version_help", 0);
    }

    /** A map left open ends as the host would end it, so its statics do not reach the next test. */
    @After
    public void endMap() {
        if (ActivityMap.instance() != null)
            new Instrumentation().callActivityOnDestroy(ActivityMap.instance());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Host.idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The requests the server got during this test. */
    private List<String> requests() {
        List<String> all = StubServer.requests();
        return new ArrayList<>(all.subList(served, all.size()));
    }

    private boolean requested(String prefix) {
        return requests().stream().anyMatch(r -> r.startsWith(prefix));
    }

    /** Runs the service of that class that the app started (the last such start), as the host would. */
    private static <T extends Service> T run(Class<T> type) {
        Intent intent, found = null;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(type.getName()))
                found = intent;
        assertNotNull(type.getSimpleName() + " was not started", found);
        return Robolectric.buildService(type, found).create().startCommand(0, 1).get();
    }

    private static boolean started(Class<? extends Service> type) {
        return shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(type.getName()));
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The start-up check of the products starts the licensing service, which fetches the catalogue. */
    private void catalogue() throws Exception {
        AppBase.instance().validateProducts();
        run(LicensingService.class);
        waitFor(() -> Preferences.instance().getLong("appLoaderTime", 0L) != 0);
    }

    /** The catalogue's olympus area chosen as the user's region, the map opened on it. */
    private ActivityMap olympusMap() throws Exception {
        Host.bindServices();
        catalogue();
        Shared.getConfig().selectedTags().add("olympus");
        return Robolectric.buildActivity(ActivityMap.class, Shared.createMapIntent(RuntimeEnvironment.getApplication())).setup().get();
    }

    private static Tile tile(double lon, double lat) {
        return new Tile(MercatorProjection.longitudeToTileX(lon, (byte) 12), MercatorProjection.latitudeToTileY(lat, (byte) 12), (byte) 12);
    }

    private static List<String> trails() {
        List<String> paths = new ArrayList<>();
        SqlDatabase db = Database.openAdventuresReadable();
        Cursor c = db.rawQuery("select web_path from adventures where app_id = ? order by web_path", new String[]{String.valueOf(Version.getApplicationId())});
        while (c.moveToNext())
            paths.add(c.getString(0));
        c.close();
        db.close();
        return paths;
    }

    // The licensing service downloads the catalogue and announces the new area; within 12 h it asks no more.
    @Test
    public void catalogueRefreshAnnouncesNewRegion() throws Exception {
        catalogue();
        assertTrue(text(new File(Storage.getAppsXmlPath())).contains("<tag>olympus</tag>"));
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(4198);
        assertTrue(String.valueOf(n.extras.get(Notification.EXTRA_BIG_TEXT)).contains("Mount Olympus"));
        assertFalse(String.valueOf(n.extras.get(Notification.EXTRA_BIG_TEXT)).contains("Samaria"));
        assertEquals(2, n.actions.length);

        // the next start of the app, within 12 hours
        AppBase.instance().validateProducts();
        LicensingService again = run(LicensingService.class);
        Host.idle();
        assertTrue(shadowOf(again).isStoppedBySelf());
        assertEquals(1, requests().stream().filter(r -> r.contains("topoguide_greece_apps.xml")).count());
    }

    // The program's start schedules the catalogue refresh every 12 hours, once however often it starts; the alarm runs it.
    @Test
    public void startSchedulesCatalogueRefresh() throws Exception {
        Robolectric.buildActivity(ActivityMain.class).setup();
        Robolectric.buildActivity(ActivityMain.class).setup();
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(720 * 60_000L, alarms.peekNextScheduledAlarm().getIntervalMs());
        // the services the starts ran themselves aside, the alarm starts the licensing service, which fetches the catalogue
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        run(LicensingService.class);
        waitFor(() -> Preferences.instance().getLong("appLoaderTime", 0L) != 0);
        assertTrue(text(new File(Storage.getAppsXmlPath())).contains("<tag>olympus</tag>"));
    }

    // The start menu's download opens the map, whose download dialog stores the region's trails.
    @Test
    public void startMenuDownloadsRegionTrails() throws Exception {
        Host.bindServices();
        catalogue();
        Shared.getConfig().selectedTags().add("olympus");
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        // the start menu shows the regions' versions before the user asks for the download
        waitFor(() -> Storage.getCacheFile("olympus_version").exists());
        start.onStartMenuClick(R.id.actions_adventures_download);
        assertTrue(Host.follow(start) instanceof ActivityMap);
        waitFor(() -> !DialogDownload.isRunning() && started(AdventureServiceToponavigator.class));
        assertTrue(requested("GET geodata.example/topoguidemap/php/get_adventures_by_tag_android.php?tag=olympus"));
        assertEquals(100, Version.getApplicationId());
        assertEquals(List.of("olympus/prionia-refuge-a", "olympus/refuge-a-mytikas"), trails());
    }

    // The guide download with two regions: the start menu's download of the one that is not current files that region's
    // guide text under its own id.
    @Test
    public void startMenuDownloadOfOtherRegionKeepsItsOwnGuideText() throws Exception {
        ActivityStart start = startWithTwoRegions();
        start.onStartMenuClick(R.id.actions_adventures_download);
        Host.idle();
        ListView list = ((android.app.DialogFragment) start.getFragmentManager().findFragmentByTag("SelectTag")).getDialog().findViewById(R.id.list);
        int olympus = position(list, "olympus");
        list.performItemClick(null, olympus, olympus);
        assertTrue(Host.follow(start) instanceof ActivityMap);
        assertGuideFiledUnderOlympusOnly();
    }

    // The guide download from the map: the region dialog's download icon for the region that is not current files that region's
    // guide text under its own id, and the current region's guide keeps its own.
    @Test
    public void mapDownloadOfOtherRegionKeepsItsOwnGuideText() throws Exception {
        startWithTwoRegions();
        ActivityMap map = Robolectric.buildActivity(ActivityMap.class, Shared.createMapIntent(RuntimeEnvironment.getApplication())).setup().get();
        // the map offers the current region's updates; the user closes them and picks the other region's download
        offeredUpdates(map).dismiss();
        Host.idle();
        shadowOf(map).clickMenuItem(R.id.action_select_region);
        Host.idle();
        ListView list = ((android.app.DialogFragment) map.getFragmentManager().findFragmentByTag("SelectTag")).getDialog().findViewById(R.id.list);
        list.getAdapter().getView(position(list, "olympus"), null, list).findViewById(R.id.imgDownload).performClick();
        ((AlertDialog) offeredUpdates(map).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertGuideFiledUnderOlympusOnly();
    }

    /** Samaria bought (the start screen's check of the purchases makes it a region the user may choose), olympus chosen too. */
    private ActivityStart startWithTwoRegions() throws Exception {
        Host.bindServices();
        catalogue();
        BillingClient.markPurchased("region_samaria");
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        waitFor(() -> AppBase.instance().getAppImplementation().getTags(start, true).get("samaria") != null);
        Shared.getConfig().selectedTags().add("olympus");
        Shared.getConfig().selectedTags().add("samaria");
        return start;
    }

    private static int position(ListView regions, String tag) {
        for (int i = 0; i < regions.getAdapter().getCount(); i++)
            if (regions.getAdapter().getItem(i) != null && ((AdventureTag) regions.getAdapter().getItem(i)).getTag().equals(tag))
                return i;
        return -1;
    }

    /** Once the download ends, olympus's guide text is filed under its own id and samaria has no user data. */
    private static void assertGuideFiledUnderOlympusOnly() throws Exception {
        SelectedTags tags = Shared.getConfig().selectedTags();
        waitFor(() -> !DialogDownload.isRunning() && started(AdventureServiceToponavigator.class));
        File info = new File(Storage.getInfoPath());
        assertTrue(text(new File(info, "user_" + tags.getTag("olympus").getId() + ".dat")).contains("The highest mountain of Greece"));
        assertFalse(new File(info, "user_" + tags.getTag("samaria").getId() + ".dat").exists());
    }

    // The map checks the region's versions and offers the updates it found.
    @Test
    public void mapOffersRegionUpdates() throws Exception {
        // the permissions are granted, so the map asks for none beside the offer
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        ActivityMap map = olympusMap();
        DialogFragment updates = offeredUpdates(map);
        assertTrue(requested("POST versions.example/wms/mobileApps/dataVersion.php?tag=olympus"));
        assertTrue(text(Storage.getCacheFile("olympus_version")).contains("\"data\":{\"v\":4"));
        // guide, trails, map and manual
        assertEquals(4, ((ListView) updates.getDialog().findViewById(R.id.list)).getAdapter().getCount());

        // the system recreates the map while the offer is open: the offer comes back
        Bundle state = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(map, state);
        ActivityMap restored = Robolectric.buildActivity(ActivityMap.class, map.getIntent()).setup(state).get();
        assertEquals(4, ((ListView) offeredUpdates(restored).getDialog().findViewById(R.id.list)).getAdapter().getCount());
    }

    private static DialogFragment offeredUpdates(ActivityMap map) throws InterruptedException {
        waitFor(() -> map.getSupportFragmentManager().findFragmentByTag("SelectUpdates") != null);
        return (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("SelectUpdates");
    }

    // Accepting the updates downloads the region's guide (book and photo list) and the user manual.
    @Test
    public void acceptedUpdatesBringGuideAndManual() throws Exception {
        ActivityMap map = olympusMap();
        ((AlertDialog) offeredUpdates(map).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> requested("GET downloads.example/topoguide_apps/user_manual/user_manual_el.dat") && !DialogDownload.isRunning());
        File info = new File(Storage.getInfoPath());
        for (String lang : new String[]{"en", "el"}) {
            assertTrue(requested("GET downloads.example/topoguide_apps/olympus/olympus_1_normal_" + lang + ".dat"));
            assertTrue(new File(info, "olympus_normal_" + lang + ".dat").length() > 100);
            assertTrue(text(new File(info, "olympus_normal_" + lang + ".pics")).contains("-----olympus_mytikas.jpg#"));
            assertTrue(new File(Storage.getDataPath(), "user_manual_" + lang + ".dat").length() > 100);
        }
        // the guide's photos wait for the background service
        assertTrue(AppBase.instance().getPhotos().stream().anyMatch(p -> p.getKey().contains("olympus_refuge.jpg")));
        assertEquals(2, Database.createSettings().getInt("prefs_version_help"));
    }

    // The background service fetches each trail's details and photos, the POIs along it and the region's files.
    @Test
    public void adventureServiceFetchesDetailsPhotosPoisAndFiles() throws Exception {
        catalogue();
        Shared.getConfig().selectedTags().add("olympus");
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        // the data of the region, as the download dialog gets it before it starts the service
        Version.setApplicationTag("olympus");
        Version.setApplicationId(100);
        new Downloader(start).download(true);
        waitFor(() -> !DialogDownload.isRunning() && started(AdventureServiceToponavigator.class));
        run(AdventureServiceToponavigator.class);
        waitFor(() -> !AdventureService.isRunning());
        assertEquals(2, requests().stream().filter(r -> r.startsWith("GET adventures.example/php/read_adventure.php?name=olympus%2F")).count());
        assertEquals(2, requests().stream().filter(r -> r.startsWith("POST 203.0.113.10/wms/mobileApps/getPoisOfPath.php")
                && r.contains("\"coordinates\":[[")).count());
        // the stored trail, as the app reads it back: details with the points, photos, POIs
        Adventure summit = new Adventure(1002L);
        assertTrue(summit.hasDetails());
        assertEquals(7, summit.getPoints().size());
        assertEquals(1, summit.getPhotos().size());
        // the POIs along the path came from the path service, with the app's own type prefix
        assertTrue(summit.getActivities().get(0).getPois().stream().anyMatch(p -> p.getName().equals("Mytikas") && p.getType().equals("POI_1")));
        assertTrue(Adventure.getAdventurePhoto(summit.getPhotos().get(0), false).length() > 0);
        // the region's files, listed with the trails
        assertTrue(text(new File(Storage.getInfoPath(), "100_olympus_trails.txt")).contains("Mount Olympus"));
        // then the region's map
        assertTrue(started(TileDownloadServiceToponavigator.class));
    }

    // The map's download action fetches the region's zipped tiles and stores them in the map's tile store.
    @Test
    public void mapDownloadStoresRegionTiles() throws Exception {
        ActivityMap map = olympusMap();
        waitFor(() -> Storage.getCacheFile("olympus_version").exists());
        shadowOf(map).clickMenuItem(R.id.action_map_download);
        run(TileDownloadServiceToponavigator.class);
        // the main thread's clock stands while the download ends, so the map's look for the next download waits
        for (int i = 0; i < 400 && TileDownloadService.isRunning(); i++)
            Thread.sleep(25);
        assertTrue(requested("GET downloads.example/topoguide_apps/olympus/map/olympus_en.zip"));
        TnMapStorage storage = new TnMapStorage();
        sollerix.lib.maps.map.lib.MapItem item = MapSource.instance().getMap(Preferences.getMapName());
        // Mytikas lies inside the area, the Samaria gorge outside it
        assertNotNull(storage.readFileFromDisc(item, tile(22.3586, 40.0856)));
        assertNull(storage.readFileFromDisc(item, tile(23.9651, 35.2502)));
        assertTrue(TileDownloadProgress.isCompleted());
        // the user leaves the map as the download ends, before the map's look for the next download runs
        endMap();
        Host.idle();
    }

    // The vector map service stores the map file in the vector folder and makes it the default map.
    @Test
    public void vectorMapDownloaderStoresMap() throws Exception {
        AppBase.instance().init();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VectorMapDownloader.class)
                .putExtra(VectorMapDownloader.ARGS_VERSION, 3).putExtra(VectorMapDownloader.ARGS_REMOTE_FILE, "olympus.map")
                .putExtra(VectorMapDownloader.ARGS_MAP_NAME, "greece");
        VectorMapDownloader service = Robolectric.buildService(VectorMapDownloader.class, intent).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        File map = new File(Vector.getPath(), "greece.map");
        assertTrue(text(map).startsWith("mapsforge binary OSM"));
        assertTrue(requested("GET maps.example/files/olympus.map"));
        assertNotNull(Vector.getDefaultMap());
        assertEquals(3, Preferences.instance().getInt("vector_default_map_version", 0));

        // a name leaving the vector folder or a missing version downloads nothing
        int before = requests().size();
        for (Intent bad : new Intent[]{new Intent(intent).putExtra(VectorMapDownloader.ARGS_MAP_NAME, "../greece2"),
                new Intent(intent).putExtra(VectorMapDownloader.ARGS_VERSION, 0)})
            assertTrue(shadowOf(Robolectric.buildService(VectorMapDownloader.class, bad).create().startCommand(0, 2).get()).isStoppedBySelf());
        Host.idle();
        assertEquals(before, requests().size());
        assertFalse(new File(Vector.getPath(), "../greece2.map").exists());
    }

    // A region the server does not know: the download dialog ends in the map's error message and nothing is stored.
    @Test
    public void unknownRegionEndsInDownloadError() throws Exception {
        Host.bindServices();
        // the bundled catalogue's area, which the server has never heard of
        Shared.getConfig().selectedTags().add("greece_olympus");
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        start.onStartMenuClick(R.id.actions_adventures_download);
        Host.follow(start);
        waitFor(() -> requested("GET geodata.example/topoguidemap/php/get_adventures_by_tag_android.php?tag=greece_olympus")
                && !DialogDownload.isRunning());
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("404"));
        assertFalse(Storage.getAdventuresFile().exists());
        assertFalse(started(AdventureServiceToponavigator.class));
    }
}
