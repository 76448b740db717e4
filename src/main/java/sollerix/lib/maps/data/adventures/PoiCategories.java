/*
 * Sorts points of interest into display categories and keeps each category's visibility in step
 * with the stored preferences for one app tag. The public constructor loads the pois from the
 * database, while filtering passes already filtered pois to the private constructor, so every
 * filter result rebuilds its own categories. Both constructors end in init, which walks the pois
 * in their stored order. It then restores each category's visible flag from the preferences.
 * Toggling visibility writes the new state back and returns the padded bounds of a category that
 * was just shown.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.download.Boundary;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;

public class PoiCategories extends ArrayList<PoiCategory> {
	private static final long serialVersionUID = -3027315312683755144L;
	private final Pois pois;
	private final String appTag;

	public PoiCategories(String appTag) {
		pois = new Pois();
		pois.loadFromDb(appTag);
		
		this.appTag = appTag;
		
		init();
	}

	private PoiCategories(Pois pois, String appTag) {
		
		this.pois = pois;
		this.appTag = appTag;

		init();
	}

	/**
	 * Sums the sizes of the category lists. Every poi goes into exactly one category, so this
	 * equals the number of pois handed to the constructor.
	 */
	public int getCount() {
		int count = 0;
		for (PoiCategory category : this) {
			count += category.getPois().size();
		}
		
		return count;
	}
	
	private void init() {
		PoiGroups groups = new PoiGroups();
		PoiCategory category = null;
		int groupId = 0;
		
		// pois of a known group go to that group's category, the others to a category per run of equal text ids
		for (Poi poi : pois) {
			PoiCategory groupCategory = null;
			// An existing category is looked up by group key first. A new one is created only when
			// the key is also a known group. A non-empty but unknown group id leaves groupCategory
			// null, so the poi falls through to the text id path.
			if (poi.getGroupId() !=null && poi.getGroupId().length() > 0 && (groupCategory = get(poi.getGroupId())) == null) {
				PoiGroup group = groups.get(poi.getGroupId()); 
				if (group  != null) {
					// Group categories are numbered 1, 2, 3 in the order their groups first appear
					// among the pois.
					groupCategory = new PoiCategory(group, ++groupId);
					super.add(groupCategory);
				}
			}
			
			if (groupCategory != null) {
				groupCategory.getPois().add(poi);
			}
			else {
				// Only consecutive ungrouped pois share a category. Text ids A, A, B, A give three
				// categories, two of them for A.
				if (category == null || category.getTextId() != poi.getCategory().getTextId()) {
					category = new PoiCategory(poi.getCategory().getTextId(), poi.getCategory().getColor());
					super.add(category);
				}
				category.getPois().add(poi);
			}
		}
		
		Preferences prefs = Preferences.instance();
		for (PoiCategory cat : this) {
			// Text id categories all keep the empty key, so they all read the same preference
			// entry.
			cat.setVisible(prefs.getVisiblePoiCategory(appTag, cat.getKey()));
		}
	}
	
	public PoiCategory get(String key) {
		for (PoiCategory category : this) {
			if (category.getKey().equals(key)) {
				return category;
			}
		}
		
		return null;
	}
	
	public Pois all() {
		Pois all = new Pois();

		for (PoiCategory category : this) {
			for (Poi p : category.getPois()) {
				all.add(p);
			}
		}
		
		return all;
	}

	public PoiCategories filter(String filter) {
		return filter(filter, null, 0);
	}
 
	public PoiCategories filter(String filter, TrackPoint pos, int maxHits) {
		// The filtered pois skip the database load and are regrouped from scratch by init.
		return new PoiCategories(pois.filter(filter, pos, maxHits), appTag);
	}
	
	public void initBearing(TrackPoint pos) {
		for (PoiCategory category : this) {
			category.initBearing(pos);
		}
	}

	public void sort(Pois.SortOrder sort) {
		for (PoiCategory category : this) {
			category.sort(sort);
		}
	}
	
	public Boundary toggleVisibility(PoiCategory category) {

		Boundary bounds = null;
		Preferences prefs = Preferences.instance();
		
		if (category.isVisible()) {
			category.setVisible(false);
			prefs.setVisiblePoiCategory(appTag, category.getKey(), false);
		}
		else {
			category.setVisible(true);
			prefs.setVisiblePoiCategory(appTag, category.getKey(), true);

			for (Poi poi : category.getPois()) {
				bounds = Boundary.addPoint(bounds, poi);
			}
		}
		
		// The result is null when the category is being hidden or has no pois. Otherwise it is the
		// pois' bounds, extended by a percentage.
		return bounds != null ? bounds.extendPercent() : bounds;
	}
}
