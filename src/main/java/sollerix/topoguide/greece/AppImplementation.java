/*
 * Supplies the app-specific hooks that the shared app-variant base class calls: menu handling, the
 * intents for the region purchase or selection screen, store validation, and the region and
 * adventure tag lists. Intents built by getPurchaseIntent carry a boolean extra that
 * isPurchaseIntent reads back. getRegionsFromXml is the data path behind getRegions and the
 * two-argument getTags. It loads the regions and fills each adventure tag's downloaded flag,
 * purchase type, name and icon from the SKU list, the info files and the installed packages. It
 * then sorts the regions.
 */
package sollerix.topoguide.greece;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivityWithResults;
import sollerix.lib.Debug;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.appvariant.AdventureTags;
import sollerix.lib.appvariant.IBuyListener;
import sollerix.lib.appvariant.INavigationMenu;
import sollerix.lib.appvariant.Region;
import sollerix.lib.appvariant.Regions;
import sollerix.lib.appvariant.Store;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.storage.Storage;
import sollerix.lib.store.LicensingService;
import sollerix.lib.store.data.Sku;
import sollerix.lib.store.data.Skus;
import sollerix.topoguide.greece.menu.NavigationMenu;
import sollerix.topoguide.greece.update.DbImport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class AppImplementation extends sollerix.lib.appvariant.AppImplementation {
    /**
     * Intent extra key that holds the forPurchase flag; getPurchaseIntent writes it and
     * isPurchaseIntent reads it.
     */
    public static final String ADVENTURE_SELECTION = "adventureSelection";

    @Override
    public boolean menuClick(BaseActivityWithResults activity, int id) {
        // Both the numeric id and the store action id open the purchase screen. The intent is
        // handed over only when the activity implements IBuyListener.
        if (id == 10004 || id == R.id.action_store) {
            if (activity instanceof IBuyListener) {
                Intent intent = getPurchaseIntent(activity, true);
                ((IBuyListener) activity).handleBuyRequest(intent);
            }
        }
        // Returns true for every id, so the caller treats each menu click as consumed even when
        // nothing was done.
        return true;
    }

    @Override
    public Intent getAdventureSelectionClass(FragmentActivity activity) {
        // Opens the same screen as the purchase intent but with the flag false, so
        // isPurchaseIntent returns false for it.
        Intent intent = getPurchaseIntent(activity, false);
        return intent;
    }

    @Override
    public Intent getPurchaseIntent(FragmentActivity activity, boolean forPurchase) {
        Intent intent = new Intent(activity,
                ActivityPurchaseRegions.class);
        intent.putExtra(ADVENTURE_SELECTION, forPurchase);
        return intent;
    }

    /**
     * A null intent, or one lacking the extra, counts as a purchase intent because the default
     * read is true.
     */
    public boolean isPurchaseIntent(Intent intent) {
        if (intent == null) {
            return true;
        }
        return (intent.getBooleanExtra(ADVENTURE_SELECTION, true));
    }

    @Override
    public Store validateStore() {
        Skus skus = new Skus();
        Store store = skus.getStore();

        // A non-empty SKU list means store data is already present. Otherwise the licensing
        // service is started to fill it, and the same store object is returned either way.
        if (skus.size() > 0) {
            return store;
        }
        Context context = AppBase.context();
        Intent intent = new Intent(context, LicensingService.class);
        // From Android 8.0 a service that may start while the app is in the background has to be
        // started as a foreground service.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }else {
            context.startService(intent);
        }

        return store;
    }

    @Override
    public AdventureTags[] getTags(Context context, AdventureTags forRestore, boolean asFilter) {
        // Without a restore group there is nothing to return, even in filter mode.
        if (forRestore == null) {
            return new AdventureTags[] {};
        }
        ArrayList<AdventureTags> tagsList = new ArrayList<>();
        // In filter mode the region and site groups come first, each only when non-empty, and the
        // restore group is always last. With both present the result is [regions, sites,
        // forRestore]; without filter mode it is just [forRestore].
        if (asFilter) {
            Skus skuItems = new Skus();

            AdventureTags regions = skuItems.getRegions();
            if (regions.size() > 0) {
                tagsList.add(regions);
            }

            AdventureTags adventures = skuItems.getSites();
            if (adventures.size() > 0) {
                tagsList.add(adventures);
            }
        }
        tagsList.add(forRestore);

        AdventureTags[] tagsArray = new AdventureTags[tagsList.size()];
        for (int i = 0; i < tagsArray.length; i++) {
            tagsArray[i] = tagsList.get(i);
        }

        return tagsArray;
    }

    @Override
    public AdventureTags getTags(Context context, boolean forStore) {
        return getRegions(context, forStore).getValidAdventures();
    }

    public Regions getRegions(Context context, boolean forStore) {
        return getRegionsFromXml(context, forStore);
    }

    /**
     * Builds the regions list and annotates each adventure tag in place; the forStore flag is not
     * read here.
     */
    public Regions getRegionsFromXml(Context context, boolean forStore) {
        Regions regions = new Regions();
        regions.load();

        String path = Storage.getInfoPath();
        String infoSufix = context.getString(R.string.info_size);
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        Skus skuItems = new Skus();
        for (Region r : regions) {
            for (AdventureTag t : r.getTags()) {
                // An exception for one tag abandons the rest of that tag's annotation and moves on
                // to the next tag.
                try {
                    // Only adventure-type tags whose play status is not None are annotated; all
                    // others keep their loaded values.
                    if(t.getType() != Shared.AppType.Adventures || t.getPlayStatus() == AdventureTag.PlayStatusEnum.None) {
                        continue;
                    }
                    String app = t.getApp();
                    // The package lookup below uses the app name, falling back to the tag when the
                    // app name is null or empty.
                    if (app == null || app.length() == 0) {
                        app = t.getTag();
                    }
                    // A tag counts as downloaded when an info file named tag + "_" + the info_size
                    // string exists under the storage info path.
                    t.setDownloaded(ActivityAppInfo.getAppInfoFile(t.getTag() + "_" + infoSufix, path).exists());

                    Sku sku = skuItems.getByProduct(t.getTag());
                    // Without a SKU, purchase type 3 is given to a debug tag only while debugging
                    // is enabled, or to the tag matching the application's static tag; otherwise
                    // the type is left unchanged. A purchased SKU gives 2 and an installed one
                    // gives 3.
                    if (sku == null) {
                        if (t.isDebug()) {
                            if (Debug.enabled()) {
                                t.setPurchaseType(3);
                            }
                        } else {
                            if (t.getTag().equalsIgnoreCase(Shared.getConfig().applicationStaticTag())) {
                                t.setPurchaseType(3);
                            }
                        }
                    } else if (sku.isPurchased()) {
                        t.setPurchaseType(2);
                    } else if (sku.isInstalled()) {
                        t.setPurchaseType(3);
                    }

                    // An installed package named "sollerix.adventures." + app overrides the name,
                    // the icon and the purchase type, setting it to 3 even after 2 was set above.
                    // It also marks the SKU installed. Only the first matching package is used.
                    for (PackageInfo pi : packages) {
                        if (pi.packageName.equals("sollerix.adventures." + app)) {
                            t.setName(pi.applicationInfo.loadLabel(pm).toString());
                            t.setIcon(pi.applicationInfo.loadIcon(pm));
                            t.setPurchaseType(3);
                            if (sku != null) {
                                sku.setInstalled(true);
                            }
                            break;
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }

        regions.sort();

        return regions;
    }

    @Override
    public INavigationMenu createStartNavigationMenu(FragmentActivity activity, ListView list) {
        return new NavigationMenu(activity, list);
    }

    @Override
    public void checkForDatabaseUpdate(Activity activity, boolean checkForUpdate) {
        // All database update work is left to the DbImport constructor, given the activity and the
        // check flag; no reference to it is kept.
        DbImport dbImport = new DbImport(activity, checkForUpdate);
    }
}
