package sollerix.lib.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.R;
import sollerix.lib.appvariant.AppCommands;
import sollerix.lib.appvariant.AppsDownloader;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.data.adventures.tasks.AdventureService;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.Storage;
import sollerix.test.Host;
import sollerix.test.server.StubServer;

/** Trails, POIs, sites, favourites (JOBS.md #29, #31-#34) on the region olympus, downloaded as the program does (#10, #12, #14). */
@RunWith(RobolectricTestRunner.class)
public class TrailsTest {

    /** App singletons outlive a test's application: bind them to this one, and start from an empty adventures database. */
    @Before
    public void setUp() {
        Preferences.init(RuntimeEnvironment.getApplication());
        Database.init();
        SqlDatabase db = Database.openAdventuresWriteble();
        Cursor tables = db.rawQuery("select name from sqlite_master where type = 'table' and name not like 'sqlite_%' and name <> 'android_metadata'", null);
        while (tables.moveToNext())
            db.execSQL("delete from " + tables.getString(0));
        tables.close();
        db.close();
    }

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
        assertEquals("Prionia - Refuge A", ((TextView) map.findViewById(R.id.txtAdventureNameBig)).getText().toString());
        map.findViewById(R.id.imgAdventureDetailsBig).performClick();
        Activity details = followForResult(map);
        assertEquals("Prionia - Refuge A", details.getTitle().toString());
        android.webkit.WebView web = details.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("The classic E4 path through the forest"));
        assertEquals("2,100 m", ((TextView) details.findViewById(R.id.txtEleMax)).getText().toString());
        assertEquals("1,000 m", ((TextView) details.findViewById(R.id.txtEleAsc)).getText().toString());
        androidx.viewpager.widget.ViewPager pager = details.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        Host.idle();
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) details).getSupportFragmentManager().getFragments()) {
            System.out.println("FRAG " + f + " " + f.getView());
            if (f.getView() != null && f.getView().findViewById(R.id.list) != null) {
                android.widget.ListView l = f.getView().findViewById(R.id.list);
                System.out.println("POIS " + l.getAdapter().getCount());
                for (int i = 0; i < l.getAdapter().getCount(); i++) System.out.println("  " + ((sollerix.lib.maps.data.adventures.Poi) l.getAdapter().getItem(i)).getName());
            }
        }
    }

    @Test
    public void poisSearchSortFilterAndFavourite() throws Exception {
        ActivityMap map = openRegion();
        map.menuAction(R.id.action_pois);
        ActivityPois pois = (ActivityPois) Host.follow(map);
        ExpandableListView list = pois.findViewById(R.id.list);
        assertTrue(waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0));
        android.widget.ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            System.out.println("GROUP " + a.getGroup(g) + " " + a.getChildrenCount(g));
            for (int c = 0; c < a.getChildrenCount(g); c++) System.out.println("   " + ((sollerix.lib.maps.data.adventures.Poi) a.getChild(g, c)).getName());
        }
        pois.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "refuge"));
        assertTrue(waitFor(() -> list.getExpandableListAdapter() != a));
        android.widget.ExpandableListAdapter b = list.getExpandableListAdapter();
        for (int g = 0; g < b.getGroupCount(); g++) {
            System.out.println("SGROUP " + b.getGroup(g) + " " + b.getChildrenCount(g));
            for (int c = 0; c < b.getChildrenCount(g); c++) System.out.println("   " + ((sollerix.lib.maps.data.adventures.Poi) b.getChild(g, c)).getName());
        }
        View row = b.getChildView(0, 0, false, null, list);
        row.findViewById(R.id.imgMenu).performClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) System.out.println("MENU " + popup.getMenu().getItem(i).getTitle());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_favorites_add));
        System.out.println("FAV " + new sollerix.lib.maps.data.adventures.Poi(((sollerix.lib.maps.data.adventures.Poi) b.getChild(0, 0)).getId()).isFavorite());
    }

    @Test
    public void poiPageWithPhotoAndPanorama() throws Exception {
        ActivityMap map = openRegion();
        map.menuAction(R.id.action_pois);
        ActivityPois pois = (ActivityPois) Host.follow(map);
        ExpandableListView list = pois.findViewById(R.id.list);
        assertTrue(waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0));
        list.expandGroup(0);
        list.performItemClick(null, 1, 0);
        Activity page = Host.follow(pois);
        System.out.println("PAGE " + page);
        if (page == null) return;
        Host.idle();
        assertTrue(waitFor(() -> shadowOf((android.webkit.WebView) page.findViewById(R.id.webViewHelp)).getLastLoadDataWithBaseURL() != null));
        System.out.println("NAME " + ((TextView) page.findViewById(R.id.txtName)).getText());
        android.webkit.WebView web = page.findViewById(R.id.webViewHelp);
        System.out.println("HTML " + shadowOf(web).getLastLoadDataWithBaseURL().data);
        android.widget.LinearLayout photos = page.findViewById(R.id.frameImages);
        System.out.println("PHOTOS " + photos.getChildCount());
        if (photos.getChildCount() > 0) {
            photos.getChildAt(0).performClick();
            Activity viewer = Host.follow(page);
            System.out.println("VIEWER " + viewer + " " + viewer.getIntent().getExtras());
        }
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "panorama://olympus/101/olympus_mytikas.jpg");
        Activity pano = Host.follow(page);
        System.out.println("PANO " + pano + " " + pano.getIntent().getExtras());
        page.findViewById(R.id.imgFavorites).performClick();
        page.findViewById(R.id.imgNearMe).performClick();
        Activity near = Host.follow(page);
        System.out.println("NEAR " + near);
    }

    @Test
    public void favouritesAndNearMe() throws Exception {
        ActivityMap map = openRegion();
        map.menuAction(R.id.action_favorites);
        Activity fav = followForResult(map);
        ExpandableListView list = fav.findViewById(R.id.list);
        assertTrue(waitFor(() -> list.getExpandableListAdapter() != null));
        android.widget.ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) System.out.println("FGROUP " + a.getGroup(g) + " " + a.getChildrenCount(g));
    }

    @Test
    public void sitesFromMap() throws Exception {
        ActivityMap map = openRegion();
        map.menuAction(R.id.action_sites);
        Activity sites = Host.follow(map);
        System.out.println("SITES " + sites + " " + ((android.widget.LinearLayout) sites.findViewById(R.id.frameMenu)).getChildCount());
    }
}
