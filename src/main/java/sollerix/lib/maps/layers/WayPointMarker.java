/*
 * Map item for a way point that holds the bitmap and hotspot used to draw it and fills the way
 * point bubble when tapped. One constructor builds a fixed circle symbol for a pointer. The other
 * two resolve a WayPointIcon, from the shared store or from a given icon list, and let init pick
 * the bitmap. getHotspot resolves the hotspot lazily when no constructor set it.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.providers.ExtendedOverlayItem;
import sollerix.lib.maps.providers.InfoWindow;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPointIcon;
import sollerix.lib.tracking.WayPointIconShare;
import sollerix.lib.tracking.WayPointIcons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerSymbol;

public class WayPointMarker extends ExtendedOverlayItem
{
	private Bitmap bitmap;
	private MarkerSymbol.HotspotPlace hotspot;
	private WayPoint point;
	private WayPointIcon icon;
	private boolean isPointer = false;
	
	public WayPointMarker(WayPoint point, MarkerSymbol.HotspotPlace hotspot) {
		super(point.getName(),
				"",
				point.getMarkerPoint());
		this.point = point;
		this.hotspot = hotspot;
		// Pointer markers ignore the way point's symbol and get their marker symbol at once,
		// unlike the other constructors, which only set the bitmap.
		bitmap = SvgBitmap.createAdventureAndroidBitmap("map/dummy_waypoint_circle", SvgBitmap.ViewType.VerySmall);
		mMarker = new MarkerSymbol(new AndroidBitmap(bitmap), hotspot, true);
		isPointer = true;
	}

	public WayPointMarker(WayPoint point, Context ctx) {
		super(point.getName(),
				"",
				point.getMarkerPoint());
		// The hotspot is left unset here; getHotspot later resolves it from the way point or falls
		// back to CENTER.
		WayPointIcon pointIcon = WayPointIconShare.get(ctx, point.getSymbol());
		init(point, pointIcon, ctx);
	}
	

	/**
	 * creates new waypoint marker
	 * @param point - waypoint
	 * @param icons - list of the icons.
	 * @param ctx context
	 */
	public WayPointMarker(WayPoint point, WayPointIcons icons, Context ctx) {
		super(point.getName(),
				"",
				point.getMarkerPoint());
		int id = point.getSymbol();
		hotspot = icons.getHotSpotById(id);
		WayPointIcon ico = icons.getById(id);
		init(point, ico, ctx);
	}	
	
	
	private void init(WayPoint point, WayPointIcon icon,  Context ctx){
		this.point = point;
		this.icon = icon;
		
		// An icon id of 0 marks an SVG pointer icon, rendered from its path; any other id is a
		// drawable resource decoded directly. The icon must not be null.
		int id = icon.getIcoId();
		if (id == 0) { //Svg pointer
			bitmap = SvgBitmap.createAdventureAndroidBitmap(icon.getSvgPointerPath(), SvgBitmap.ViewType.RoundMap);
		}else
			bitmap =  BitmapFactory.decodeResource(ctx.getResources(), id);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public MarkerSymbol.HotspotPlace getHotspot() {
		// Falls back from the stored hotspot to the way point's own, then to CENTER. It stores the
		// result, so later calls skip the lookup.
		if(hotspot==null && this.point!=null){
			hotspot = this.point.getHotspotPlace();
		}
		if (hotspot==null)
			hotspot = MarkerSymbol.HotspotPlace.CENTER;
		
		return hotspot;
	}

	public void setHotspot(MarkerSymbol.HotspotPlace hotspot) {
		this.hotspot = hotspot;
	}
	
	public GeoPoint getPoint()
	{
		// Read from the way point on every call, so a moved way point shows up without rebuilding
		// the marker.
		return point.getMarkerPoint();
	}	
	
	public WayPoint getWayPoint()
	{
		return point;
	}
	
	@Override
	public void showBubble(InfoWindow bubble, MapView mapView) {
		if (bubble instanceof WayPointInfoView) {
			Bitmap bitmap = null;
			
			// Prefers the icon's round bitmap and falls back to the marker bitmap; pointer markers
			// have no icon and so always use the circle.
			if (icon != null)
				bitmap = icon.getRoundBitmap();
			
			if (bitmap == null)
				bitmap = this.bitmap;
			
			if (bitmap != null)
				super.setImage(new BitmapDrawable(bitmap));
			
			// Newlines in the comment become spaces so the description shows on one line.
			super.setDescription(point.getComment().replace("\n", " "));
			((WayPointInfoView)bubble).setPoint(point);
		}

		// Opens any bubble type, but only WayPointInfoView gets the image, description and way
		// point set first.
		bubble.open(this, super.getImage());
     }
	
	public boolean isPointer(){
	  return isPointer;
	}
}
