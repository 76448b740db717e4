/*
 * Draws a 24-hour day chart in which the x axis maps hours 0 to 24 onto the view width. The upper
 * half shows the span between sunrise and sunset as a gradient arc, with moon arcs and a red line
 * marking the current time. The constructors call init, which builds the paints and calls
 * setParams, and setParams computes sun and moon rise and set times through initSun and then
 * requests a redraw. onSizeChanged must run before anything is drawn, because it sets the size and
 * builds the size-based gradients that onDraw uses. drawSun and drawMoon share the path field, so
 * their drawing order matters.
 */
package sollerix.lib.utils.astro;

import sollerix.lib.utils.DateTime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AstroGraphControl extends View {
	/**
	 * Both hold the view size minus one and stay zero until onSizeChanged runs; onDraw skips all
	 * drawing while either is zero.
	 */
	private int width = 0, height = 0;

	private Paint paintGradientDark, paintGradientNight, paintBorder, paintBackground, paintLineNight, paintLineDay,
			paintGradientDay, paintNow, paintSun, paintMoon, paintGradientSun, paintBorderDay;

	private double latitude, longitude;

	private Rect rect;

	private Path path, pathSun;

	private Sun sun;

    private MoonGraph moon;
	
	private Calendar calendar;

	private DateTime date;

	private double sunRise,sunSet;

	private float[] dayGradientPoints;

	private int[] dayGradientColors;

	/**
	 * offset is the default time zone's offset in milliseconds at the displayed date, set in
	 * setParams; localOffset is the same zone's offset at noon of the current day, set once in
	 * init.
	 */
	private long offset, localOffset;
	
	public AstroGraphControl(Context context) {
		super(context);

		init(context);
	}

	public AstroGraphControl(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public AstroGraphControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}
	
	private void init(Context context) {
		rect = new Rect();
		path = new Path();
		pathSun = new Path();

		paintBackground = createPaint(Color.argb(0xFF, 0xF5, 0xF5, 0xF5), 1, true);
		paintBorder = createPaint(Color.argb(0xFF, 0xA9, 0xA9, 0xA9), 1, false);
		paintLineNight = createPaint(Color.argb(0xFF, 0x67, 0x67, 0x67), 2, true);
		paintLineDay = createPaint(Color.argb(0xFF, 0x3A, 0xC1, 0xEA), 4, true);
		paintBorderDay = createPaint(Color.argb(0xFF, 0x2F, 0x90, 0x90), 1, true);
		paintSun = createPaint(Colors.colorFishingSun, 4, false);
		paintMoon = createPaint(Color.argb(0xFF, 0x88, 0x95, 0x9C), 4, false);

		paintGradientSun = createPaint(Color.argb(0xFF, 0xFF, 0xC8, 0x00), 1, true);
		paintGradientDark = createPaint(Color.argb(0xFF, 0xA9, 0xA9, 0xA9), 1, true);
		paintGradientNight = createPaint(Color.argb(0xFF, 0xA9, 0xA9, 0xA9), 1, true);
		paintGradientDay = createPaint(Color.argb(0xFF, 0x62, 0xCA, 0xEC), 1, true);

		paintNow = createPaint(Color.argb(0xFF, 0xD2, 0x00, 0x00), 1, false);

		calendar = Calendar.getInstance(Locale.getDefault());
		// Moves the calendar to 12:00 today, so localOffset is sampled at that instant.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
		
		Date d = calendar.getTime();
		localOffset = calendar.getTimeZone().getOffset(d.getTime());
		
		// Latitude and longitude of zero make getHasData return false, so the sun and moon stay
		// hidden until real coordinates arrive.
		setParams(new DateTime(), 0, 0);
	}

	private void initGradients() {
		// height / 2 is integer division, so a height of 199 gives h = 99 and h20p = 19.8; the
		// dark gradient fades from the midline down to height - h20p, and the night gradient fades
		// from the midline up to h20p.
		float h = height / 2;
		float h20p = h / 5;
		
		LinearGradient lgDark = new LinearGradient(0, h, 0, height - h20p,
				Color.argb(0xFF, 0xC8, 0xC8, 0xC8), Color.argb(0, 0xC8, 0xC8, 0xC8), Shader.TileMode.CLAMP);
		paintGradientDark.setShader(lgDark);

		LinearGradient lgNight = new LinearGradient(0, h, 0, h20p,
				Color.argb(0xFF, 0xD3, 0xD3, 0xD3), Color.argb(0, 0xD3, 0xD3, 0xD3), Shader.TileMode.CLAMP);
		paintGradientNight.setShader(lgNight);

		LinearGradient lgDay = new LinearGradient(0, h, 0, 0, Color.argb(0xFF, 0x54, 0xAC, 0xCA),
				Color.argb(0, 0x48, 0x94, 0xAD), Shader.TileMode.CLAMP);
		paintGradientDay.setShader(lgDay);

		int[] cDayGr = Colors.colorsDayGradient;
		// Mirrors the five colors around index 4, which, with the symmetric stop positions, makes
		// the sun fill look the same at the sunrise and sunset ends.
		dayGradientColors = new int[] { cDayGr[0], cDayGr[1], cDayGr[2], cDayGr[3], cDayGr[4], cDayGr[3], cDayGr[2], cDayGr[1],
				cDayGr[0] };

		dayGradientPoints = new float[] { 0, 0.075f, 0.15f, 0.3f, 0.5f, 0.7f, 0.85f, 0.925f, 1 };
	}
	
	/**
	 * Rebuilt on every draw, because the gradient spans x1 to x2, and those follow the current
	 * sunrise and sunset.
	 */
	private void initSunGradient(float x1, float x2, float y) {
		LinearGradient lgSun = new LinearGradient(x1, y, x2, y, dayGradientColors,
				dayGradientPoints, Shader.TileMode.CLAMP);
		paintGradientSun.setShader(lgSun);
	}

	/**
	 * Replaces the date and location, recomputes the time zone offset and all rise and set data,
	 * and then invalidate queues a redraw.
	 */
	public void setParams(DateTime d, double lat, double lng) {
		date = d;
		latitude = lat;
		longitude = lng;
		
		offset = calendar.getTimeZone().getOffset(date.getTime());
		
		initSun(date.getDate());
		
		this.invalidate();
	}

	private Paint createPaint(int color, int strokeWidth, Boolean fill) {
		Paint paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintBorder.setColor(color);
		paintBorder.setAntiAlias(true);
		paintBorder.setDither(true);
		paintBorder.setStrokeWidth(strokeWidth);

		paintBorder.setStyle(fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);

		return paintBorder;
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Subtracting one keeps the right and bottom border lines on the last pixel column and
		// row.
		width = w - 1;
		height = h - 1;
		
		rect.right = width;
		rect.bottom = height;

		// The gradients are tied to the height, so they are rebuilt on each resize before onDraw
		// uses them.
		initGradients();
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (width == 0 || height == 0)
			return;

		canvas.drawRect(rect, paintBackground);

		float h = height / 2;

		boolean hasData = getHasData();

		Date d = date.getDate();

		// Layer order: background, then the lower and upper gradients, the midline and the border;
		// the sun, moon and time line are painted over them.
		canvas.drawRect(0, h, width, height - h / 5, paintGradientDark);
		canvas.drawRect(0, 0, width, h, paintGradientNight);
		canvas.drawLine(0, h, width, h, paintLineNight);

		canvas.drawRect(rect, paintBorder);

		if (hasData) {
			// p = h / 3 puts the arc's control point above the top edge, and the apex of the
			// quadratic lies at (h - 2 - p) / 2; for h = 99 that is 32.3.
			float p = h / 3f;
			drawSun(canvas, h, d, 0 - p, 2 * h + p);
		}

		// Example: at 18.5 hours with a width of 480, the time line sits at x = 370.
		float x = (float) (getHours() * width / 24);
		canvas.drawLine(x, 0, x, h, paintNow);
	}

	// Current time of day in hours, shifted by the difference between the local and the displayed time zone offset
	public double getHours() {
		// offsetDiff holds the difference between the device offset and
		// the displayed date's offset in milliseconds.
		long offsetDiff = this.localOffset - offset;
		DateTime dt = new DateTime();
		// If the device offset is +2 h and the displayed date's offset is +1 h, offsetDiff is
		// 3,600,000 ms and the clock is moved back 3600 seconds.
		dt.addSeconds((int) -(offsetDiff/1000));
		return (double) (dt.getHours() * 60 + dt.getMinutes()) / 60;
	}

	private boolean getHasData() {
		if (date == null)
			return false;
		// A coordinate of exactly zero on either axis counts as no data.
		return latitude != 0 && longitude != 0;
	}

	private void initSun(Date date) {
		// Sun is created for each call, so it takes the current location and offset.
		sun = new Sun(date, latitude, offset);
		sun.setLongitude(longitude);

		// MoonGraph also gets the rise and set times of the previous and next day, computed with
		// the same offset and location.
		double[] riseSet = Moon.riseSet(date, offset, latitude, longitude);
		moon = new MoonGraph(riseSet);
		
		riseSet = Moon.riseSet(addDate(date, -1), offset, latitude, longitude);
		moon.addPrevious(riseSet);
		
		riseSet = Moon.riseSet(addDate(date, 1), offset, latitude, longitude);
		moon.addNext(riseSet);

		// Rise and set come back as hours of the day, which drawSun scales by width / 24.
		riseSet = sun.riseSet(latitude, -0.8333333333333334);
		sunRise = riseSet[0];
		sunSet = riseSet[1];
	}

	private void drawSun(Canvas canvas, float height, Date date, float yTop, float yBottom) {
		float x1 = (float) (sunRise * width / 24);
		float x2 = (float) (sunSet * width / 24);
		
		canvas.drawRect(x1, 0, x2, height, paintGradientDay);
		canvas.drawLine(x1, 0, x1, height, paintBorderDay);
		canvas.drawLine(x2, 0, x2, height, paintBorderDay);

        path.reset();
        pathSun.reset();

		path.moveTo(x1, height - 2);
		pathSun.moveTo(x1, height - 2);
		
		float midX = ((x1 + x2) / 2);
		path.quadTo(midX, yTop, x2, height - 2);
		pathSun.quadTo(midX, yTop, x2, height - 2);

		// Closing the path fills the area between the arc and its chord, while pathSun stays open,
		// so only the arc is stroked.
		path.close();
		
		initSunGradient(x1, x2, height);
		
		canvas.drawPath(path, paintGradientSun);

		// drawMoon resets and reuses path, so the sun fill must be drawn before it; the separate
		// pathSun lets the sun outline be drawn over the moon arcs.
		drawMoon(canvas, height, yTop, yBottom);
		
		canvas.drawPath(pathSun, paintSun);
		
		canvas.drawLine(x1, height, x2, height, paintLineDay);
	}

    private void drawMoon(Canvas canvas, float height, float yTop, float yBottom) {
		for (AstroPoint it : moon.getPoints()) {
			double rise = it.rise;
			double set = it.set;
			// A true direction bends the arc up toward yTop, and a false one bends it down toward
			// yBottom; with h = 99 the downward apex lies at 1.5h + p/2, about 165.
			float y = it.direction ? yTop : yBottom;

			float xr = (float) (rise * width / 24);
			float xs = (float) (set * width / 24);

			path.reset();
			path.moveTo(xr, height);
			float wMoon = ((xr + xs) / 2);
			path.quadTo(wMoon, y, xs, height);
			canvas.drawPath(path, paintMoon);
		}
	}
	
	private Date addDate(Date date, int numDays) {
		// Reuses the shared calendar and overwrites its time; after init, only its time zone is
		// read elsewhere.
		calendar.setTime(date);
		calendar.add(Calendar.DATE, numDays);
		return calendar.getTime();
	}
}
