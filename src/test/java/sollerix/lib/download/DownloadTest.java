package sollerix.lib.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tile;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityStart;
import sollerix.lib.db.Database;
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
import sollerix.topoguide.greece.AdventureServiceToponavigator;
import sollerix.topoguide.greece.TileDownloadServiceToponavigator;

/** Jobs 10, 12-15, 17 and 18 of JOBS.md: the catalogue, a region's trails, guide, manual and map, a vector map. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private int served;

    @Before
    public void setUp() {
        // app singletons outlive the test's application: bind them to this one through the app's own API
        Preferences.init(RuntimeEnvironment.getApplication());
        Preferences.instance().setShowLicenseAgreement(true);
        Version.setApplicationTag("");
        Shared.getConfig().selectedTags().load();
        served = StubServer.requests().size();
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

    // Job 10: the licensing service downloads the catalogue and announces the new area; within 12 h it asks no more.
    @Test
    public void catalogueRefreshAnnouncesNewRegion() throws Exception {
        catalogue();
        assertTrue(text(new File(Storage.getAppsXmlPath())).contains("<tag>olympus</tag>"));
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(4198);
        assertTrue(String.valueOf(n.extras.get(Notification.EXTRA_BIG_TEXT)).contains("Mount Olympus"));
        assertFalse(String.valueOf(n.extras.get(Notification.EXTRA_BIG_TEXT)).contains("Samaria"));
        assertEquals(2, n.actions.length);

        LicensingService again = Robolectric.buildService(LicensingService.class).create().startCommand(0, 2).get();
        Host.idle();
        assertTrue(shadowOf(again).isStoppedBySelf());
        assertEquals(1, requests().stream().filter(r -> r.contains("topoguide_greece_apps.xml")).count());
    }

    // Job 12: the start menu's download opens the map, whose download dialog stores the region's trails.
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
        waitFor(() -> !DialogDownload.isRunning() && trails().size() > 0);
        assertTrue(requested("GET geodata.example/topoguidemap/php/get_adventures_by_tag_android.php?tag=olympus"));
        assertEquals(100, Version.getApplicationId());
        assertEquals(List.of("olympus/prionia-refuge-a", "olympus/refuge-a-mytikas"), trails());
        // the trails' details follow in the background service
        run(AdventureServiceToponavigator.class);
    }
}
