/*
 * Draws an elevation profile of a track: altitude plotted against cumulative distance, with a
 * gradient fill under the curve, altitude and distance grid lines with labels, and markers at the
 * lowest and highest points. setTrack loads the track's altitude range and distance and clears the
 * cached bitmap. onDraw then calls createImage, which sets the plot area, picks grid steps in
 * calculateValues and renders everything into a bitmap sized from the last onSizeChanged. Later
 * draws reuse that bitmap until setTrack clears it again.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPoints;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class TrackGragh extends View
{
	/**
	 * Gap in pixels kept between the bottom of the plot area and the distance labels.
	 */
	private final int border = 5;
	private Track track;
	private Bitmap background;
	/**
	 * Altitude range of the plot. setTrack loads it from the track, then calculateValues snaps and
	 * widens it in place.
	 */
	private double minEle = Double.MAX_VALUE;
	private double maxEle = Double.MIN_VALUE;
	/**
	 * Grid steps for altitude and distance, chosen by calculateValues from a fixed table.
	 */
	private double divEle;
	private double divDistance;
	private double distance;
	/**
	 * Plot area inside the view: left leaves room for altitude labels, bottom leaves room for
	 * distance labels.
	 */
	private RectF rect;
	private int width;
	private int height;
	private Path pathFill;
	private Path pathLine;
	private int fontSize;
	private Paint paintText;
	private Paint paintBorder;
	private Paint paintHeights;
	private Paint paintDistance;
	private Paint paintAltitude;
	/**
	 * Marker paints: paintStats2 is wider and light and is drawn under paintStats1, so markers and
	 * their text get a halo.
	 */
	private Paint paintStats1;
	private Paint paintStats2;
	private static final Typeface tfMono = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	private final int colorAltitudeBack2 = 0xb222a622;


	public TrackGragh(Context context)
	{
		super(context);
		init(context);
	}

	public TrackGragh(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public TrackGragh(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public TrackGragh(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
	  super(context, attrs, defStyleAttr, defStyleRes);
	  init(context);
  }

	public Track getTrack()
	{
		return track;
	}

	public void setTrack(Track track)
	{
		this.track = track;
		this.track.calculateTrack(Tracker.MAX_SPEED);
		this.maxEle = this.track.getAltitudeMax();
		this.minEle = this.track.getAltitudeMin();
		this.distance = this.track.getDistance();
		// Dropping the cached bitmap makes the next onDraw rebuild the graph for this track.
		this.background = null;
		super.invalidate();
	}

	private void init(Context context)
	{
		this.rect = new RectF();
		// The size must be read before the text paints are built, because createTextPaint copies
		// it into each paint.
		this.fontSize = context.getResources().getDimensionPixelSize(R.dimen.adventure_graph_text_size);
		int color = Color.argb(100, 0, 0, 0);
		this.paintText = createTextPaint();
		this.paintBorder = createPaint(color, 1, false);
		this.paintHeights = createPaint(color, 1, false);
		this.paintDistance = createPaint(color, 1, false);
		this.paintAltitude = createPaint(0xff4a0f00, 2, false);
		this.paintAltitude.setStyle(Paint.Style.STROKE);

		this.pathFill = new Path();
		this.pathLine = new Path();
		this.paintStats1 = createTextPaint(0xff0076a4, 2, true);
		this.paintStats2 = createTextPaint(0xffe4e4e4, 6, false);
	}

	private Paint createTextPaint()
	{
		return createTextPaint(Color.BLACK, 1, true);
	}

	private Paint createTextPaint(int color, int width, boolean fill)
	{
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		p.setAntiAlias(true);
		p.setDither(true);
		p.setStrokeWidth(width);
		p.setTextSize(this.fontSize);
		p.setTypeface(tfMono);
		if (fill)
			p.setStyle(Paint.Style.FILL_AND_STROKE);
		else
			p.setStyle(Paint.Style.STROKE);
		return p;
	}
	
	private Paint createPaint(int color, int width, boolean fill)
	{
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		p.setAntiAlias(true);
		p.setDither(true);
		p.setStrokeWidth(width);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND); 
		if (fill)
			p.setStyle(Paint.Style.FILL_AND_STROKE);
		else
			p.setStyle(Paint.Style.STROKE);
		return p;
	}

	@Override
  protected void onSizeChanged(int width, int height, int oldwidth, int oldheight)
  {
	  super.onSizeChanged(width, height, oldwidth, oldheight);
	  this.width = width;
	  this.height = height;
  }
	
	private void validateLayout()
	{
	  this.rect.left = 0;
	  this.rect.right = this.width;
	  this.rect.bottom = this.height;

		// Reserves the width of a four-digit label plus a dot for altitude labels, and one text
		// line plus border below for distance labels.
		this.rect.left = paintText.measureText("0000.");
		this.rect.bottom = this.height - fontSize - this.border;
	}
	
  @Override
  protected void onDraw(Canvas canvas)
  {
		Bitmap bitmap = createImage();
		if (bitmap == null)
			return;
		canvas.drawBitmap(bitmap, 0, 0, null);
  }

	/**
	 * Renders once into a cached bitmap that is reused on every later draw. setTrack clears it,
	 * so a track set after the first render is redrawn. Returns null when size is
	 * unknown or no track is set.
	 */
	private Bitmap createImage()
	{
		Bitmap b = this.background;
		if (b != null)
			return b;
		if (this.width == 0 || this.height == 0)
			return null;
		
		this.background = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(this.background);
		// The layout must be set before calculateValues runs and before any coordinate is taken
		// from rect.
		validateLayout();
		calculateValues();

		float graphWidth = this.width - this.rect.left;
		float bottom = this.rect.bottom;
		float left = this.rect.left;
		float graphLeft = left;
		float leftV;
		c.drawRect(left, 0, this.width - 1, bottom - 1, this.paintBorder);
		
		if (track == null)
			return null;

		this.pathFill.reset();
		this.pathLine.reset();		

		double distance = 0;
		boolean started = false;
		PointF max = new PointF();
		PointF min = new PointF();
		float top = Integer.MAX_VALUE;
		TrackPoints trkpts = this.track.getPoints();
		if (trkpts.size() == 0)
			return this.background;

		// --- Fill ---
		for (TrackPoint trkpt : trkpts)
		{
			// x is cumulative distance as a share of the total: 2000 of 8000 in a 400 px graph
			// starting at 60 gives 160.
			distance += trkpt.getDistance();
			leftV = (float) (graphWidth * distance / this.distance) + graphLeft;
			float elev = getY(bottom, trkpt.getAltitude(), this.maxEle, this.minEle);
			// Exact matches with the track extremes record where the markers go. When several
			// points match, the last one wins.
			if (trkpt.getAltitude() == this.track.getAltitudeMin())
			{
				min.x = leftV;
				min.y = elev;
			}
			if (trkpt.getAltitude() == this.track.getAltitudeMax())
			{
				max.x = leftV;
				max.y = elev;
			}
			// top ends as the smallest y, which is the highest point of the curve.
			if (elev < top)
				top = elev;
			if (started)
			{
				this.pathFill.lineTo(leftV, elev);
				this.pathLine.lineTo(leftV, elev);
			}
			else
			{
				started = true;
				this.pathFill.moveTo(leftV, elev);
				this.pathLine.moveTo(leftV, elev);
			}
		}
		// Closes the fill down to the bottom edge so the area under the curve is filled.
		this.pathFill.lineTo(this.width - 1, bottom - 1);
		this.pathFill.lineTo(graphLeft, bottom - 1);
		this.pathFill.close();
		// The gradient starts a little below the peak: with top 40 and height 240, it starts at 40
		// + 280 / 12 ≈ 63.
		top = top + (this.height + top) / 12;
		drawLine(c, this.pathFill, getFillPaint(top));

		// --- Heights ---
		boolean heightPrint = true;
		int height = (int) this.minEle;
		float labelHeights = this.fontSize / 2.0F; 
		// Pixel spacing of one altitude step: step 100, bottom 200 and range 1100..2000 give 100 *
		// 200 / 900 ≈ 22 px. A NaN is treated as 0, which skips the altitude grid.
		float bottomv = (float) (this.divEle * bottom / (this.maxEle - this.minEle));
		if (Double.isNaN(bottomv))
		  bottomv = 0;
		if (bottomv != 0)
		{
  		// Lines go upward from one step above the bottom. The label counter starts at minEle, so
  		// the first line reads minEle + divEle, e.g. 1200.
  		for (float l = bottom - bottomv; l >= 0; l -= bottomv)
  		{
  			height += this.divEle;
  			c.drawLine(graphLeft, l, this.width, l, this.paintHeights);
  			// Only every other line gets a label, and only when the label stays below the top
  			// edge.
  			if (heightPrint && (l  - labelHeights) > 0)
  			{
  				String text = Integer.toString(height);
  				c.drawText(text, graphLeft - paintText.measureText(text) - 5, l + labelHeights - 5, this.paintText);
  			}
  			heightPrint = !heightPrint;
  		}
		}

		// Distance 
		// Label alternation continues from the height lines
		boolean distPrint = heightPrint;
		boolean first = true;
		double rd = 0;
		// Tracks of 1200 or more use the kilometre formatters of TrackingData.
		boolean isKm = this.distance < 1200d ?false :true;
	  // Pixel spacing of one distance step: step 750 over 8500 on a 400 px graph gives about 35
	  // px.
	  float d = (float) (this.divDistance * graphWidth / this.distance);
	  if (d != 0 && !Float.isNaN(d))
	  {
  		for (;;)
  		{
  			rd += this.divDistance;
  			graphLeft += d;
  			if (graphLeft > this.width)
  				break;
  			c.drawLine(graphLeft, 0, graphLeft, bottom, this.paintDistance);
  			if (distPrint)
  			{
  				String text = "";
  				if (first)
  				  text = isKm ?TrackingData.getDistanceStringK(rd, false) :TrackingData.getDistanceString(rd);
  				else
  				  text = isKm ?TrackingData.getDistanceStringKSimple(rd): TrackingData.getDistanceStringSimple(rd);
  				// labelHeights is reused as half the label width, so the label is centred on its
  				// line and skipped if it would pass the right edge.
  				labelHeights =  paintText.measureText(text) / 2;
  				leftV = graphLeft + labelHeights;
  				if (leftV < this.width)
  				{
    				c.drawText(text, graphLeft - labelHeights, this.height - 5, this.paintText);
    				first = false;
  				}
  			}
  			distPrint = !distPrint;
  		}
	  }

		// The outline is drawn after the fill and grid so it sits on top, and the markers go above
		// it.
		drawLine(c, this.pathLine, this.paintAltitude);
		drawLegend(c, min, (int) track.getAltitudeMin());
		drawLegend(c, max, (int) track.getAltitudeMax());
		return this.background;
	}

	/**
	 * Draws a marker at the point: a dot, a 100 px line and the value as text at the line's end,
	 * each drawn in the halo paint and then in the accent paint.
	 */
	private void drawLegend(Canvas c, PointF p, double val)
	{
		int padding = 100;
		int padLegendBox = 2;
		int heightFont = this.fontSize;
		int heightStroke = 4;
		int heightNumLabel;
		
		String text = TrackingData.getDistanceStringSimple(val);
		// Near the bottom edge the marker line and label go upwards
		boolean below = p.y + padding + padding + heightFont >= rect.bottom;
		// With rect.bottom 500 and font size 20, points at y 280 or lower flip upward.
		if (below)
		{
			padding = -padding;
			heightNumLabel = -5;
		}
		else
			heightNumLabel = 25;
		float textPadding = paintStats1.measureText(text) / 2;

		c.drawLine(p.x, p.y, p.x, p.y + padding + padLegendBox, this.paintStats2);
		c.drawCircle(p.x, p.y, heightStroke, this.paintStats2);
		c.drawCircle(p.x, p.y, heightStroke, this.paintStats1);
		c.drawLine(p.x, p.y, p.x, p.y + padding, paintStats1);

		// The text is centred on the point, then clamped so the whole label stays between the
		// plot's left and right edges.
		float left = p.x - textPadding;
		if (left < this.rect.left)
			left = this.rect.left;
		if (left > this.rect.right - textPadding * 2)
			left = this.rect.right - textPadding * 2;
		c.drawText(text, left, p.y + padding + heightNumLabel, this.paintStats2);
		c.drawText(text, left, p.y + padding + heightNumLabel, this.paintStats1);
	}

	/**
	 * Draws the path; a null paint is skipped, and canvas exceptions are printed instead of
	 * thrown.
	 */
	private void drawLine(Canvas c, Path path, Paint p)
	{
		if (p == null)
			return;
		try {
	    c.drawPath(path, p);
    } catch (Exception e) {
    	e.printStackTrace();
    }
	}

	@Override
  protected void finalize() throws Throwable
  {
		if (this.background != null)
			this.background.recycle();
		this.background = null;
		super.finalize();
  }
	
	/**
	 * Picks each step as the first table entry below a quarter of the altitude range, or below a
	 * tenth of the distance. Range 1234..1850 gives 154, so the step is 100. Distance 8500 gives
	 * 850, so the step is 750.
	 */
	private void calculateValues()
	{
		// With no track or no points, the range and steps stay as they are.
		if (this.track == null ||this.track.getPoints().size() == 0)
			return;
		
		double dx = (this.maxEle - this.minEle) / (double) 4;
		int[] m = new int[] {5000, 4000, 3000, 2000, 1000, 750, 500, 400, 300, 200, 100, 50, 25, 10, 5, 2, 1};
		this.divEle = 1;
		for (int i: m)
		{
			if (dx > i)
			{
				this.divEle = i;
				break;
			}
		}
		
		// If the distance is 10 or less, no entry matches and divDistance keeps its earlier value,
		// which is 0 on a new view.
		dx = this.distance / 10;
		for (int i: m)
		{
			if (dx > i)
			{
				this.divDistance = i;
				break;
			}
		}
		
		// Snap both bounds down to a multiple of divEle, e.g. 1234 with step 100 becomes 1200. If
		// no step was found, divEle stays 1; the checks below guard against a NaN remainder.
		this.minEle -= (this.minEle % this.divEle);
		this.maxEle -= (this.maxEle % this.divEle);
		if (Double.isNaN(this.minEle))
			this.minEle = 0;
		if (Double.isNaN(maxEle))
			this.maxEle = 0;
		// Pads the range by two steps above and one below: 1200..1800 with step 100 becomes
		// 1100..2000.
		this.maxEle += this.divEle * 2;
		this.minEle -= this.divEle;
		// A range of 0..0 becomes -1..1 so the scale has a nonzero span.
		if (this.maxEle == 0 && this.minEle == 0)
		{
			this.maxEle = 1;
			this.minEle = -1;
		}
	}

	/**
	 * A new gradient paint is built on each render: it fades from opaque brown at yEnd to
	 * translucent green at the view's bottom, clamped beyond both ends.
	 */
	private Paint getFillPaint(float yEnd)
	{
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setAntiAlias(true);
		p.setDither(true);
		p.setStyle(Paint.Style.FILL);
		p.setShader(new LinearGradient(0, yEnd, 0, this.height, 0xfa8b4513, this.colorAltitudeBack2, Shader.TileMode.CLAMP));
		return p;
	}

	/**
	 * Maps the value linearly into 0..height with y growing downward, so minValue lands on height
	 * and maxValue on 0. Height 200, range 1100..2000 and value 1550 give y 100.
	 */
	protected float getY(float height, double value, double maxValue, double minValue)
	{
    float drawHeight = (float) (height * (value - minValue) / (maxValue - minValue));
	  return -drawHeight + height;
	}
}
