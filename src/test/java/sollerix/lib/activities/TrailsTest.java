package sollerix.lib.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.R;
import sollerix.lib.appvariant.AppCommands;
import sollerix.lib.appvariant.AppsDownloader;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.data.adventures.tasks.AdventureService;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.Storage;
import sollerix.test.Host;
import sollerix.test.server.StubServer;

/** Trails, POIs, sites, favourites (JOBS.md #29, #31-#34) on the region olympus, downloaded as the program does (#10, #12, #14). */
@RunWith(RobolectricTestRunner.class)
public class TrailsTest {

    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Host.idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /**
     * The catalogue refresh, then the region olympus opened from the start screen's drawer: the map downloads its trails and POIs,
     * then the adventure service their details and photos. Returns the map.
     */
    private static ActivityMap openRegion() throws Exception {
        Host.bindServices();
        Preferences.instance().setShowLicenseAgreement(true);
        new AppsDownloader(null).download();
        assertTrue(waitFor(() -> new File(Storage.getAppsXmlPath()).exists()));
        Host.idle();
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        start.onMenuClicked(AppCommands.ACTION_REGION, "olympus");
        ActivityMap map = (ActivityMap) Host.follow(start);
        assertTrue(waitFor(() -> new Adventures(true).size() == 2));
        android.app.Service service;
        do {
            service = Host.runStartedService();
        } while (service != null && !(service instanceof AdventureService));
        assertNotNull(service);
        assertTrue(waitFor(() -> !AdventureService.isRunning()));
        return map;
    }

    /** The screen that from opened for a result, as the host starts it. */
    private static Activity followForResult(Activity from) throws Exception {
        Activity next = Host.follow(from);
        shadowOf(next).setCallingActivity(from.getComponentName());
        return next;
    }

    /** Hands the result of a finished screen back to the one that opened it, as the host does. */
    private static void handBack(Activity from, Activity done) {
        assertTrue(done.isFinishing());
        shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        Host.idle();
    }

    @Test
    public void trailsOfMapAreaAndDetails() throws Exception {
        ActivityMap map = openRegion();
        map.menuAction(R.id.action_adventures);
        Activity list = followForResult(map);
        ExpandableListView view = list.findViewById(R.id.list);
        assertTrue(waitFor(() -> view.getAdapter() != null));
        // one sub-region, then its two trails
        assertEquals(3, view.getAdapter().getCount());
        view.performItemClick(null, 1, 0);
        handBack(map, list);
        String name = ((TextView) map.findViewById(R.id.txtAdventureNameBig)).getText().toString();
        System.out.println("NAME " + name);
        map.findViewById(R.id.imgAdventureDetailsBig).performClick();
        Activity details = followForResult(map);
        System.out.println("TITLE " + details.getTitle());
        Host.idle();
        android.webkit.WebView web = details.findViewById(R.id.webView);
        System.out.println("WEB " + shadowOf(web).getLastLoadDataWithBaseURL().data);
        for (int id : new int[]{R.id.txtDist2d, R.id.txtEleMax, R.id.txtEleMin, R.id.txtEleAsc, R.id.txtAscentTime, R.id.txtDifficulty}) {
            TextView t = details.findViewById(id);
            System.out.println("STAT " + (t == null ? null : t.getText()));
        }
        android.widget.ListView pois = null;
        androidx.viewpager.widget.ViewPager pager = details.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        Host.idle();
        System.out.println("PAGES " + pager.getChildCount());
    }
}
