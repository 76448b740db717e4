/*
 * Holds the SKUs known to the store and persists them: the public constructor rebuilds the list
 * from the comma-separated key list in preferences and marks each valid SKU whose product matches
 * an installed app, and save writes the keys back. The query methods work from the list: a Store
 * of the three operation flags, an installed-or-purchased count, lookup by key or product, and tag
 * lists of purchased regions and sites. Tag ids come from the inner Keys helper, which keeps one
 * id per product in preferences and avoids ids already stored for products in the list.
 * prepareForView must run before getRegionCount and getSiteCount are read, since it fills those
 * counts and sorts the list.
 */
package sollerix.lib.store.data;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.appvariant.AdventureTags;
import sollerix.lib.appvariant.InstalledApps;
import sollerix.lib.appvariant.Store;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.HashUtils;
import sollerix.lib.utils.Text;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * List of SKUs restored from preferences; their keys are persisted as a comma-separated list
 * under SETTINGS_KEY.
 */
public class Skus extends ArrayList<Sku> {

	/**
	 * Preference key holding the comma-separated SKU keys written by save.
	 */
	private final String SETTINGS_KEY = "sku_items";
	/**
	 * Prefix for per-product id preferences; the product is appended directly, so product "abc"
	 * uses the key sku_item_idabc.
	 */
	private final String SETTINGS_KEY_ID = "sku_item_id";

	/**
	 * Shared start for both ways of building a list: in demo builds it seeds the list with the
	 * region_full SKU, otherwise the list starts empty.
	 */
	private Skus(int value) {
		Context context = AppBase.context();

		if (Shared.getConfig().isDemo()) {
			super.add(new Sku(context, "region_full"));
		}
	}
	
	/**
	 * Returns a list with no stored SKUs, holding only the demo SKU when the config is a demo.
	 */
	public static Skus empty() {
		return new Skus(0);
	}
	
	/**
	 * Restores the list from preferences on top of what this(0) added; an absent or empty key list
	 * leaves only that.
	 */
	public Skus() {
		this(0);

		String keystString = Preferences.instance().getString(SETTINGS_KEY, "");

		if (keystString.length() == 0) {
			return;
		}

		InstalledApps apps = new InstalledApps();

		// Keys are split on commas with no trimming or de-duplication, so a repeated key yields
		// two entries; String.split drops trailing empty pieces, so "a,b," gives two keys.
		String[] keys = keystString.split(",");

		for (String s : keys) {
			Sku sku = new Sku(s);

			// Keys that do not produce a valid Sku are dropped, so the next save no longer
			// persists them.
			if (sku.isValid()) {
				// A SKU is marked installed when an installed app matches its product tag.
				if (apps.fromTag(sku.getProduct()) != null) {
					sku.setInstalled(true);
				}

				super.add(sku);
			}
		}
	}

	/**
	 * Counts Operations SKUs of the Maps, Navigation or Search operation type that are purchased
	 * or installed; other operation types and non-Operations SKUs are not counted, so an empty
	 * list gives 0.
	 */
	public int getInstalledOrPurchasedCount() {
		int n = 0;

		for (Sku sku : this) {
			if (sku.getSkuType() != Sku.SkuType.Operations) {
				continue;
			}

			if (sku.getOperationType() == Sku.OperationType.Maps) {
				if (sku.isPurchased() || sku.isInstalled()) {
					n++;
				}
			} else if (sku.getOperationType() == Sku.OperationType.Navigation) {
				if (sku.isPurchased() || sku.isInstalled()) {
					n++;
				}
			} else if (sku.getOperationType() == Sku.OperationType.Search) {
				if (sku.isPurchased() || sku.isInstalled()) {
					n++;
				}
			}
		}

		return n;
	}

	/**
	 * Every SKU, Operations ones included, saves its own settings and joins the key list, so a
	 * reload restores it.
	 */
	public void save() {
		StringBuilder sb = new StringBuilder();

		for (Sku sku : this) {
			if (sb.length() > 0) {
				sb.append(",");
			}

			sb.append(sku.getKey());

			sku.saveToSettings();
		}

		Preferences.instance().setString(SETTINGS_KEY, sb.toString());
	}

	/**
	 * Each flag starts true and is replaced by the purchase state of a matching Operations SKU,
	 * the last one winning if several match; a list with only an unpurchased Maps SKU gives
	 * Store(false, true, true).
	 */
	public Store getStore() {
		boolean maps = true, navigation = true, search = true;

		for (Sku sku : this) {
			if (sku.getSkuType() != Sku.SkuType.Operations) {
				continue;
			}

			if (sku.getOperationType() == Sku.OperationType.Maps) {
				maps = sku.isPurchased();
			} else if (sku.getOperationType() == Sku.OperationType.Navigation) {
				navigation = sku.isPurchased();
			} else if (sku.getOperationType() == Sku.OperationType.Search) {
				search = sku.isPurchased();
			}
		}

		return new Store(maps, navigation, search);
	}

	/**
	 * Returns the first SKU whose key equals skuKey exactly, or null if none does.
	 */
	public Sku get(String skuKey) {
		for (Sku sku : this) {
			if (sku.getKey().equals(skuKey)) {
				return sku;
			}
		}

		return null;
	}

	/**
	 * Matches the product case-insensitively and returns the first hit or null; a null argument
	 * matches nothing.
	 */
	public Sku getByProduct(String product) {
		for (Sku sku : this) {
			if (sku.getProduct().equalsIgnoreCase(product)) {
				return sku;
			}
		}

		return null;
	}

	/**
	 * Builds a tag for each purchased Region SKU, with an id from a fresh Keys instance, so ids
	 * already stored for the list's products are reserved first; unpurchased regions are left out.
	 */
	public AdventureTags getRegions() {
		AdventureTags tags = new AdventureTags(AppBase.context().getString(R.string.sku_type_regions));
		Keys k = new Keys();

		for (Sku sku : this) {
			if (sku.getSkuType() != Sku.SkuType.Region) {
				continue;
			}

			if (sku.isPurchased()) {
				int id = k.getId(sku.getProduct(), sku.getKey());
				tags.add(new AdventureTag(sku.getProduct(), sku.getText(), id, true, true, getDrawable(sku)));
			}
		}

		return tags;
	}

	/**
	 * Same as getRegions for purchased Site SKUs, under the sections title.
	 */
	public AdventureTags getSites() {
		AdventureTags tags = new AdventureTags(AppBase.context().getString(R.string.sku_type_sections));
		Keys k = new Keys();

		for (Sku sku : this) {
			if (sku.getSkuType() != Sku.SkuType.Site) {
				continue;
			}

			if (sku.isPurchased()) {
				int id = k.getId(sku.getProduct(), sku.getKey());
				tags.add(new AdventureTag(sku.getProduct(), sku.getText(), id, true, true, getDrawable(sku)));
			}
		}

		return tags;
	}

	/**
	 * An icon id of 0 means no icon and gives a null drawable.
	 */
	private Drawable getDrawable(Sku sku) {
		if (sku.getIcon() == 0) {
			return null;
		}

		return AppBase.context().getResources().getDrawable(sku.getIcon());
	}

	/**
	 * Hands out per-product tag ids; arr records every id seen by this instance, so a newly
	 * derived id differs from each id recorded in it.
	 */
	private class Keys {
		private final Preferences prefs = Preferences.instance();
		private final ArrayList<Integer> arr;

		Keys() {
			arr = new ArrayList<Integer>();

			// Ids already stored for products in this list are reserved up front.
			for (Sku s : Skus.this) {
				int stored = prefs.getInt(SETTINGS_KEY_ID + s.getProduct(), 0);
				if (stored != 0) {
					contains(stored);
				}
			}
		}

		// Stored id per product; a new one is derived from the key hash, skipping ids already handed out
		int getId(String product, String skuKey) {
			String sku = SETTINGS_KEY_ID + product;
			int id = prefs.getInt(sku, 0);

			// Only a product with no stored id gets a new one, which is then stored so later calls
			// return the same value.
			if (id == 0) {
				id = validateId(skuKey);

				// contains records the id when it is absent, so the first free id is both chosen
				// and reserved; a hash sum of 100 with 100 and 101 reserved gives 102.
				while (this.contains(id)) {
					id++;
				}

				prefs.setInt(sku, id);
			}

			return id;
		}

		/**
		 * Checks and reserves in one step: returns true if id was already recorded, otherwise adds
		 * it and returns false.
		 */
		private synchronized boolean contains(int id) {
			for (int i : arr) {
				if (i == id) {
					return true;
				}
			}

			arr.add(id);

			return false;
		}

		/**
		 * Derives a starting id by summing the UTF-8 bytes of the HashUtils.SHA1 string as signed
		 * Java bytes; bytes 97 and 98 would sum to 195.
		 */
		private int validateId(String skuKey) {
			byte[] arr = getData(HashUtils.SHA1(skuKey));
			int id = 0;

			for (byte b : arr) {
				id += b;
			}

			return id;
		}

		private byte[] getData(String data) {
			return data.getBytes(StandardCharsets.UTF_8);
		}
	}

	/**
	 * Set only by prepareForView and not updated when the list changes afterwards; both are 0
	 * until then.
	 */
	private int siteCount, regionCount;

	public int getRegionCount() {
		return this.regionCount;
	}

	public int getSiteCount() {
		return this.siteCount;
	}

	/**
	 * Recounts Region and Site SKUs from zero, so repeated calls don't accumulate, then sorts the
	 * list in place.
	 */
	public void prepareForView() {
		this.regionCount = 0;
		this.siteCount = 0;

		for (Sku sku : this) {
			if (sku.getSkuType() == Sku.SkuType.Region) {
				this.regionCount++;
			} else if (sku.getSkuType() == Sku.SkuType.Site) {
				this.siteCount++;
			}
		}

		Collections.sort(this, new NameSorter());
	}

	private static class NameSorter implements Comparator<Sku> {
		@Override
		public int compare(Sku o1, Sku o2) {
			// Two Operations SKUs compare equal, so their relative order is kept by the stable
			// sort; Operations SKUs come before all others, which compare by sort name.
			if (o1.getSkuType() == Sku.SkuType.Operations && o2.getSkuType() == Sku.SkuType.Operations) {
				return 0;
			}
			if (o1.getSkuType() == Sku.SkuType.Operations) {
				return -1;
			}
			if (o2.getSkuType() == Sku.SkuType.Operations) {
				return 1;
			}

			return Text.getSortName(o1.getText()).compareTo(Text.getSortName(o2.getText()));
		}
	}

}
