/*
 * Acts as its own rotation callback: setLocation stores the bearing, and getRotation reports it to
 * the base renderer. The colour and texture setters swap the bitmaps it draws. Once a texture is
 * set, it wins over any later indicator colour.
 */
package sollerix.lib.maps.layers.location;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.backend.canvas.Paint;
import org.oscim.layers.Layer;
import org.oscim.map.Map;
import org.oscim.renderer.LocationCallback;
import org.oscim.renderer.LocationTextureRenderer;
import org.oscim.renderer.atlas.TextureRegion;

/**
 * VTM's texture position renderer: the pointer symbol turned to the GPS bearing over an accuracy
 * circle. Until a texture is given, the pointer is a dot in the indicator colour.
 */
public class LocationTrackingRenderer extends LocationTextureRenderer implements LocationCallback
{
	/**
	 * Zoom from which VTM draws the accuracy circle.
	 */
	private static final int ACCURACY_ZOOM = 16;

	private float bearing;
	/**
	 * Becomes true for good once a texture is given. After that, setIndicatorColor leaves the
	 * bitmaps alone.
	 */
	private boolean hasTexture;

	/**
	 * The owning TnLocationLayer decides whether VTM renders this renderer at all, so the layer
	 * VTM asks about is one that is always enabled.
	 */
	public LocationTrackingRenderer(Map map)
	{
		super(map, new Layer(map) {});
		// Registers this renderer so the base class asks getRotation for the pointer heading.
		setCallback(this);
	}

	public void setLocation(double x, double y, float bearing, double radius)
	{
		this.bearing = bearing;
		// The bearing is stored before the position is passed on, so it is in place when the base
		// renderer asks for the rotation.
		setLocation(x, y, radius);
	}

	public void setAccuracyColor(int color)
	{
		setColor(color);
	}

	public void setIndicatorColor(int color)
	{
		if (hasTexture)
			return;
		Bitmap bitmap = createIndicator(color);
		// The same dot is used for both the arrow and the marker bitmap, so it looks the same
		// whichever one the base renderer draws.
		setBitmapArrow(bitmap);
		setBitmapMarker(bitmap);
	}

	public void setGpsAccuracy(boolean enabled)
	{
		// Integer.MAX_VALUE is a zoom that is never reached, so the accuracy circle is hidden.
		setShowAccuracyZoom(enabled ? ACCURACY_ZOOM : Integer.MAX_VALUE);
	}

	public void setTextureRegion(TextureRegion region)
	{
		hasTexture = true;
		setBitmapArrow(region.texture.bitmap);
		setBitmapMarker(region.texture.bitmap);
	}

	@Override
	public boolean hasRotation()
	{
		// Always true, so the pointer is always turned to the stored bearing.
		return true;
	}

	@Override
	public float getRotation()
	{
		return bearing;
	}

	private static Bitmap createIndicator(int color)
	{
		// At scale 2 the radius is 20 px and the bitmap is 40 px square.
		float radius = 10 * CanvasAdapter.getScale();
		float stroke = 2 * CanvasAdapter.getScale();
		int size = (int) Math.ceil(radius * 2);
		Paint fill = CanvasAdapter.newPaint();
		fill.setStyle(Paint.Style.FILL);
		fill.setColor(color);
		Paint border = CanvasAdapter.newPaint();
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(stroke);
		border.setColor(0xffffffff);
		Bitmap bitmap = CanvasAdapter.newBitmap(size, size, 0);
		Canvas canvas = CanvasAdapter.newCanvas();
		canvas.setBitmap(bitmap);
		canvas.drawCircle(radius, radius, radius - stroke, fill);
		// The border is inset by the stroke width, which keeps the white ring inside the bitmap
		// edge.
		canvas.drawCircle(radius, radius, radius - stroke, border);
		return bitmap;
	}
}
