/*
 * Keeps the regions of one catalogue load together with the file timestamp and a flag for whether
 * they came from the bundled assets, and it answers queries over them. load hands the list to
 * RegionScanner, which fills it and attaches each AdventureTag to its Region. The other methods
 * walk the regions and their tags to flatten tags, build store or local SKU lists, filter regions
 * or sort. Lookups by region tag ignore case and take the first match.
 */
package sollerix.lib.appvariant;

import sollerix.lib.store.data.Sku;
import sollerix.lib.store.data.Skus;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Regions extends ArrayList<Region> {

    /**
     * time is in seconds since the epoch, taken from the XML time element; local is true when the
     * list came from the bundled assets copy.
     */
    private long time;
    private boolean local;

    /**
     * Orders regions by Region.getName using the case-sensitive String.compareTo.
     */
    private static class Sorter implements Comparator<Region> {

        @Override
        public int compare(Region r1, Region r2) {

            return r1.getName().compareTo(r2.getName());
        }
    }

    /**
     * Returns the first region whose tag equals the argument ignoring case, or null when none
     * does.
     */
    public Region get(String tag) {

        for (Region region : this) {

            if (region.getTag().equalsIgnoreCase(tag)) {

                return region;
            }
        }

        return null;
    }

    /**
     * Collects the tags marked new from all regions, in region order and then tag order.
     */
    public AdventureTags getNew() {

        AdventureTags tagList = new AdventureTags();

        for (final Region region : this) {

            for (final AdventureTag tag : region.getTags()) {

                if (tag.isNew()) {

                    tagList.add(tag);
                }
            }
        }

        return tagList;
    }

    public AdventureTags getAllAdventures() {

        AdventureTags tagList = new AdventureTags();

        for (final Region region : this) {

            for (final AdventureTag tag : region.getTags()) {

                tagList.add(tag);
            }
        }

        return tagList;
    }

    /**
     * Keeps the tags that are Free or have purchase type 3 or 2; a tag whose checks throw is
     * skipped instead of stopping the walk.
     */
    public AdventureTags getValidAdventures() {

        AdventureTags tagList = new AdventureTags();

        for (final Region region : this) {

            for (final AdventureTag tag : region.getTags()) {

                try {
                    if (tag.getPlayStatus() == AdventureTag.PlayStatusEnum.Free ||
                            tag.getPurchaseType() == 3 ||
                            tag.getPurchaseType() == 2) {
                        tagList.add(tag);
                    }
                } catch (Exception ignored) {
                }
            }
        }

        return tagList;
    }

    /**
     * Builds a SKU for each Paid tag, and a new SKU gets the key "region_" plus the tag's product.
     * A tag whose product is already in the list only updates that SKU's text and description, so
     * the last such tag wins. installed is true when the purchase type is 3.
     */
    public Skus getAllSkus(Context context) {

        Skus skus = new Skus();

        for (final Region region : this) {

            for (final AdventureTag tag : region.getTags()) {

                if (tag.getPlayStatus() != AdventureTag.PlayStatusEnum.Paid) {
                    continue;
                }

                final String product = tag.getTag();
                Sku sku = skus.getByProduct(product);

                if (sku == null) {

                    sku = new Sku(context, "region_" + product, tag.getName(), tag.getDescription());
                    skus.add(sku);
                } else {

                    sku.setText(tag.getName());
                    sku.setDescription(tag.getDescription());
                }

                sku.setInstalled(tag.getPurchaseType() == 3);
            }
        }

        return skus;
    }

    /**
     * Returns SKUs for the Paid tags whose purchase type isn't 3. A SKU already marked installed
     * is kept as it is; any other SKU takes its text, description, app type, info, URL and icon
     * from the tag. setInstalled always receives false here, because type 3 tags were skipped
     * above.
     */
    public Skus getStoreSkus(Context context) {

        Skus skus = new Skus();

        for (final Region region : this) {

            for (final AdventureTag tag : region.getTags()) {

                if (tag.getPurchaseType() == 3) {
                    continue;
                }

                if (tag.getPlayStatus() != AdventureTag.PlayStatusEnum.Paid) {
                    continue;
                }

                // A stored operation SKU is found by its key (operation_maps), a region's by its product.
                Sku sku = skus.get(tag.getTag());
                if (sku == null) sku = skus.getByProduct(tag.getTag());
                if (sku == null) {
                    sku = new Sku(context, tag.getTag(), tag.getName(), tag.getDescription());
                    skus.add(sku);
                }

                if (sku.isInstalled()) {
                    continue;
                }

                sku.setText(tag.getName());
                sku.setDescription(tag.getDescription());
                sku.setInstalled(tag.getPurchaseType() == 3);
                sku.setAppType(tag.getAppType());
                sku.setInfo(tag.getInfo());
                sku.setUrl(tag.getUrl());
                sku.setIconUrl(tag.getIconKey());
            }
        }

        return skus;
    }

    /**
     * For one region, lists the Paid tags not of purchase type 3 whose product has a SKU in a
     * freshly created Skus that is neither installed nor purchased. Each such SKU is refreshed
     * from the tag, including its icon and new flag, and added to the result. An unknown region
     * gives Skus.empty().
     */
    public Skus getStoreSkus(Context context, String region) {

        Skus skus = Skus.empty();
        Region r = get(region);
        if (r == null) {

            return skus;
        }

        Skus tagSkus = new Skus();

        for (final AdventureTag tag : r.getTags()) {

            if (tag.getPurchaseType() == 3) {
                continue;
            }

            if (tag.getPlayStatus() != AdventureTag.PlayStatusEnum.Paid) {
                continue;
            }

            final Sku sku = tagSkus.getByProduct(tag.getTag());
            if (sku == null) {
                continue;
            }
            if (sku.isInstalled() || sku.isPurchased()) {
                continue;
            }

            sku.setText(tag.getName());
            sku.setDescription(tag.getDescription());
            sku.setInstalled(tag.getPurchaseType() == 3);
            sku.setDrawable(tag.getIcon());
            sku.setInfo(tag.getInfo());
            sku.setUrl(tag.getUrl());
            sku.setIconUrl(tag.getIconKey());
            sku.setNew(tag.isNew());

            skus.add(sku);
        }

        return skus;
    }

    /**
     * For one region, takes the tags with purchase type 3 or 2 or with Free status. It returns the
     * installed SKUs found for their products, each refreshed from its tag. An unknown region
     * gives Skus.empty().
     */
    public Skus getLocalSkus(Context context, String region) {

        Skus skus = Skus.empty();
        Region r = get(region);
        if (r == null) {

            return skus;
        }

        Skus tagSkus = new Skus();

        for (final AdventureTag tag : r.getTags()) {

            if (tag.getPurchaseType() == 3 || tag.getPurchaseType() == 2 || tag.getPlayStatus() == AdventureTag.PlayStatusEnum.Free) {

                final Sku sku = tagSkus.getByProduct(tag.getTag());
                if (sku == null) {
                    continue;
                }
                if (!sku.isInstalled()) {
                    continue;
                }

                sku.setText(tag.getName());
                sku.setDescription(tag.getDescription());
                sku.setInstalled(tag.getPurchaseType() == 3);
                sku.setDrawable(tag.getIcon());
                sku.setInfo(tag.getInfo());
                sku.setUrl(tag.getUrl());
                sku.setIconUrl(tag.getIconKey());
                skus.add(sku);
            }
        }

        return skus;
    }

    /**
     * Keeps the same Region objects for which hasStoreItems is true; as a side effect, each
     * region's availableForBuy is updated.
     */
    public Regions getStoreRegions() {

        Skus skus = new Skus();
        Regions regions = new Regions();

        for (Region region : this) {

            if (region.hasStoreItems(skus)) {
                regions.add(region);
            }
        }

        return regions;
    }

    /**
     * Works like getStoreRegions but filters by hasLocalItems, which updates each region's
     * availableLocal.
     */
    public Regions getLocalRegions() {

        Skus skus = new Skus();
        Regions regions = new Regions();

        for (Region region : this) {

            if (region.hasLocalItems(skus)) {
                regions.add(region);
            }
        }

        return regions;
    }

    /**
     * Returns the tags of the named region that report isLocal, or an empty list when the region
     * is unknown.
     */
    public AdventureTags getLocalTags(Context context, String region) {

        AdventureTags list = new AdventureTags();
        Region r = get(region);
        if (r == null) {

            return list;
        }

        for (final AdventureTag tag : r.getTags()) {

            if (tag.isLocal()) {
                list.add(tag);
            }
        }

        return list;
    }

    /**
     * Attaches the tag to the first region whose tag matches the tag's region value, ignoring
     * case. A tag with a null or empty region value, or with no matching region, is silently
     * dropped.
     */
    public void addToRegion(AdventureTag adventure) {

        final String region = adventure.getRegion();
        if (region == null || region.length() == 0) {
            return;
        }

        for (final Region entry : this) {

            if (entry.getTag().equalsIgnoreCase(region)) {
                entry.getTags().add(adventure);
                return;
            }
        }
    }

    /**
     * Sorts the regions by name, then sorts each region's tags with AdventureTags.sort.
     */
    public void sort() {

        Collections.sort(this, new Sorter());
        for (Region region : this) {
            region.getTags().sort();
        }
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isLocal() {
        return local;
    }

    /**
     * Changing the flag always empties the list, so set it before adding regions, never after.
     */
    public void setLocal(boolean local) {
        this.local = local;
        clear();
    }

    /**
     * The default load may fall back to the bundled assets.
     */
    public void load() {
        load(false);
    }

    /**
     * Passing true limits loading to the downloaded file.
     */
    public void load(boolean local) {
        RegionScanner.load(this, local);
    }

}
