package sollerix.lib.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.Surface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AppCommands;
import sollerix.lib.appvariant.AppsDownloader;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.help.AppInfoFragment;
import sollerix.lib.maps.data.adapters.FavoriteListItem;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureListItem;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.tasks.AdventureManager;
import sollerix.lib.maps.data.adventures.tasks.AdventureService;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.Storage;
import sollerix.lib.utils.Orientation;
import sollerix.test.Host;
import sollerix.test.server.StubServer;

/**
 * Trails, POIs, favourites and sites on the region olympus, whose trails, POIs, guide, details and photos
 * are downloaded as the program does.
 */
@RunWith(RobolectricTestRunner.class)
public class TrailsTest {

    /** App singletons outlive a test's application: bind them to this one, and start from an empty adventures database. */
    @Before
    public void setUp() {
        Preferences.init(RuntimeEnvironment.getApplication());
        Shared.getConfig().selectedTags().load();
        Shared.getConfig().selectedTags().removeVersion("olympus");
        AdventureManager.init();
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
     * The catalogue refresh, then the region olympus opened from the start screen's drawer: the map downloads its trails, POIs and
     * guide, then the adventure service the trails' details and the photos. Returns the map.
     */
    private static ActivityMap openRegion() throws Exception {
        Host.bindServices();
        Preferences.instance().setShowLicenseAgreement(true);
        new AppsDownloader(null).download();
        assertTrue(waitFor(() -> new File(Storage.getAppsXmlPath()).exists()));
        Host.idle();
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        start.onMenuClicked(AppCommands.ACTION_REGION, "olympus");
        // the region's versions (asked for by the start menu) are known before the map starts the download
        assertTrue(waitFor(() -> Storage.getCacheFile("olympus_version").exists()));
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

    private static ActivityPois openPois(ActivityMap map) throws Exception {
        map.menuAction(R.id.action_pois);
        ActivityPois pois = (ActivityPois) Host.follow(map);
        ExpandableListView list = pois.findViewById(R.id.list);
        assertTrue(waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0));
        return pois;
    }

    /** Group and child of the POI with this name in the list as shown. */
    private static int[] find(ExpandableListAdapter a, String name) {
        for (int g = 0; g < a.getGroupCount(); g++)
            for (int c = 0; c < a.getChildrenCount(g); c++)
                if (name.equals(((Poi) a.getChild(g, c)).getName()))
                    return new int[]{g, c};
        throw new AssertionError(name + " not listed");
    }

    private static boolean isFavorite(long poiId) {
        return new Poi(poiId).isFavorite();
    }

    // the map's trails of the area -> the chosen trail on the map -> its details: description, statistics, POIs
    @Test
    public void trailsOfMapAreaAndDetails() throws Exception {
        ActivityMap map = openRegion();
        map.menuAction(R.id.action_adventures);
        Activity list = followForResult(map);
        assertNotNull(list.getIntent().getExtras().get("lat_min"));
        ExpandableListView view = list.findViewById(R.id.list);
        assertTrue(waitFor(() -> view.getAdapter() != null));
        // the sub-region, then its two trails
        assertEquals(3, view.getAdapter().getCount());
        view.performItemClick(null, 1, 0);
        handBack(map, list);
        assertEquals("Prionia - Refuge A", ((TextView) map.findViewById(R.id.txtAdventureNameBig)).getText().toString());

        map.findViewById(R.id.imgAdventureDetailsBig).performClick();
        Activity details = followForResult(map);
        assertEquals("Prionia - Refuge A", details.getTitle().toString());
        WebView web = details.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("The classic E4 path through the forest"));
        // the points' elevations: 1100 m to 2100 m, climbing all the way
        assertEquals("2,100 m", ((TextView) details.findViewById(R.id.txtEleMax)).getText().toString());
        assertEquals("1,100 m", ((TextView) details.findViewById(R.id.txtEleMin)).getText().toString());
        assertEquals("1,000 m", ((TextView) details.findViewById(R.id.txtEleAsc)).getText().toString());
        assertEquals("2/5", ((TextView) details.findViewById(R.id.txtDifficulty)).getText().toString());
        ((ViewPager) details.findViewById(R.id.pager)).setCurrentItem(2);
        Host.idle();
        ListView pois = null;
        for (Fragment f : ((FragmentActivity) details).getSupportFragmentManager().getFragments())
            if (f.getView() instanceof ListView)
                pois = (ListView) f.getView();
        assertNotNull(pois);
        // the trail's own POIs, and those along its path (the same two here)
        java.util.Set<String> names = new java.util.TreeSet<>();
        for (int i = 0; i < pois.getAdapter().getCount(); i++)
            names.add(((Poi) pois.getAdapter().getItem(i)).getName());
        assertEquals("[Prionia spring, Spilios Agapitos refuge]", names.toString());

        // the trail as a favourite, stored for the map
        details.findViewById(R.id.imgFavorites).performClick();
        assertTrue(new sollerix.lib.maps.data.adventures.Adventure(1001).isFavorite());
    }

    // the POIs of the region by category; search, distance from the GPS fix, hide all (filter dialog), favourite
    @Test
    public void poisSearchFilterAndFavourite() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityMap map = openRegion();
        ActivityPois pois = openPois(map);
        ExpandableListView list = pois.findViewById(R.id.list);
        ExpandableListAdapter all = list.getExpandableListAdapter();
        assertEquals(4, all.getGroupCount());
        find(all, "Mytikas");
        find(all, "Litochoro");

        // a fix at Prionia: the spring's row shows its distance
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.0790);
        here.setLongitude(22.4279);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf(pois.getSystemService(LocationManager.class)).simulateLocation(here);
        Host.idle();
        int[] spring = find(all, "Prionia spring");
        TextView distance = all.getChildView(spring[0], spring[1], false, null, list).findViewById(R.id.txtDistance);
        assertEquals(View.VISIBLE, distance.getVisibility());
        assertTrue(distance.getText().toString(), distance.getText().toString().matches("\\d\\d m"));

        pois.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "refuge"));
        assertTrue(waitFor(() -> list.getExpandableListAdapter() != all));
        ExpandableListAdapter found = list.getExpandableListAdapter();
        assertEquals(1, found.getGroupCount());
        assertEquals(1, found.getChildrenCount(0));
        Poi refuge = (Poi) found.getChild(0, 0);
        assertEquals("Spilios Agapitos refuge", refuge.getName());

        found.getChildView(0, 0, false, null, list).findViewById(R.id.imgMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_favorites_add));
        assertTrue(isFavorite(refuge.getId()));

        // the filter dialog hides every category on the map
        pois.onAction(R.id.actions_pois_filter);
        Host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.actions_pois_hideall).performClick();
        Host.idle();
        for (int g = 0; g < all.getGroupCount(); g++)
            assertFalse(((sollerix.lib.maps.data.adventures.PoiCategory) all.getGroup(g)).isVisible());
    }

    // a POI's page from the list: its text, photo (-> image viewer), panorama link, favourite, near me
    @Test
    public void poiPageWithPhotoAndPanorama() throws Exception {
        ActivityMap map = openRegion();
        ActivityPois pois = openPois(map);
        ExpandableListView list = pois.findViewById(R.id.list);
        int[] peak = find(list.getExpandableListAdapter(), "Mytikas");
        list.expandGroup(peak[0]);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(peak[0], peak[1])), 0);
        Activity page = Host.follow(pois);
        assertTrue(page instanceof ActivityLinkPoi);
        WebView web = page.findViewById(R.id.webViewHelp);
        assertTrue(waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
        assertEquals("Mytikas", ((TextView) page.findViewById(R.id.txtName)).getText().toString());
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("2918 m"));

        LinearLayout photos = page.findViewById(R.id.frameImages);
        assertEquals(1, photos.getChildCount());
        photos.getChildAt(0).performClick();
        Activity viewer = Host.follow(page);
        assertTrue(viewer instanceof ActivityImageViewer);
        assertTrue(viewer.getIntent().getStringExtra("image_filename").endsWith("olympus_mytikas.jpg_p"));

        Matcher panorama = Pattern.compile("panorama://[^\"]+").matcher(html);
        assertTrue(panorama.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, panorama.group());
        Activity pano = Host.follow(page);
        assertTrue(pano instanceof ActivityPanorama);
        assertEquals("olympus/101/olympus_mytikas.jpg", pano.getIntent().getStringExtra(ActivityPanorama.ARGS_IMAGE_PANORAMA));

        long id = ((Poi) list.getExpandableListAdapter().getChild(peak[0], peak[1])).getId();
        assertFalse(isFavorite(id));
        page.findViewById(R.id.imgFavorites).performClick();
        assertTrue(isFavorite(id));

        page.findViewById(R.id.imgNearMe).performClick();
        Intent near = shadowOf(page).getNextStartedActivity();
        assertEquals(ActivityFavorites.class.getName(), near.getComponent().getClassName());
        assertTrue(near.getBooleanExtra("is_near", false));
        assertEquals(40.0856, near.getDoubleExtra("latitude", 0), 1e-6);
    }

    // favourites (the POI starred in the POI list) from the drawer; near me: what lies within 2 km of the GPS fix
    @Test
    public void favouritesAndNearMe() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityMap map = openRegion();
        ActivityPois pois = openPois(map);
        ExpandableListView poiList = pois.findViewById(R.id.list);
        int[] peak = find(poiList.getExpandableListAdapter(), "Mytikas");
        pois.addToFavorites(((Poi) poiList.getExpandableListAdapter().getChild(peak[0], peak[1])).getId());

        map.menuAction(R.id.action_favorites);
        assertEquals(Arrays.asList("Mytikas"), listed(followForResult(map), 0));

        // at Prionia: the spring 40 m away and the trail that starts there; the peak, 6 km away, is not near
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.0790);
        here.setLongitude(22.4279);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf(map.getSystemService(LocationManager.class)).simulateLocation(here);
        Host.idle();
        map.menuAction(R.id.action_nearme);
        Activity near = Host.follow(map);
        assertEquals(Arrays.asList("Prionia spring"), listed(near, 0));
        assertEquals(Arrays.asList("Prionia - Refuge A"), listed(near, 1));

        // the trail's summary stays open when the system recreates the screen
        ActivityController<ActivityFavorites> screen = Robolectric.buildActivity(ActivityFavorites.class, near.getIntent()).setup();
        screen.get().onShowInfo(new Adventure(1001L));
        Host.idle();
        screen.recreate();
        Host.idle();
        assertTrue(((android.app.DialogFragment) screen.get().getFragmentManager().findFragmentByTag("Adventure")).getDialog().isShowing());

        // the rows' arrows turn by the compass heading; with the screen in landscape the display's quarter turn counts once
        float[] heading = {0};
        Orientation compass = new Orientation(near, degrees -> heading[0] = degrees, 0);
        shadowOf(near.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        SensorManager sensors = near.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        compass.start();
        for (int i = 0; i < 200; i++)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION)).setValues(new float[] {0, 0, 0}).build());
        assertEquals(90, heading[0], 0.5);
    }

    /** The real rows of a group of the favourites screen. */
    private static List<String> listed(Activity favorites, int group) throws Exception {
        ExpandableListView list = favorites.findViewById(R.id.list);
        assertTrue(waitFor(() -> list.getExpandableListAdapter() != null));
        List<String> names = new ArrayList<>();
        for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(group); c++) {
            FavoriteListItem item = (FavoriteListItem) list.getExpandableListAdapter().getChild(group, c);
            if (!item.isDummy())
                names.add(item.getText());
        }
        return names;
    }

    // the sites screen from the map; this variant is not a sites app, so the region download fetches no sites and none are listed
    @Test
    public void sitesFromMap() throws Exception {
        ActivityMap map = openRegion();
        map.menuAction(R.id.action_sites);
        Activity sites = Host.follow(map);
        assertTrue(sites instanceof ActivitySites);
        assertEquals(0, ((LinearLayout) sites.findViewById(R.id.frameMenu)).getChildCount());
        for (String request : StubServer.requests())
            assertFalse(request, request.endsWith("/olympus.xml"));
    }

    /** The text of the guide pages that the screen's pager holds. */
    private static String pages(Activity info) {
        StringBuilder text = new StringBuilder();
        for (Fragment f : ((FragmentActivity) info).getSupportFragmentManager().getFragments())
            if (f.getView() != null && f.getView().findViewById(R.id.webViewHelp) != null) {
                ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) f.getView().findViewById(R.id.webViewHelp)).getLastLoadDataWithBaseURL();
                if (page != null)
                    text.append(page.data);
            }
        return text.toString();
    }

    // the region guide from the start menu: the downloaded book of the region, one page for each header, with its links
    @Test
    public void regionGuide() throws Exception {
        openRegion();
        ActivityStart start = ActivityStart.instance();
        start.onStartMenuClick(R.id.action_app_info);
        Activity info = Host.follow(start);
        assertTrue(info instanceof sollerix.lib.help.ActivityAppInfo);
        String book = pages(info);
        assertTrue(book.contains("The highest mountain of Greece, with trails from Prionia up to Mytikas."));
        assertTrue(book.contains("<a href=\"poi://101\">Mytikas</a>"));
        assertTrue(book.contains("<a href=\"photo://olympus_mytikas.jpg\">Mytikas</a>"));
        // its Trails page lists the region's stored trails
        ListView trails = null;
        for (Fragment f : ((FragmentActivity) info).getSupportFragmentManager().getFragments())
            if (f instanceof AppInfoFragment && ((AppInfoFragment) f).getKey().equals("paths"))
                trails = f.getView().findViewById(R.id.list);
        ListView list = trails;
        assertTrue(waitFor(() -> list.getAdapter() != null));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((AdventureListItem) list.getAdapter().getItem(i)).getAdventure() != null)
                names.add(((AdventureListItem) list.getAdapter().getItem(i)).getAdventure().getName());
        assertEquals(Arrays.asList("Prionia - Refuge A", "Refuge A - Mytikas"), names);
        // a gif:// link whose frames are not on the device opens the viewer (no endless search for a frame)
        WebView web = null;
        for (Fragment f : ((FragmentActivity) info).getSupportFragmentManager().getFragments())
            if (web == null && f.getView() != null)
                web = f.getView().findViewById(R.id.webViewHelp);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "gif://olympus_none/3/jpg/500");
        assertTrue(Host.follow(info) instanceof ActivityImageViewer);
    }

    // the user manual (help) from the start screen's menu, downloaded with the region
    @Test
    public void userManual() throws Exception {
        openRegion();
        ActivityStart start = ActivityStart.instance();
        start.onMenuClicked(AppCommands.ACTION_HELP, null);
        Activity help = Host.follow(start);
        assertTrue(help instanceof sollerix.lib.help.ActivityAppInfo);
        assertTrue(help.getIntent().getBooleanExtra("appHelp", false));
        String manual = pages(help);
        assertTrue(manual.contains("Choose your areas in <b>My regions</b>, then download their trails, guide and map."));
        assertFalse(manual.contains("poi://"));
    }
}
