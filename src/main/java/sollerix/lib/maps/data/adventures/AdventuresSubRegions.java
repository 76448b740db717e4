/*
 * Groups a list of adventures into named buckets, one per sub-region, difficulty or distance class
 * depending on the sort type. When the stored "done" filter is on, it instead collects only
 * finished adventures into a single unnamed bucket. The constructor first clears that filter if no
 * adventure is done. After filling, it drops empty buckets and calls validate on each remaining
 * one. Duplicate keys are rejected by the overridden add. filter rebuilds a fresh instance from
 * the original adventures, so the same sort type and app id carry over.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.LocaleUtils;
import sollerix.lib.utils.Text;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class AdventuresSubRegions extends ArrayList<AdventuresSubRegion> {
	private static final long serialVersionUID = 5166529785752987031L;
	/**
	 * The original unfiltered adventures, kept so filter can start again from the full set rather
	 * than from the current buckets.
	 */
	private final Adventures advs;
	private final Adventure.SortType sortType;
	private final int appId;
	private final int[] appIds;
	/**
	 * Set only in the non-done branch, so it stays 0 while the done filter is active.
	 */
	private int adventureCount;

	public AdventuresSubRegions(Adventures adventures, Adventure.SortType sort, int appId) {
		appIds = adventures.getAppIds();
		this.sortType = sort;
		this.advs = adventures;
		this.appId = appId;
		Preferences preferences = Preferences.instance();
		String selectedTag = Shared.getConfig().selectedTags().getAppTag(appIds);
		// Turning the filter off when nothing is done keeps the done view from opening with no
		// adventures in it.
		if (adventures.hasDone() == false) preferences.setAdventuresDoneFilter(selectedTag, false);
		if (Preferences.instance().getAdventuresDoneFilter(selectedTag)) {
			fillDone(adventures);
		}
		else {
			adventureCount = adventures.size();
			switch (sort) {
			case Region:
			case RegionName:
				fillRegions(adventures, appId);
				break;
			case Difficulty:
				fillDifficulty(adventures);
				break;
			case Distance:
				fillDistance(adventures);
				break;
			}
		}
		// Runs before validate, so validate only ever sees buckets that hold at least one
		// adventure.
		clearNulls();
		for (AdventuresSubRegion subRegion : this) {
			subRegion.validate(sort);
		}
	}

	/**
	 * This and the next two scans return on the first matching adventure in any bucket, and return
	 * false when there are no buckets.
	 */
	public boolean hasKids() {
		for (AdventuresSubRegion subRegion : this) {
			for (Adventure adventure : subRegion.getAdventures()) {
				if (adventure.getChildren()) return true;
			}
		}
		return false;
	}
	
	public boolean hasSwim() {
		for (AdventuresSubRegion subRegion : this) {
			for (Adventure adventure : subRegion.getAdventures()) {
				if (adventure.getSwim()) return true;
			}
		}
		return false;
	}
	
	public boolean hasDone() {
		for (AdventuresSubRegion subRegion : this) {
			for (Adventure adventure : subRegion.getAdventures()) {
				if (adventure.isDone()) return true;
			}
		}
		return false;
	}

	/**
	 * Removes the first empty bucket found and rescans from the start until no bucket has an empty
	 * adventure list.
	 */
	private void clearNulls() {
		while (true) {
			int lIndex = -1;
			for (int i = 0; i < super.size(); i++) {
				if (super.get(i).getAdventures().size() == 0) {
					lIndex = i;
					break;
				}
			}
			if (lIndex < 0) break;
			super.remove(lIndex);
		}
	}

	/**
	 * Builds one bucket per difficulty value in enum order, titled with that value's string
	 * resource. Each adventure goes into the bucket whose type equals its own, and empty buckets
	 * are removed later by clearNulls.
	 */
	private void fillDifficulty(Adventures adventures) {
		Context context = AppBase.context();
		for (Adventure.DifficultyType type : Adventure.DifficultyType.values()) {
			AdventuresSubRegion subRegion = new AdventuresSubRegion(appIds, context.getString(type.getTextId()), null);
			for (Adventure adventure : adventures) {
				if (adventure.getDifficultyType() == type) {
					subRegion.getAdventures().add(adventure);
				}
			}
			this.add(subRegion);
		}
	}

	private void fillDone(Adventures adventures) {
		// The single bucket gets an empty name and key argument, so exists treats it as the ""
		// key.
		AdventuresSubRegion subRegion = new AdventuresSubRegion(appIds, "", null);
		for (Adventure adventure : adventures) {
			if (adventure.isDone() == false) continue;
			subRegion.getAdventures().add(adventure);
		}
		this.add(subRegion);
	}
	
	private void fillDistance(Adventures adventures) {
		Context context = AppBase.context();
		for (Adventure.DistanceType type : Adventure.DistanceType.values()) {
			AdventuresSubRegion subRegion = new AdventuresSubRegion(appIds, context.getString(type.getTextId()), null);
			for (Adventure adventure : adventures) {
				if (adventure.getDistanceType() == type) {
					subRegion.getAdventures().add(adventure);
				}
			}
			this.add(subRegion);
		}
	}

	private synchronized void fillPaths(Adventures adventures) {
	}

	/**
	 * Takes the distinct sub-region strings from the database and splits each on commas into
	 * trimmed names, turning every new name into a bucket. Each bucket collects the adventures
	 * that have a sub-region entry equal to its name, compared in lower case. The buckets are then
	 * optionally sorted by name and reordered by the configured sort list.
	 */
	private void fillRegions(Adventures adventures, int appId) {
		fillPaths(adventures);
		SqlDatabase db = Database.openAdventuresReadable();
		Locale locale = LocaleUtils.getLocale();

		// Greek locales read the subregion_gr column and all other locales read subregion_en.
		String subRegionColumn = locale.getLanguage().startsWith("el") ? "subregion_gr" : "subregion_en";
		try {
			String sql = "SELECT DISTINCT (" + subRegionColumn + ") FROM adventures WHERE app_id = " + appId;
			if (Shared.getConfig().applicationUniqueId() != Shared.getConfig().applicationStaticUniqueId()) {
				sql += " OR app_id = " + Shared.getConfig().applicationStaticUniqueId();
			}
			Cursor cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				String subRegions = cursor.getString(0);
				// A null column value becomes "", which split turns into one empty name, so an
				// empty-keyed bucket is created.
				if (subRegions == null) subRegions = "";
				String[] list = subRegions.split(",");
				for (String subRegion : list) {
					subRegion = subRegion.trim();
					AdventuresSubRegion subRegion1 = new AdventuresSubRegion(appIds, subRegion, subRegion);
					// Adventures are attached only when add accepts the bucket, so a name that
					// appears again in a later row is skipped and its adventures are not counted
					// twice.
					if (add(subRegion1)) {
						for (Adventure adventure : adventures) {
							for (String step : adventure.getSubRegion()) {
								// The break stops after the first matching step, so an adventure
								// is added once per bucket but can still belong to several
								// buckets.
								if (subRegion1.getName().toLowerCase(locale).equals(validateKey(step, locale))) {
									subRegion1.getAdventures().add(adventure);
									break;
								}
							}
						}
					}
				}
			}

			cursor.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
		if (Shared.getConfig().adventuresSorted()) {
			Collections.sort(this, new NameSorter());
		}

		// Buckets are copied out and the list is cleared, then rebuilt with super.add so the
		// duplicate-key check is bypassed. For example, with the sort list "north,south" and
		// buckets [south, east, north], the result is north (sortIndex 0), south (1), east.
		int cnt = super.size();
		AdventuresSubRegion[] lst = new AdventuresSubRegion[cnt];
		super.toArray(lst);
		super.clear();
		int sortIndex = -1;
		String[] sortList = Shared.getConfig().adventuresSortList().split(",");
		for (String region : sortList) {
			region = region.toLowerCase(locale);
			for (int i = 0; i < cnt; i++) {
				AdventuresSubRegion subRegion = lst[i];
				// isAdded stops a bucket from being placed twice when its key appears twice in the
				// sort list. Empty buckets are left for the second pass.
				if (subRegion.getAdventures().size() > 0 && subRegion.isAdded() == false && subRegion.getKey().equals(region)) {
					subRegion.setAdded(true);
					sortIndex++;
					subRegion.setSortIndex(sortIndex);
					super.add(subRegion);
				}
			}
		}
		// Any bucket not named in the sort list is appended in its current order and keeps its
		// existing sortIndex.
		for (int i = 0; i < cnt; i++) {
			AdventuresSubRegion subRegion = lst[i];
			if (subRegion.isAdded() == false) {
				subRegion.setAdded(true);
				super.add(subRegion);
			}
		}
	}

	public int getAdventureCount() {
		return adventureCount;
	}

	private String validateKey(String key, Locale locale) {
		if (key == null) return "";
		return key.toLowerCase(locale);
	}

	/**
	 * Toggles the stored region filter: it is cleared if it already equals this bucket's key,
	 * ignoring case, and set to the key otherwise. It then flips the bucket's visibility in memory
	 * and in the adventures table.
	 */
	public boolean setVisibility(AdventuresSubRegion subRegion) {
		Preferences preferences = Preferences.instance();
		String selectedTag = Shared.getConfig().selectedTags().getAppTag(appIds);
		preferences.setAdventureRegionFilter(selectedTag, preferences.getAdventureRegionFilter(selectedTag).equalsIgnoreCase(subRegion.getKey()) ? "" : subRegion.getKey());
		SqlDatabase db = Database.openAdventuresWriteble();

		int appId = Shared.getConfig().applicationUniqueId();
		// The first of the adventures' app ids takes precedence over the configured unique id.
		if (appIds.length > 0) appId = appIds[0];
		String where = " where (app_id = " + appId;
		if (Shared.getConfig().hasRegions() && Shared.getConfig().applicationStaticUniqueId() != appId) {
			where += " or app_id = " + Shared.getConfig().applicationStaticUniqueId();
		}
		where += ")";
		if (subRegion.isVisible() == false) {
			preferences.setAdventuresVisible(true);
			subRegion.setVisible(true);
			for (Adventure adventure : subRegion.getAdventures()) {
				adventure.setVisible(true);
				// Showing updates each of this bucket's adventure rows one at a time by _id.
				db.execSQL("update adventures set visible = 1  where _id = " + adventure.getDbId());
			}
		}
		else {
			for (Adventure adventure : subRegion.getAdventures()) {
				adventure.setVisible(false);
			}
			subRegion.setVisible(false);
			// Hiding updates every row that matches the app_id clause in a single statement, not
			// only the rows of this bucket.
			db.execSQL("update adventures set visible = 0 " + where);
		}
		db.close();
		return false;
	}

	@Override
	public boolean add(AdventuresSubRegion adventure) {
		// The key is compared through exists, which lower-cases only the incoming key before
		// matching it against each bucket's getKey.
		if (exists(adventure.getKey())) return false;
		return super.add(adventure);
	}

	public boolean exists(String key) {
		Locale locale = LocaleUtils.getLocale();
		key = validateKey(key, locale);
		for (AdventuresSubRegion subRegion : this) {
			if (subRegion.getKey().equals(key)) return true;
		}
		return false;
	}

	public AdventuresSubRegions filter(String text) {
		Adventures result = new Adventures();
		// Both the query and each name pass through Text.capitalize before contains is checked. An
		// empty query keeps every adventure.
		text = Text.capitalize(text);
		boolean filterOn = text.length() > 0;
		for (Adventure adventure : advs) {
			if (filterOn) {
				if (Text.capitalize(adventure.getName(true)).contains(text)) {
					result.add(adventure);
				}
			}
			else result.add(adventure);
		}

		return new AdventuresSubRegions(result, sortType, appId);
	}

	private class NameSorter implements Comparator<AdventuresSubRegion> {
		@Override
		public int compare(AdventuresSubRegion o1, AdventuresSubRegion o2) {
			// Uses plain String.compareTo, so the order is case-sensitive.
			return o1.getName().compareTo(o2.getName());
		}
	}
}
