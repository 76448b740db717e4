/*
 * Builds and drives the side navigation menu: a TagsLoader fetches the app's regions, load() keeps
 * their valid adventure tags and rebuilds the rows through loadMenus(), and the adapter shows
 * them. Taps go through executeAction, which either switches the active adventure through the
 * current activity or forwards a command to the registered listener and closes the menu. Once per
 * menu instance, and at most once per day of year, load() starts a LicenseController over the
 * store SKUs. Its onValidate callback records the day and reloads, and validatePurchase marks
 * bought SKUs and rebuilds the menu.
 */
package sollerix.topoguide.greece.menu;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.appvariant.AdventureTags;
import sollerix.lib.appvariant.INavigationMenu;
import sollerix.lib.appvariant.Regions;
import sollerix.lib.download.DialogDownload;
import sollerix.lib.download.TileDownloadService;
import sollerix.lib.maps.data.adventures.tasks.AdventureService;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.settings.Preferences;
import sollerix.lib.store.LicenseController;
import sollerix.lib.store.data.Sku;
import sollerix.lib.store.data.Skus;
import sollerix.lib.utils.DialogHelper;
import sollerix.topoguide.greece.AppImplementation;
import sollerix.topoguide.greece.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationMenu implements INavigationMenu, LicenseController.ValidateListener
{
    /**
     * Fetches the regions in doInBackground and passes the result to NavigationMenu.load() in
     * onPostExecute; each refresh() creates a new instance.
     */
    private static class TagsLoader extends AsyncTask<Void, Void, Regions>
    {
        private final NavigationMenu menu;

        TagsLoader(NavigationMenu menu)
        {
            this.menu = menu;
        }

        @Override
        protected void onPostExecute(Regions regions)
        {
            menu.load(regions);
        }

        @Override
        protected Regions doInBackground(Void... params)
        {
            // Reads the regions through the app-wide implementation object, using the menu's
            // activity as context.
            return ((AppImplementation)AppBase.instance().getAppImplementation()).getRegions(menu.activity, false);
        }
    }

    /**
     * Suffix of the preferences key; the static application tag is put in front of it, and the key
     * stores the day of year of the last completed SKU validation.
     */
    public static final String PREFS_SKU_SERVICE = "_sku_service";

    private final Activity activity;
    private final NavigationMenuAdapter adapter;
    private INavigationMenu.NavigationMenuEventsListener listener;
    private AdventureTags tags;
    private LicenseController controller;
    /**
     * Set by the first load() that gets non-null tags. After that, later region reloads never
     * start the license service again and never call onAdventureTags again.
     */
    private boolean serviceRun;

    /**
     * Wires both click paths into this menu and shows the fixed tool rows at once, because tags is
     * still null; refresh() then loads regions and load() rebuilds the list with adventure rows.
     */
    public NavigationMenu(Activity activity, ListView list)
    {
        this.activity = activity;
        this.adapter = new NavigationMenuAdapter(activity, new NavigationMenuAdapter.BuyListener()
        {
            @Override
            public void onView(int command, String tag)
            {
                NavigationMenu.this.executeAction(command, tag);
            }

            @Override
            public void onBuy(int command, String tag)
            {
                NavigationMenu.this.onBuy(command, tag);
            }
        });
        // Row taps are resolved by list position; the BuyListener callbacks above instead receive
        // a command and tag directly.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                executeAction(position);
            }
        });
        list.setAdapter(adapter);
        loadMenus();
        refresh();
    }

    @Override
    public void refresh()
    {
        TagsLoader loader = new TagsLoader(this);
        loader.execute();
    }

    /**
     * Reads the purchase JSON from the INAPP_PURCHASE_DATA extra and returns its productId. If the
     * JSON is malformed or has no productId, the error is printed and null is returned. An unknown
     * productId is still returned but changes nothing, since validateBuy ignores a null SKU.
     */
    @Override
    public String validatePurchase(Intent data, boolean notify)
    {
        String payload = data.getStringExtra("INAPP_PURCHASE_DATA");
        String sid = null;
        try
        {
            JSONObject after = new JSONObject(payload);
            sid = after.getString("productId");
            Skus skus = controller.getSkus();
            Sku sku = skus.get(sid);
            validateBuy(skus, sku, notify);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return sid;
    }

    /**
     * Marks the SKU purchased and saves it before the menu is rebuilt and the license status is
     * checked. When notify is set and the SKU is a Region, it asks the listener to start that
     * product and ignores any exception the listener throws.
     */
    private void validateBuy(Skus skus, Sku sku, boolean notify)
    {
        if (sku == null)
            return;
        
        sku.setPurchased(true);
        sku.saveToSettings();
        
        loadMenus();
        LicenseController.checkStatus(skus, sku);

        if (!notify)
            return;

        if (listener == null)
            return;

        if (sku.getSkuType() == Sku.SkuType.Region)
        {
            try
            {
                listener.onMenuClicked(NavigationMenuItem.START_CMD, sku.getProduct());
            }
            catch(Exception e)
            {
            }
        }
    }

    /**
     * Handles a row's buy action. For START_CMD with a known SKU that is already purchased or
     * installed, it opens the app's store page; otherwise it starts the purchase flow. Other
     * commands are forwarded like a normal menu click, and nothing happens when no listener is
     * set.
     */
    private void onBuy(int command, String tag)
    {
        if (listener == null)
            return;

        if (command == NavigationMenuItem.START_CMD)
        {
            Sku sku = adapter.getSku(tag);
            if (sku == null)
                return;

            if (sku.isPurchased() || sku.isInstalled())
            {
                final String appPackageName = activity.getPackageName();
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + appPackageName));
                PackageManager pm = activity.getPackageManager();
                List<ResolveInfo> activities = pm.queryIntentActivities(marketIntent, 0);

                // Pins the intent to the first Google Play component found so no app chooser
                // appears; this path returns before closeMenu is called.
                for (ResolveInfo info : activities)
                {
                    if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending"))
                    {
                        ActivityInfo ai = info.activityInfo;
                        ComponentName component = new ComponentName(ai.applicationInfo.packageName, ai.name);

                        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        marketIntent.setComponent(component);
                        activity.startActivity(marketIntent);
                        return;
                    }
                }
                //if GooglePlay does not exist on the device, start up a browser instead
                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                activity.startActivity(webIntent);
            }
            else
            {
                controller.runBuy(activity, sku);
            }
            closeMenu();
        }
        else
            executeAction(command, tag);
    }

    /**
     * Hands the AdventureTag for screenTag to the current activity, but only when that activity
     * accepts one; otherwise the tap has no effect.
     */
    private void openAdventures(String screenTag)
    {
        FragmentActivity fa = AppBase.getActivity();
        if (fa instanceof Shared.AdventureTagObject)
        {
            Shared.AdventureTagObject atm = (Shared.AdventureTagObject) fa;
            atm.setApplicationTag(tags.get(screenTag));
        }
    }

    /**
     * Tapping the adventure that is already active does nothing. While any download or adventure
     * service is running, switching is refused with an OK dialog and the menu stays open. Every
     * other path closes the menu and marks the adapter dirty, so rows are re-inflated and the
     * selected layout follows the new adventure. Header rows have command 0 and are forwarded like
     * any other command.
     */
    private void executeAction(int index)
    {
        int command = adapter.getItemCommand(index);
        
        if (command == NavigationMenuItem.START_CMD)
        {
            NavigationMenuItem item = (NavigationMenuItem) adapter.getItem(index);
            if (item.getTag().equals(Shared.getConfig().applicationTag()))
                return;

            if (DialogDownload.isRunning() || AdventureService.isRunning() || TileDownloadService.isRunning())
            {
                LayoutInflater inflater = activity.getLayoutInflater();
                View view = DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, activity.getString(R.string.app_name));
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setMessage("\n" + activity.getString(R.string.msg_download_wait) + "\n")
                        .setNegativeButton(R.string.label_ok, null)
                        .setCustomTitle(view);
                builder.show();
                return;
            }
            else
            {
                openAdventures(item.getTag());
            }
        }
        else
            executeAction(command, null);
        
        closeMenu();
        adapter.refresh();
    }

    private void closeMenu()
    {
        if (listener == null)
            return;

        listener.onCloseMenu();
    }

    private void executeAction(int command, String tag)
    {
        if (listener == null)
            return;

        listener.onMenuClicked(command, tag);
    }

    /**
     * Rebuilds every row. An options header and one START_CMD row per sorted tag come first, then
     * a tools section (store, regions only if adventures exist, download), then a utilities
     * section (help, sollerix). Example: with 3 tags there are 11 rows; with none there are 6. The
     * method is synchronized, so two rebuilds never run at the same time on one menu.
     */
    private synchronized void loadMenus()
    {
        NavigationMenuItems items = new NavigationMenuItems();

        boolean hasAdventures = false;
        if (tags != null)
        {
            if (tags.size() > 0)
            {
                items.add(new NavigationMenuItem(R.string.label_options));
                tags.sort();
                for (AdventureTag tag : tags)
                    items.add(new NavigationMenuItem(tag.getName(), tag.getIcon(), NavigationMenuItem.START_CMD, tag.getTag()));
                hasAdventures = true;
            }
        }

        items.add(new NavigationMenuItem(R.string.label_tools));

        items.add(new NavigationMenuItem(R.string.action_store, R.drawable.ic_store_color, NavigationMenuItem.STORE_CMD));

        if (hasAdventures)
            items.add(new NavigationMenuItem(R.string.label_regions_button, R.drawable.ic_store_region, NavigationMenuItem.REGIONS_CMD));

        items.add(new NavigationMenuItem(R.string.label_download, R.drawable.ic_download_dark, NavigationMenuItem.DOWNLOAD_CMD));
        items.add(new NavigationMenuItem(R.string.menu_utils_header));
        items.add(new NavigationMenuItem(R.string.action_help, R.drawable.ic_start_nav_help,  NavigationMenuItem.HELP_CMD));
        items.add(new NavigationMenuItem(R.string.sollerix, R.drawable.ic_menu_sollerix,  NavigationMenuItem.SOLLERIX_CMD));
        adapter.setItems(items);
    }

    @Override
    public void setNavigationMenuEventsListener(INavigationMenu.NavigationMenuEventsListener listener)
    {
        this.listener = listener;
    }

    /**
     * Runs for each region result. Tags and rows are refreshed every time, but a null tag list
     * stops before the store is touched. Only the first non-null result starts the license service
     * and calls onAdventureTags, and serviceRun is set even when runService skips because
     * validation already ran today.
     */
    private void load(Regions regions)
    {
        tags = regions.getValidAdventures();

        loadMenus();
        if (tags == null)
            return;

        Skus skus = regions.getStoreSkus(activity);
        if (serviceRun)
            return;

        runService(skus);
        serviceRun = true;

        if (listener == null)
            return;

        listener.onAdventureTags(tags);
    }

    /**
     * Starts SKU validation unless it already completed on this day of year. Example: onValidate
     * on day 45 stores 45, so later loads on day 45 return here, while on day 46 a new
     * LicenseController is created and run.
     */
    private void runService(Skus skus)
    {
        int day = getDate();
        Preferences prefs = Preferences.instance();
        if (prefs.getInt(Shared.getConfig().applicationStaticTag() + PREFS_SKU_SERVICE, -1) == day)
            return;

        controller = new LicenseController(activity, this);
        controller.run(skus);
    }

    private int getDate()
    {
        // Day of year in the device's default time zone, from 1 to 366.
        Calendar today = Calendar.getInstance(TimeZone.getDefault());
        return today.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * LicenseController callback. It records today so runService skips for the rest of the day,
     * and it reloads regions. When the active application tag is the root tag, it also sends
     * command 10007 with no tag to the listener.
     */
    @Override
    public void onValidate(Skus skus)
    {
        Preferences prefs = Preferences.instance();
        int day = getDate();
        prefs.setInt(Shared.getConfig().applicationStaticTag() + PREFS_SKU_SERVICE, day);
        refresh();

        if (Shared.getConfig().isRootTag(Shared.getConfig().applicationTag()))
            executeAction(10007, null);
    }

    @Override
    public boolean mustSaveSkus()
    {
        return true;
    }
}
