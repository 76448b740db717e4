/*
 * Describes a waypoint symbol: an id, an optional drawable resource id, a label, up to three SVG
 * asset paths (marker, pointer variant and list picture) and the anchor point of the marker.
 * Instances come from an asset map item, from a JSON object using the same keys that toJsonString
 * writes, or directly from a resource id. The pointer and list path getters fall back to the main
 * SVG path when their own path is null or empty, and the bitmap getters render through SvgBitmap,
 * returning null when there is no path. Only enabled and category can change after construction.
 */
package sollerix.lib.tracking;

import sollerix.lib.db.lib.JsonCreator;
import sollerix.lib.db.lib.JsonObject;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.net.WebClient;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.oscim.layers.marker.MarkerSymbol;

public class WayPointIcon {
	private final int id;
	private final int icoId;
	private final String text;
	private final String svgPath;
	private final String svgPointerPath;
	private final String svgListPath;
	private final MarkerSymbol.HotspotPlace hotspotPlace;
	/**
	 * Defaults to true; only the JSON constructor reads a stored value.
	 */
	private boolean enabled= true;
	/**
	 * Stays null for icons built by the resource-id constructors, which never set it.
	 */
	private String category;

	/**
	 * construct the description from a svg link
	 * 
	 * @param item
	 */
	public WayPointIcon(String category, WayPointIcons.MapItem item) {
		this.category= category;
		this.id= item.id();
		this.icoId= 0;
		this.text= item.text();
		this.svgPath= item.path();
		this.svgPointerPath= item.pointerPath();
		this.svgListPath= item.listPath();
		// A marker with a pointer SVG is anchored at its bottom centre, otherwise at its centre;
		// only null is checked, so an empty pointer path still gives BOTTOM_CENTER.
		if (svgPointerPath==null)
			hotspotPlace= MarkerSymbol.HotspotPlace.CENTER;
		else
			hotspotPlace = MarkerSymbol.HotspotPlace.BOTTOM_CENTER;
	}
	
	/**
	 * construct the description from a json object
	 * 
	 * @param obj
	 */
	public WayPointIcon(String category, JsonObject obj) {
		this.category= category;
		this.id= obj.getInt("id");
		this.icoId= obj.getInt("icoId");
		this.text= WebClient.decode(obj.getString("text"));
		this.svgPath= WebClient.decode(obj.getString("svgPath"));
		this.svgPointerPath= WebClient.decode(obj.getString("svgPointerPath"));
		this.svgListPath= WebClient.decode(obj.getString("svgListPath"));
		this.enabled= obj.getBoolean("enabled");
		// The strings match the constant names; any other value, including a misspelled one, falls
		// back to CENTER.
		String s= obj.getString("hotspotPlace");
		if (s.equals("BOTTOM_CENTER"))
				this.hotspotPlace = MarkerSymbol.HotspotPlace.BOTTOM_CENTER;
		else if (s.equals("TOP_CENTER"))
			this.hotspotPlace= MarkerSymbol.HotspotPlace.TOP_CENTER;
		else if (s.equals("RIGHT_CENTER"))
			this.hotspotPlace= MarkerSymbol.HotspotPlace.RIGHT_CENTER;
		else if (s.equals("LEFT_CENTER"))
			this.hotspotPlace= MarkerSymbol.HotspotPlace.LEFT_CENTER;
		else if (s.equals("UPPER_RIGHT_CORNER"))
			this.hotspotPlace= MarkerSymbol.HotspotPlace.UPPER_RIGHT_CORNER;
		else if (s.equals("LOWER_RIGHT_CORNER"))
			this.hotspotPlace= MarkerSymbol.HotspotPlace.LOWER_RIGHT_CORNER;
		else if (s.equals("UPPER_LEFT_CORNER"))
			this.hotspotPlace= MarkerSymbol.HotspotPlace.UPPER_LEFT_CORNER;
		else if (s.equals("LOWER_LEFT_CORNER"))
			this.hotspotPlace= MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER;
		else
			this.hotspotPlace= MarkerSymbol.HotspotPlace.CENTER;
	}
	
	public WayPointIcon(int id, int icoId, String text, String path) {
		this(id, icoId, text, path, MarkerSymbol.HotspotPlace.CENTER);
	}

	/**
	 * All SVG paths become empty strings, so getDrawable and getRoundBitmap return null and the
	 * path getters return the empty string; category is left null and enabled stays true.
	 */
	public WayPointIcon(int id, int icoId, String text, String path, MarkerSymbol.HotspotPlace hotspotPlace) {
		this.id= id;
		this.icoId= icoId;
		this.text= text;
		this.svgPath= "";
		this.svgPointerPath= "";
		this.svgListPath= "";
		this.hotspotPlace= hotspotPlace;
	}	
	
	/**
	 * Returns null both when there is no path and when SvgBitmap produces no bitmap.
	 */
	public Drawable getDrawable() {

		if (svgPath==null || svgPath.length()==0)
			return null;

		Bitmap bitmap=  SvgBitmap.createAdventureAndroidBitmap(svgPath); 
		if (bitmap==null)
			return null;

		return new BitmapDrawable(bitmap);			
	}

	/**
	 * Without a list path this falls back to the marker drawable, so it can still return an image.
	 */
	public Drawable getListDrawable() {

        if (svgListPath==null || svgListPath.length()==0)
            return getDrawable();
	    
		Bitmap bitmap=  SvgBitmap.createAdventureAndroidBitmap(svgListPath); 
		if (bitmap==null)
			return null;

		return new BitmapDrawable(bitmap);			
	}
	
	/**
	 * Unlike getListDrawable, this does not fall back to the main SVG and returns null when no
	 * list path exists.
	 */
	public Bitmap getListBitmap() {

        if (svgListPath==null || svgListPath.length()==0)
            return null;
        
		return SvgBitmap.createAdventureAndroidBitmap(svgListPath);

	}
	
	public Bitmap getRoundBitmap() {
        if (svgPath==null || svgPath.length()==0)
            return null;
        
		return SvgBitmap.createAdventureAndroidBitmap(svgPath);		
	}	
	
	public int getId() {
		return id;
	}

	public int getIcoId() {
		return icoId;
	}

	public String getText() {
		return text;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSvgPath() {
		return svgPath;
	}

	/**
	 * Falls back to the main SVG, so callers always get a path to render when svgPath is set.
	 */
	public String getSvgPointerPath() {
        if (svgPointerPath==null || svgPointerPath.length()==0)
            return svgPath;
        
		return svgPointerPath;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getSvgListPath() {
        if (svgListPath==null || svgListPath.length()==0)
            return svgPath;
        
		return svgListPath;
	}
	
	public MarkerSymbol.HotspotPlace getHotspotPlace() {
		return hotspotPlace;
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * The category is not written; the JSON constructor receives it as a separate argument. The
	 * string fields go through WebClient.decode when read back.
	 */
	public String toJsonString() {
		JsonCreator creator= new JsonCreator();
		creator.add("id", id);
		creator.add("icoId", icoId);
		creator.add("text", text);
		creator.add("svgPath", svgPath);
		creator.add("svgPointerPath", svgPointerPath);
		creator.add("svgListPath", svgListPath);
		creator.add("enabled", enabled);
		creator.add("hotspotPlace", hotspotPlace.toString());
		return creator.toString();
	}


}
