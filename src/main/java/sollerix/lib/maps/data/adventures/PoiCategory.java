/*
 * Holds one category of pois with its label, icon and visible flag, in one of two forms. A text id
 * category is built from a string resource id and a color, has an empty key and is flagged as a
 * dummy. A group category copies the key, name and icon of a PoiGroup. PoiCategories fills the
 * list through getPois and sets the flag. The label and drawable id are resolved from a Context on
 * first use and cached, and the last sort order is kept so initBearing can sort again with it.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.pois.PoiResource;
import sollerix.lib.pois.PoiResources;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.LocaleUtils;

import android.content.Context;
import android.graphics.Bitmap;

public class PoiCategory {
	private int id;
	private String key = "";
	private String text = "";
	private String groupIcon;
	private String image;
	private int imageId;
	private Pois pois;
	private boolean visible;
	private boolean dummy;
	private int textId;
	private int color;
	private Pois.SortOrder sort = Pois.SortOrder.Category;
	
	public PoiCategory(int textId, int color) {
		this.textId = textId;
		this.color = color;
		this.id = textId;
		this.dummy = true;
		this.pois = new Pois();
	}
	
	/**
	 * In this form textId and color stay 0, and the label comes from the group name instead of a
	 * resource.
	 */
	public PoiCategory(PoiGroup group, int id) {
		this.key = group.getKey();
		this.text = group.getName();
		this.groupIcon = group.getIcon().toLowerCase(LocaleUtils.getLocale());
		// The drawable name is the lower-cased group icon with a fixed prefix. An icon "Cafe"
		// gives "ic_pois_cafe".
		this.image = "ic_pois_" + this.groupIcon;

		this.id = id;
		this.dummy = false;
		pois = new Pois();
	}

	public boolean isDummy() {
		return dummy;
	}

	public String getKey() {
		return key;
	}

	public int getTextId() {
		return textId;
	}

	public int getId() {
		return id;
	}
	
	public String getText(Context context) {
		// The resolved text is cached. Only the count is rebuilt on each call, so a category named
		// "Cafes" holding 3 pois shows "Cafes (3)".
		if (text.length() == 0 && context != null) {
			text = context.getString(textId);
		}
		
		if (text.length() > 0) {
			return text + " (" + pois.size() + ")";
		}
		
		return text;
	}

	public String getGroupIcon() {
		return groupIcon;
	}

	public int getImageId(Context context) {		
		// Zero means not yet resolved. getIdentifier also returns 0 for an unknown name, so a
		// failed lookup is tried again on the next call, and any exception is swallowed with the
		// id left at 0.
		if (imageId == 0) {
			try {
				this.imageId = context.getResources().getIdentifier(image, "drawable", context.getPackageName());
			} catch (Exception e) {
			}
		}
		
		return imageId;
	}
	
	public Bitmap getImage() {
		PoiResource resource = PoiResources.get(groupIcon);
		if (resource != null) {
			return SvgBitmap.createPoiAndroidBitmap(resource.getPath(), SvgBitmap.ViewType.Small);
		}

		return null;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public Pois getPois() {
		return pois;
	}

	public int getColor() {
		return color;
	}
	
	public void initBearing(TrackPoint pos) {
		for (Poi poi : pois) {
			poi.initBearing(pos);
		}
		// Sorts again with the remembered order, so the list follows the freshly computed
		// bearings.
		pois.sort(sort);
	}
	
	public void sort(Pois.SortOrder sort) {
		this.sort = sort;
		pois.sort(sort);
	}
}
