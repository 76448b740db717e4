package sollerix.lib.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityStart;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.Storage;
import sollerix.lib.store.LicensingService;
import sollerix.test.Host;
import sollerix.test.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Host.idle();
            Thread.sleep(20);
        }
    }

    /** Runs the service of that class that the app started last, as the host would. */
    private static <T extends android.app.Service> T run(Class<T> type) {
        Intent intent, found = null;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(type.getName()))
                found = intent;
        assertNotNull(type.getSimpleName() + " started", found);
        return Robolectric.buildService(type, found).create().startCommand(0, 1).get();
    }

    private void catalogue() throws Exception {
        Preferences.instance().setShowLicenseAgreement(true);
        Robolectric.buildService(LicensingService.class).create().startCommand(0, 1);
        waitFor(() -> Preferences.instance().getLong("appLoaderTime", 0L) != 0);
        Host.idle();
    }

    @Test
    public void startMenuDownloadsRegion() throws Exception {
        Host.bindServices();
        catalogue();
        Shared.getConfig().selectedTags().add("olympus");
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        waitFor(() -> Storage.getCacheFile("olympus_version").exists());
        start.onStartMenuClick(R.id.actions_adventures_download);
        Activity map = Host.follow(start);
        System.out.println("MAP " + map);
        long t0 = System.currentTimeMillis(); waitFor(() -> !DialogDownload.isRunning() && Storage.getAdventuresFile().exists()); System.out.println("T " + (System.currentTimeMillis() - t0));
        Host.idle();
        System.out.println("ADVS " + new sollerix.lib.maps.data.adventures.Adventures(1).size() + " appid " + Version.getApplicationId());
        { sollerix.lib.db.SqlDatabase db = sollerix.lib.db.Database.openAdventuresReadable(); try { android.database.Cursor c = db.rawQuery("select app_id, web_path from adventures", null); System.out.println("ROWS " + c.getCount()); while (c.moveToNext()) System.out.println("ROW " + c.getInt(0) + " " + c.getString(1)); c.close(); } catch (Throwable e) { e.printStackTrace(System.out); } db.close(); }
        try { org.json.JSONObject j = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(Storage.getAdventuresFile().toPath()))).getJSONObject("advs");
          for (java.util.Iterator<String> it = j.keys(); it.hasNext();) { try { sollerix.lib.maps.data.adventures.Adventure a = new sollerix.lib.maps.data.adventures.Adventure(j.getJSONObject(it.next())); System.out.println("ADV " + a.getId() + " " + a.getWebPath()); } catch (Throwable e) { e.printStackTrace(System.out); } } } catch (Exception e) { e.printStackTrace(System.out); }
        android.app.Service svc = run(sollerix.topoguide.greece.AdventureServiceToponavigator.class);
        System.out.println("SVC " + svc);
        waitFor(() -> !sollerix.lib.maps.data.adventures.tasks.AdventureService.isRunning());
        System.out.println("T " + (System.currentTimeMillis() - t0));
        System.out.println("REQ " + StubServer.requests());
        for (File f : Storage.getAdventuresFile().getParentFile().getParentFile().listFiles()) System.out.println("F " + f + " " + java.util.Arrays.toString(f.list()));
        for (File f : new File(Storage.getAdventuresFile().getParentFile(), "photos").listFiles()) System.out.println("F " + f + " " + java.util.Arrays.toString(f.list()));
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) System.out.println("NEXT " + next + " " + next.getExtras());
    }
}
