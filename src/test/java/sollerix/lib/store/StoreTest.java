/*
 * Drives the store's purchase flows end to end under Robolectric, against a billing client whose
 * purchases the tests set with markPurchased and reset with clearPurchases. Each test reaches the
 * start screen through start(). start() clears the once-a-day purchase-check stamp and waits until
 * the check writes today's day of year back. By then the check has stored the SKU list under
 * "sku_items" and one "~"-separated record per SKU, which purchased() reads. openRegionSkus and
 * then buyButton walk from the store to the region's SKU screen, each following the activity the
 * previous step started. Preferences outlive a test, so tearDown empties the stored SKUs.
 */
package sollerix.lib.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityStart;
import sollerix.lib.controls.IStartMenu;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.Storage;
import sollerix.test.Host;
import sollerix.topoguide.greece.ActivityMain;
import sollerix.topoguide.greece.ActivityPurchaseAdventures;
import sollerix.topoguide.greece.ActivityPurchaseRegions;
import sollerix.topoguide.greece.menu.NavigationMenuItem;

/** Store, billing and purchase checks. Paid region of the bundled catalogue: greece_crete_west. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private static final String TAG = "greece_crete_west";
    /**
     * Built from the region tag, so the region's product id here is "region_greece_crete_west";
     * the preference keys below are built from it in turn.
     */
    private static final String SKU = "region_" + TAG;

    @Before
    public void setUp() {
        // With this flag false the main screen opens the licence screen first, as the shortcut
        // test in the tracking tests asserts; true lets the flows here reach their own screens.
        Preferences.instance().setShowLicenseAgreement(true);
    }

    @After
    public void tearDown() {
        // Purchases marked in one test would otherwise make the next test's check see a bought
        // product.
        BillingClient.clearPurchases();
        // the stored SKUs outlive the test: the next one starts with none
        Preferences.instance().setString("sku_items", "");
    }

    /** Runs the main thread and the app's background work until done, for up to 10 s. */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round advances the main looper by 100 ms of simulated time and sleeps 20 ms of real
        // time so background threads can progress; the deadline counts real milliseconds, so a
        // condition that never holds costs about 10 s.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The condition is read once more so callers can assert on the result instead of on a
        // timeout.
        return done.getAsBoolean();
    }

    /** The day stamp of the start menus' purchase check (kept to once a day). */
    private static final String CHECKED = Shared.getConfig().applicationStaticTag() + "_sku_service";

    private static boolean checked() {
        // The stamp is a day of year (1 to 366), so the -1 default and the -1 that start() writes
        // never match and the check counts as not yet run.
        return Preferences.instance().getInt(CHECKED, -1) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    /** The start screen, once its purchase check has stored the store's SKUs. */
    private static ActivityStart start() throws InterruptedException {
        // Without this reset an earlier run on the same day would leave checked() already true,
        // and the wait below would return before the new check stored anything.
        Preferences.instance().setInt(CHECKED, -1);
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        assertTrue(waitFor(StoreTest::checked));
        return start;
    }

    private static boolean purchased() {
        // A missing record reads as "", which splits into one element, so the length test makes an
        // unknown SKU count as not bought; the fourth field is "1" once the purchase is recorded.
        String[] saved = Preferences.instance().getString("sku_setting_" + SKU, "").split("~");
        return saved.length > 3 && saved[3].equals("1");
    }

    /** Regions listed in the start screen's drawer: the ones the user owns or that are free. */
    private static boolean inDrawer(ActivityStart start, String tag) {
        // Every drawer entry is a NavigationMenuItem, so each adapter item is cast to read its
        // tag.
        ListAdapter adapter = ((ListView) start.findViewById(R.id.list_slidermenu)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (tag.equals(((NavigationMenuItem) adapter.getItem(i)).getTag()))
                return true;
        return false;
    }

    /** Store → region → its SKU list, validated by the billing client; returns the SKU screen. */
    private static Activity openRegionSkus(Activity store) throws Exception {
        ListView regions = store.findViewById(R.id.list);
        // The catalogue used here holds a single region, so the wait ends once the list has been
        // filled with exactly that one row.
        assertTrue(waitFor(() -> regions.getAdapter() != null && regions.getAdapter().getCount() == 1));
        // A row built fresh by the adapter, with no recycled view, carries the click listener on
        // its frameMain, which opens the region's SKU screen.
        regions.getAdapter().getView(0, null, regions).findViewById(R.id.frameMain).performClick();
        Activity skus = Host.follow(store);
        assertTrue(skus instanceof ActivityPurchaseAdventures);
        return skus;
    }

    private static View buyButton(Activity skus) throws InterruptedException {
        ListView list = skus.findViewById(R.id.list);
        // the buy button shows once the store has validated the list (TopoNavigator type: no section headers)
        assertTrue(waitFor(() -> skus.findViewById(R.id.frameWait).getVisibility() == View.GONE));
        // Without section headers, position 0 is the region's own SKU row.
        View row = list.getAdapter().getView(0, null, list);
        View buy = row.findViewById(R.id.btnBuy);
        assertEquals(View.VISIBLE, buy.getVisibility());
        return buy;
    }

    @Test
    public void dailyCheckStoresTheStoreSkusAndItsFlags() throws Exception {
        // the start menus check the purchases; region SKUs leave maps, navigation and search to the config
        Shared.getConfig().setStoreStatus(new sollerix.lib.appvariant.Store(false, false, false));
        // The check stored exactly one SKU, so "sku_items" equals the single region SKU with no
        // separator.
        start();
        assertEquals(SKU, Preferences.instance().getString("sku_items", ""));
        assertFalse(purchased());
        assertTrue(Shared.getConfig().productMaps());
        assertFalse(Shared.getConfig().productNavigation());
    }

    @Test
    public void boughtMapsOperationUnlocksMaps() throws Exception {
        // a catalogue that sells the maps operation and an area; unpaid it locks the maps, after the daily check,
        // a relaunch the same day and a visit to the area's SKU screen; paid it is the Maps operation, bought
        Files.write(new File(Storage.getAppsXmlPath()).toPath(), ("<Document><region><tag>greece</tag></region><topoguide>"
                + "<tag>operation_maps</tag><status>paid</status><group>greece</group></topoguide><topoguide><tag>" + TAG
                + "</tag><status>paid</status><group>greece</group></topoguide></Document>").getBytes(StandardCharsets.UTF_8));
        Shared.getConfig().setStoreStatus(new sollerix.lib.appvariant.Store(true, true, true));
        ActivityStart start = start();
        assertFalse(Shared.getConfig().productMaps());
        // a new process: its start-up check reads the stored SKUs
        Shared.getConfig().setStoreStatus(new sollerix.lib.appvariant.Store(true, true, true));
        Robolectric.buildActivity(ActivityMain.class).setup();
        assertFalse(Shared.getConfig().productMaps());
        ((IStartMenu.StartMenuOnClickListener) start).onStartMenuClick(R.id.action_store);
        // Visiting the SKU screen lets the store validate the list again, and the maps stay locked
        // because nothing was bought.
        buyButton(openRegionSkus(Host.follow(start)));
        assertFalse(Shared.getConfig().productMaps());
        // Marked before the next check, so start() finds the maps operation owned and records "1"
        // in its fourth field.
        BillingClient.markPurchased("operation_maps");
        start();
        assertTrue(Shared.getConfig().productMaps());
        assertEquals("1", Preferences.instance().getString("sku_setting_operation_maps", "").split("~")[3]);
    }

    @Test
    public void webLinkBuysItsProduct() throws Exception {
        // topoguide://action/<code> → start screen → store → the region's SKUs → billing
        start();
        // The earlier start() stamped today; clearing it makes the start screen reached through
        // the link run its check again, which the wait below needs.
        Preferences.instance().setInt(CHECKED, -1);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("topoguide://action/" + TAG));
        Activity main = Robolectric.buildActivity(ActivityMain.class, link).setup().get();
        Activity start = Host.follow(main);
        assertTrue(start instanceof ActivityStart);
        Activity store = Host.follow(start);
        assertTrue(store instanceof ActivityPurchaseRegions);
        // Both must hold: the check has stored the SKUs and the store has already started its next
        // screen for the linked code.
        assertTrue(waitFor(() -> checked() && shadowOf(store).peekNextStartedActivity() != null));
        // the user pays in the billing flow that the SKU screen opens for the code
        BillingClient.markPurchased(SKU);
        assertTrue(Host.follow(store) instanceof ActivityPurchaseAdventures);
        assertTrue(waitFor(StoreTest::purchased));
        // the bought region joins the selection when the purchase is acknowledged
        assertTrue(waitFor(() -> Shared.getConfig().selectedTags().contains(TAG)));
    }

    @Test
    public void boughtRegionUnlocks() throws Exception {
        // store menu → regions → SKUs → buy → billing → the region is owned and listed
        ActivityStart start = start();
        assertFalse(inDrawer(start, TAG));
        ((IStartMenu.StartMenuOnClickListener) start).onStartMenuClick(R.id.action_store);
        View buy = buyButton(openRegionSkus(Host.follow(start)));
        // Marked before the click so the billing flow the button opens ends with a purchase.
        BillingClient.markPurchased(SKU);
        buy.performClick();
        assertTrue(waitFor(StoreTest::purchased));
        // the bought region joins the selection when the purchase is acknowledged
        assertTrue(waitFor(() -> Shared.getConfig().selectedTags().contains(TAG)));
        // A fresh start screen rebuilds its drawer from the now-owned region.
        ActivityStart again = start();
        assertTrue(waitFor(() -> inDrawer(again, TAG)));
    }

    @Test
    public void unpaidRegionStaysLocked() throws Exception {
        // Without payment: the billing flow ends cancelled and the check drops the unpaid region from the selection
        Shared.getConfig().selectedTags().add(TAG);
        ActivityStart start = start();
        assertFalse(Shared.getConfig().selectedTags().contains(TAG));
        ((IStartMenu.StartMenuOnClickListener) start).onStartMenuClick(R.id.action_store);
        Activity skus = openRegionSkus(Host.follow(start));
        // No purchase is marked, so the billing flow this click opens ends cancelled.
        buyButton(skus).performClick();
        ActivityStart again = start();
        // Waiting for the free region shows the drawer has been filled, so the missing paid region
        // below is a real absence and not an empty list.
        assertTrue(waitFor(() -> inDrawer(again, "greece_olympus")));
        assertFalse(purchased());
        assertFalse(Shared.getConfig().selectedTags().contains(TAG));
        assertFalse(inDrawer(again, TAG));
    }
}
