/*
 * Builds a WayPointIcon from an integer index. Non-negative indexes are looked up in parallel
 * resource arrays of ids, drawables, labels and hotspots. Negative indexes name SVG files under
 * the pois asset folder by their absolute value. Assets lists that folder once and answers whether
 * the base, pointer (_p) or list (_l) SVG exists for a number.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;
import sollerix.lib.maps.map.MapIndex;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.Arrays;
import java.util.List;

public class WayPointIconShare {

	public static WayPointIcon get(Context ctx, int idx) {

		final Resources rs = ctx.getResources();
		final String pack = ctx.getPackageName();
		int i = 0;

		// The four arrays are parallel: entry n of each one describes the same icon.
		if (idx >= 0) {

			int[] ids = rs.getIntArray(R.array.way_point_ids);
			int[] drawables = getArray(rs, R.array.way_point_drawables);
			String[] strings = rs.getStringArray(R.array.way_point_strings);
			int[] hotspots= rs.getIntArray(R.array.way_point_hotspots);

			// unknown ids fall back to the first entry
			for (int n = 0; n < ids.length; n++) {
				if (idx == ids[n]) {
					i = n;
					break;
				}
			}

			// The icon keeps the caller's idx as its id even after the fallback; for example, an
			// idx of 999 missing from ids gets entry 0's drawable, label and hotspot but id 999.
			return new WayPointIcon(idx, drawables[i], strings[i], "", WayPointIcons.getHotSpot(hotspots[i]));
		}

		// negative ids refer to svg assets
		Assets assets= WayPointIconShare.createAssets(ctx);
		// For example, idx -12 gives index 12; if 12.svg is listed, asset 12 is used, otherwise i
		// stays 0 and asset 0 is used.
		int index= -idx;
		if (assets.contains(index))
			i= index;

		WayPointIcons.MapItem item= new WayPointIcons.MapItem(assets.root(), i);
		String name = MapIndex.getPoiDescription(i, rs, pack);
		item.setText(name == null ? "" : name);
		// Missing _p or _l files give null here, which makes WayPointIcon choose a CENTER hotspot
		// and fall back to the main SVG path.
		item.setPointerPath(assets.getPointer(i));
		item.setListPath(assets.getList(i));
		return new WayPointIcon("", item);
	}

	/**
	 * Copies resource ids out of a typed array, with 0 for entries that have none, and recycles
	 * the array once copying is done.
	 */
	private static int[] getArray(Resources rs, int id) {
		TypedArray array = rs.obtainTypedArray(id);
		int size = array.length();
		int[] ret = new int[size];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = array.getResourceId(i, 0);
		}
		array.recycle();

		return ret;
	}

	public static Assets createAssets(Context ctx) {
		return new Assets(ctx);
	}

	public static class Assets {

		public final String EXTENTION= ".svg";
		private final String root;
		private List<String> files;

		Assets(Context ctx) {
			final Resources rs = ctx.getResources();
			final AssetManager am= rs.getAssets();
			try {
				// If listing fails, files is null, contains answers false for every name, and
				// lookups fall back to asset 0 with no pointer or list path.
				files= Arrays.asList(am.list("pois"));
			} catch (Exception e) {
				files= null;
			}
			root= "pois/";
		}

		public boolean contains(int index) {
			return contains(index+EXTENTION);
		}

		public String getPointer(int index) {
			// The returned path has no extension; for example, index 12 with 12_p.svg present
			// gives pois/12_p.
			String s= index + "_p";
			if (contains(s+EXTENTION))
				return root + s;
			return null;
		}

		public String getList(int index) {
			String s= index + "_l";
			if (contains(s+EXTENTION))
				return root + s;
			return null;
		}
		
		private boolean contains(String name) {
			if (files==null)
				return false;
			return files.contains(name);
		}
		
		public String root() {
			return root;
		}
	}

}
