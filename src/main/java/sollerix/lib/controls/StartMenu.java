/*
 * Draws a semicircular start menu of four ring sectors to the left of a centre point at the view's
 * right edge, and maps taps on the sectors to action ids. init loads the colours, one bitmap per
 * sector and the command ids. onSizeChanged builds a Path and a hit-test Region for each sector,
 * and onDraw fills each path and centres its bitmap inside it. onTouchEvent highlights the sector
 * pressed down, and on release inside a sector it sends that sector's command to the click
 * listener. Index i refers to the same sector in bitmaps, commands, paths and regions.
 */
package sollerix.lib.controls;

import sollerix.lib.AppBase;
import sollerix.lib.IAppFunctions;
import sollerix.lib.R;
import sollerix.lib.utils.ThemeColors;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class StartMenu extends View implements IStartMenu
{
	private Paint backgroundFill;
	private Paint backgroundPressFill;
	/**
	 * Parallel arrays indexed by sector 0 to 3; the paths and regions entries stay null until the
	 * first non-zero size arrives.
	 */
	private Bitmap[] bitmaps;
	private Path[] paths;
	private Region[] regions;
	private int[] commands;
	/**
	 * selectedIndex is the sector drawn in the press colour and touchedIndex is the sector where
	 * the current press began; -1 means none.
	 */
	private int selectedIndex = -1;
	private int touchedIndex = -1;
	private StartMenuOnClickListener listener;
	private float radiusMax, radiusMin;
	private int menuColor;
	private int menuPressColor;

	public StartMenu(Context context)
	{
		super(context);
		init(context, null);
	}

	public StartMenu(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public StartMenu(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	public StartMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs)
	{
		Resources res = context.getResources();
		menuColor = ThemeColors.getColor(context, R.color.start_menu);
		menuPressColor = ThemeColors.getColor(context, R.color.appthemelight_color);
		// Attributes are read after the theme colours, so menuColor and menuPressColor given in
		// XML override them.
		initAttributes(context, attrs);

		int startInfoIcon = 0;
		// In the layout editor no app instance is queried, so the default info icon is used.
		if (!super.isInEditMode())
		{
			AppBase app = AppBase.instance();
			if (app != null)
			{
				IAppFunctions appFunctions = app.getAppFunctions();
				if (appFunctions != null)
					startInfoIcon = appFunctions.getStartButtonIcon();
			}
		}
		// A zero icon id from the app falls back to the built-in info icon.
		if (startInfoIcon == 0)
			startInfoIcon = R.drawable.ic_start_info;
		bitmaps = new Bitmap[4];
		bitmaps[0] = BitmapFactory.decodeResource(res, R.drawable.ic_start_adventures);
		bitmaps[1] = BitmapFactory.decodeResource(res, AppBase.instance().getStartPoisIcon());
		bitmaps[2] = BitmapFactory.decodeResource(res, R.drawable.ic_start_map);
		bitmaps[3] = BitmapFactory.decodeResource(res, startInfoIcon);
		commands = new int[4];
		commands[0] = R.id.action_adventures;
		commands[1] = R.id.action_pois;
		commands[2] = R.id.action_maps;
		commands[3] = R.id.action_app_info;
		paths = new Path[4];
		regions = new Region[4];
		backgroundFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundFill.setStyle(Paint.Style.FILL);
		backgroundFill.setColor(menuColor);
		backgroundFill.setStrokeWidth(1);

		backgroundPressFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPressFill.setStyle(Paint.Style.FILL);
		backgroundPressFill.setColor(menuPressColor);
		backgroundPressFill.setStrokeWidth(1);
	}

	private void initAttributes(Context context, AttributeSet attrs)
	{
		if (attrs == null)
			return;

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StartMenu);
		final int n = a.getIndexCount();
		for (int i = 0; i < n; i++)
		{
			int attr = a.getIndex(i);
			if (attr == R.styleable.StartMenu_menuColor)
				menuColor = a.getColor(attr, menuColor);
			else if (attr == R.styleable.StartMenu_menuPressColor)
				menuPressColor = a.getColor(attr, menuPressColor);
		}
		a.recycle();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// A zero width or height is ignored, and any earlier paths are kept.
		if (w == 0 || h == 0)
			return;
		// The centre sits 2 px inside the right edge and the outer radius equals that x, so the
		// ring reaches the left side. For example, width 202 gives centre x 200, radiusMax 200 and
		// radiusMin 80.
		final float middleX = w - 2;
		final float middleY = (h / 2) - 2;
		radiusMin = middleX / 2.5f;
		radiusMax = middleX;
		// The four 45° sectors run from 90° (down) through 180° (left) to 270° (up). Android
		// angles grow clockwise, with 0° pointing right.
		addPath(createPath(middleX, middleY, radiusMin, radiusMax, 90, 45), 0);
		addPath(createPath(middleX, middleY, radiusMin, radiusMax, 135, 45), 1);
		addPath(createPath(middleX, middleY, radiusMin, radiusMax, 180, 45), 2);
		addPath(createPath(middleX, middleY, radiusMin, radiusMax, 225, 45), 3);
	}

	private Path createPath(float x0, float y0, float radiusIn, float radiusOut, float start, float sweep)
	{
		final float sweepMax = 359.9999f;
		sweep = sweep > sweepMax ? sweepMax : sweep;
		sweep = sweep < -sweepMax ? -sweepMax : sweep;

		// The 0.75° offsets shift the radial edges away from the arc ends. For start 90, the first
		// edge runs from the inner to the outer radius at 90.75° and the outer arc runs from
		// 89.25° to 134.25°. The second edge ends on the inner radius at 132.75°, and the inner
		// arc returns from 134.25° to 89.25°.
		float devAngleStart = 0.75f;
		float devAngleEnd = devAngleStart * 2;
		float angleStart = start - devAngleStart;

		Path resultPath = new Path();
		RectF rectOut = new RectF(x0 - radiusOut, y0 - radiusOut, x0 + radiusOut, y0 + radiusOut);
		RectF rectIn = new RectF(x0 - radiusIn, y0 - radiusIn, x0 + radiusIn, y0 + radiusIn);

		double start1Rad = Math.toRadians(angleStart + devAngleEnd);
		resultPath.moveTo((float)(x0 + radiusIn * Math.cos(start1Rad)), (float)(y0 + radiusIn * Math.sin(start1Rad)));
		resultPath.lineTo((float)(x0 + radiusOut * Math.cos(start1Rad)), (float)(y0 + radiusOut * Math.sin(start1Rad)));
		// arcTo joins the current point to the start of the arc with a straight line.
		resultPath.arcTo(rectOut, angleStart, sweep);
		float end = angleStart + sweep;
		double end1Rad = Math.toRadians(end - devAngleEnd);
		resultPath.lineTo((float)(x0 + radiusIn * Math.cos(end1Rad)), (float)(y0 + radiusIn * Math.sin(end1Rad)));
		resultPath.arcTo(rectIn, end, -sweep);

		return resultPath;
	}

	private void addPath(Path resultPath, int index)
	{
		paths[index] = resultPath;

		RectF rectF = new RectF();
		// The path's bounds, truncated to ints, are the clip for Region.setPath, which gives the
		// pixel region that onTouchEvent uses for hit-testing.
		resultPath.computeBounds(rectF, true);
		Region resultRegion = new Region();
		resultRegion.setPath(resultPath, new Region((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom));
		regions[index] = resultRegion;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int x = this.getMeasuredWidth() - 2;
		int y = this.getMeasuredHeight() / 2;
		// Each bitmap sits midway between the radii in a square whose side is two thirds of the
		// ring width. With radii 80 and 200 that is an 80x80 box centred at radius 140.
		float radCenter = (radiusMax + radiusMin) / 2f;
		float halfSize = ((radiusMax - radiusMin) / 3f);
		// 112.5° is the middle of the first sector (90° to 135°); adding 45° on each pass centres
		// every bitmap in its own sector.
		float start = (180f - 67.5f);// (180f - 45f) / 2f
		for (int i = 0; i < paths.length; i++)
		{
			Paint bg = selectedIndex == i ? backgroundPressFill : backgroundFill;
			canvas.drawPath(paths[i], bg);
			canvas.drawBitmap(bitmaps[i], null, putBitmapTo(start, x, y, radCenter, halfSize), null);
			start += 45f;
		}
	}

	private RectF putBitmapTo(
		float start, // Einsprungwinkel 0 = rechts, 90 unten, 180 links, 270 oben
		float x0, float y0, // Mitte
		float radius, // Radius für das Zentrum der Bitmap
		float halfSize)
	{
		float x = (float)(x0 + radius * Math.cos(Math.toRadians(start)));
		float y = (float)(y0 + radius * Math.sin(Math.toRadians(start)));
		return new RectF(x - halfSize, y - halfSize, x + halfSize, y + halfSize);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Every event clears the highlight first, so it stays set only after a down inside a
		// sector, until the next event.
		selectedIndex = -1;
		int x = (int)event.getX();
		int y = (int)event.getY();
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN)
		{
			// A down outside all sectors returns false, so this view receives no further events of
			// that gesture.
			for (int i = 0; i < regions.length; i++)
			{
				if (regions[i].contains(x, y))
				{
					selectedIndex = i;
					touchedIndex = i;
					invalidate();
					return true;
				}
			}
			return false;
		}
		if (action == MotionEvent.ACTION_UP)
		{
			// The command sent is the one for the sector under the release point, which can differ
			// from the sector that was pressed.
			for (int i = 0; i < regions.length; i++)
			{
				if (regions[i].contains(x, y))
				{
					touchedIndex = -1;
					raiseEvent(i);
					invalidate();
					return true;
				}
			}
			return false;
		}
		if (action == MotionEvent.ACTION_MOVE)
		{
			// While a press is active, moving inside any sector keeps the gesture. Leaving all
			// sectors clears the press state and the highlight.
			if (touchedIndex >= 0)
			{
				for (Region r: regions)
				{
					if (r.contains(x, y))
						return true;
				}
				selectedIndex = -1;
				touchedIndex = -1;
			}
			invalidate();
			return false;
		}
		if (action == MotionEvent.ACTION_OUTSIDE)
		{
			invalidate();
			return true;
		}
		return false;
	}

	private void raiseEvent(int i)
	{
		if (listener == null)
			return;
		// Indexes outside the commands array are ignored.
		if (i >= 0 && i < commands.length)
		{
			listener.onStartMenuClick(commands[i]);
		}
	}

	@Override
	public void setOnStartMenuOnClickListener(StartMenuOnClickListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void enableCommand(int command, boolean value)
	{
	}

	@Override
	public void enableAdventures(boolean enable)
	{
	}

	@Override
	public void setHasUpdate(boolean visible)
	{
	}

	@Override
	public void refresh(boolean force)
	{
	}

	@Override
	public ArrayList<TapInfo> getTapInfo()
	{
		return new ArrayList<IStartMenu.TapInfo>();
	}
}
