/*
 * Draws a satellite sky plot. A background of three rings, a horizontal line and two triangles is
 * rendered once into a cached square bitmap. Each onDraw copies that background and paints every
 * satellite onto the copy. A satellite is a circle coloured by signal band, filled when used, and
 * labelled with its number rotated by the GPS rotation. The result is centred in the view.
 * setVariables must supply a non-zero border before the paints exist; until then satellites are
 * skipped. setEgnosColor and setEgnos control how EGNOS satellites appear.
 */
package sollerix.lib.controls;

import sollerix.lib.gps.Satellite;
import sollerix.lib.gps.Satellites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class GpsStatusView extends View {

	/**
	 * Signal bands for an integer SNR: above 40 is band 5, 31 to 40 band 4, 21 to 30 band 3, 11 to
	 * 20 band 2, and 10 or less band 1.
	 */
	public static final int SIGNAL_STRENGTH_1 = 10;
	public static final int SIGNAL_STRENGTH_2 = 20;
	public static final int SIGNAL_STRENGTH_3 = 30;
	public static final int SIGNAL_STRENGTH_4 = 40;
	public static final int SIGNAL_STRENGTH_5 = 50;

	public static final int SIGNAL_COLOR_1 = Color.argb(255, 255, 0, 0); // red
	public static final int SIGNAL_COLOR_2 = Color.argb(255, 255, 166, 0);
	public static final int SIGNAL_COLOR_3 = Color.argb(255, 255, 255, 0);
	public static final int SIGNAL_COLOR_4 = Color.argb(255, 166, 225, 0);
	public static final int SIGNAL_COLOR_5 = Color.argb(255, 0, 255, 0);

	public static final int SIGNAL_COLOR_TEXT = Color.argb(255, 0, 0, 0);

	private static final Typeface tfMono = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);

	/**
	 * Set once init has built the paints; drawSatellite does nothing while it is false.
	 */
	private boolean inited = false;
	/**
	 * Serves as the margin between the outer ring and the view edge, and also as the radius of
	 * each satellite circle.
	 */
	private int border = 0;
	private float fontSize = 0;

	/**
	 * Below 2 the outline pens are 1 px wide, otherwise 2 px.
	 */
	private int screenSize = 0;

	private final RectF rect = new RectF();

	/**
	 * Built on the first draw with a positive size and then reused; createBackgound hands out
	 * copies so satellites never land on this cache.
	 */
	private Bitmap bitmap;
	private Matrix rotationMatrix;
	/**
	 * Stored negated; getRotation negates it back.
	 */
	private float rotation = 0;

	private boolean egnos = true;
	private int egnosColor;

	private Paint signal1Paint;
	private Paint signal2Paint;
	private Paint signal3Paint;
	private Paint signal4Paint;
	private Paint signal5Paint;
	private Paint signal1PaintUsed;
	private Paint signal2PaintUsed;
	private Paint signal3PaintUsed;
	private Paint signal4PaintUsed;
	private Paint signal5PaintUsed;
	private Paint egnosPaint;
	private Paint egnosPaintUsed;
	private Paint blackTextPaint;

	/**
	 * Created only when antialiasing is on at the time init runs.
	 */
	PaintFlagsDrawFilter paintFilter;
	private boolean paintAntialias = true;

	private Satellites satellites;

	public GpsStatusView(Context context) {
		super(context);
	}

	public GpsStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GpsStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * The font size is border divided by 1.8: border 18 gives 10, and createPaint doubles that to
	 * a text size of 20.
	 */
	public void setVariables(int border, int screenSize) {
		this.border = border;
		this.fontSize = this.border / 1.8f;
		this.screenSize = screenSize;
		init();
	}

	private void init() {
		// With no font size yet (border 0 or never set), paints stay null and inited stays false,
		// so a later setVariables or setPaintAntialias call can still build them.
		if (fontSize == 0) return;
		if (inited) return;
		inited = true;

		if (paintAntialias) paintFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);

		int penSize = screenSize < 2 ? 1 : 2;

		rotationMatrix = new Matrix();

		signal1Paint = createPaint(SIGNAL_COLOR_1, penSize, false);
		signal2Paint = createPaint(SIGNAL_COLOR_2, penSize, false);
		signal3Paint = createPaint(SIGNAL_COLOR_3, penSize, false);
		signal4Paint = createPaint(SIGNAL_COLOR_4, penSize, false);
		signal5Paint = createPaint(SIGNAL_COLOR_5, penSize, false);
		signal1PaintUsed = createPaint(SIGNAL_COLOR_1, 1, true);
		signal2PaintUsed = createPaint(SIGNAL_COLOR_2, 1, true);
		signal3PaintUsed = createPaint(SIGNAL_COLOR_3, 1, true);
		signal4PaintUsed = createPaint(SIGNAL_COLOR_4, 1, true);
		signal5PaintUsed = createPaint(SIGNAL_COLOR_5, 1, true);
		egnosPaint = createPaint(egnosColor, penSize, false);
		egnosPaintUsed = createPaint(egnosColor, 1, true);
		blackTextPaint = createPaint(SIGNAL_COLOR_TEXT, penSize, true);
	}
    /**
     * The square's side is the view height, or the width when the height is 0; in that case the
     * width is also written into rect.bottom. For a side of 300 and border 18, the centre is 150
     * and the outer radius is 132, with inner rings at 88 and 44. Returns a copy, or null when the
     * size is still unknown.
     */
    private Bitmap createBackgound() {
        if (bitmap == null) {
            int maxSize = (int)rect.bottom;
            if (maxSize <= 0) {
                maxSize = (int) rect.right;
                rect.bottom = maxSize;
            }
            if (maxSize <= 0) return null;

            int centerX = maxSize / 2;
            int centerY = maxSize / 2;
            int radius = centerX - border;
            int color = Color.argb(120, 168, 162, 131);

            bitmap = Bitmap.createBitmap(maxSize, maxSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Paint paint = createPaint(color, 3, false);

            canvas.drawCircle(centerX, centerY, radius, paint);
            paint = createPaint(color, 2, false);
            canvas.drawCircle(centerX, centerY, radius / 1.5f, paint);
            canvas.drawCircle(centerX, centerY, radius / 3f, paint);

            canvas.drawLine(centerX - radius, centerY, centerX + radius, centerY, paint);

            Path path = new Path();
            path.reset(); // only needed when reusing this path for a new build
            path.moveTo(centerX, border / 2.0f); // used for first point
            path.lineTo(centerX - 6, centerY);
            path.lineTo(centerX + 6, centerY);
            path.lineTo(centerX, border / 2.0f);
            path.close();

            // A dark red triangle runs from the centre up to border/2 below the top edge; the blue
            // one below it runs down to border/2 above the bottom edge.
            paint = createPaint(Color.argb(255, 150, 0, 0), 1, true);
            canvas.drawPath(path, paint);

            path.reset(); // only needed when reusing this path for a new build
            path.moveTo(centerX, rect.bottom - border / 2.0f); // used for first point
            path.lineTo(centerX - 6, centerY - 1);
            path.lineTo(centerX + 6, centerY - 1);
            path.lineTo(centerX, rect.bottom - border / 2.0f);
            path.close();

            paint = createPaint(Color.argb(255, 0, 0, 255), 1, true);
            canvas.drawPath(path, paint);
        }
		if (bitmap == null) return null;
        return Bitmap.createBitmap(bitmap);
    }

	/**
	 * Every paint gets the same text size (twice fontSize) and the monospace typeface, so any of
	 * them can measure and draw a label. fill selects FILL_AND_STROKE, otherwise STROKE.
	 */
	private Paint createPaint(int color, int penSize, boolean fill) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setAntiAlias(true);
		if (paintAntialias) paint.setDither(true);
		paint.setStrokeWidth(penSize);
		paint.setTextSize(fontSize * 2);
		paint.setTypeface(tfMono);
		if (fill) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
		} else paint.setStyle(Paint.Style.STROKE);
		return paint;
	}

	/**
	 * Steps run in this order: take a fresh copy of the background, draw satellites onto it, then
	 * centre it. A 400x300 view with a 300 px square gives x 50 and y 0.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (paintAntialias) canvas.setDrawFilter(paintFilter);

		Bitmap bmp = createBackgound();
		if (bmp == null) return;

		drawSatellites(bmp);
		int x = (int)((rect.right - bmp.getWidth()) / 2);
		int y = (int)((rect.bottom - bmp.getHeight()) / 2);
		canvas.drawBitmap(bmp, x, y, null);

	}

	/**
	 * Uses the same size fallback as the background, so mid and range match its centre and outer
	 * ring radius.
	 */
	private void drawSatellites(Bitmap bitmap) {
		if (bitmap == null) return;
		if (satellites == null) return;

		int maxSize = (int)rect.bottom;
		if (maxSize <= 0) {
			maxSize = (int) rect.right;
			rect.bottom = maxSize;
		}
		if (maxSize <= 0) return;

		float mid = (float)maxSize / 2;
		float range = mid - border;

		Canvas canvas = new Canvas(bitmap);

		// Pixels per degree from the zenith, so 90 degrees (the horizon) maps to the outer ring radius.
		float d = range / 90;

		for (Satellite satellite : satellites) {
			drawSatellite(canvas, satellite, mid, d);
		}

	}

	/**
	 * EGNOS satellites are skipped entirely when egnos is false; the others take the paint of
	 * their SNR band, in the used or unused variant.
	 */
	private void drawSatellite(Canvas canvas, Satellite satellite, float mid, float d) {
		if (!inited) return;
		if (satellite.isEgnos()) {
			if (!egnos) return;
		}

		Paint paint;
		int snr = satellite.getSignal();
		boolean used = satellite.isUsed();
		if (satellite.isEgnos()) {
			if (used) {
				// The egnos paints use the colour given to setEgnosColor.
				paint = egnosPaintUsed;
			} else paint = egnosPaint;
		} else {
			if (snr > SIGNAL_STRENGTH_4) {
				if (used) {
					paint = signal5PaintUsed;
				} else {
					paint = signal5Paint;
				}
			} else if ((snr > SIGNAL_STRENGTH_3) && (snr < SIGNAL_STRENGTH_4 + 1)) {
				if (used) {
					paint = signal4PaintUsed;
				} else {
					paint = signal4Paint;
				}
			} else if ((snr > SIGNAL_STRENGTH_2) && (snr < SIGNAL_STRENGTH_3 + 1)) {
				if (used) {
					paint = signal3PaintUsed;
				} else {
					paint = signal3Paint;
				}
			} else if ((snr > SIGNAL_STRENGTH_1) && (snr < SIGNAL_STRENGTH_2 + 1)) {
				if (used) {
					paint = signal2PaintUsed;
				} else {
					paint = signal2Paint;
				}
			} else {
				if (used) {
					paint = signal1PaintUsed;
				} else {
					paint = signal1Paint;
				}
			}
		}

		float nx;
		float ny;

		float elevation = satellite.getElevation();
		float azimuth = satellite.getAzimuth();
		// The angle from the zenith sets the distance from the centre and the azimuth is passed to
		// cos and sin as it is, which read it as radians.
		nx = (float) (mid + d * (90 - elevation) * Math.cos(azimuth));
		ny = (float) (mid + d * (90 - elevation) * Math.sin(azimuth));

		canvas.drawCircle(nx, ny, border, paint);

		String text = String.valueOf(satellite.getNumber());
		// A used satellite's circle is filled in its band colour, so its number switches to the
		// black paint; an unused label is drawn with the circle's own outline paint.
		if (used) paint = blackTextPaint;
		int width = (int)paint.measureText(text);
		// The label bitmap is as wide as the measured text and (int)fontSize * 2 tall, so a font
		// size of 10.0 gives 20 px. The text baseline sits 2 px above the bottom.
		Bitmap bmp = Bitmap.createBitmap(width, (int)fontSize * 2, Bitmap.Config.ARGB_8888);
		Canvas cnv = new Canvas(bmp);
		cnv.drawText(text, 0, bmp.getHeight() - 2, paint);

		rotationMatrix.reset();
		// The label is rotated by the stored negated angle. It is centred on the satellite using
		// the rotated bitmap's own size, which grows for angles that are not right angles. If
		// creating the rotated bitmap throws, only the label is skipped.
		rotationMatrix.postRotate (rotation);
		Bitmap bm = null;
		try {
			bm = Bitmap.createBitmap(bmp, 0, 0, width, (int)fontSize * 2, rotationMatrix, true);
		}catch (Exception e) {

		}
		if (bm == null) return;
		canvas.drawBitmap(bm, nx - bm.getWidth() / 2.0f, ny - bm.getHeight() / 2.0f,null);
	}



	/**
	 * These sizes drive both the background square and the satellite layout.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		rect.right = w;
		rect.bottom = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void setSatellites(Satellites satellites) {
		this.satellites = satellites;
		super.invalidate();
	}

	@Override
	public float getRotation() {
		return -rotation;
	}

	/**
	 * Passing 30 stores -30, which is the angle labels are turned by, and getRotation then returns
	 * 30. Because getRotation overrides View's method, it reports this value rather than the
	 * view's own rotation property.
	 */
	public void setGpsRotation(float rotation) {
		this.rotation = -rotation;
		invalidate();
	}

	public boolean getEgnos() {
		return this.egnos;
	}

	/**
	 * Does not invalidate, so the change shows on the next redraw.
	 */
	public void setEgnos(boolean egnos) {
		this.egnos = egnos;
	}

	public int getEgnosColor() {
		return egnosColor;
	}
	/**
	 * Rebuilds the EGNOS paints at once, even before init. init later recreates them with this
	 * same colour and the proper text size.
	 */
	public void setEgnosColor(int color) {
		egnosColor = color;
		int penSize = screenSize < 2 ? 1 : 2;
		egnosPaint = createPaint(color, penSize, false);
		egnosPaintUsed = createPaint(color, 1, true);
	}

	public boolean getPaintAntialias() {
		return paintAntialias;
	}
	/**
	 * Clearing inited forces init to recreate every paint and the filter under the new setting. If
	 * the font size is still 0, init returns early and the paints stay unbuilt.
	 */
	public void setPaintAntialias(boolean antialias) {
		paintAntialias = antialias;
		inited = false;
		init();
		invalidate();
	}

}
