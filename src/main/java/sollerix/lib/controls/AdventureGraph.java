/*
 * Draws an adventure's elevation profile into a cached bitmap. The area under the profile is
 * filled in segments by each point's corine value, and the profile line is stroked in segments by
 * surface category. With drawAll on, an elevation and distance grid with labels is added.
 * setAdventure runs calculateValues, which finds the elevation range, total distance and grid
 * steps; createImage then renders once into background, and onDraw reuses that bitmap until
 * setAdventure or a size change recycles it. Touches become pause calls and percent-of-width seek
 * calls on a SimulationTouchListener.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Corine;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.data.adventures.Points;
import sollerix.lib.maps.data.adventures.Surface;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.ThemeColors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

public class AdventureGraph extends View
{
    private static final Typeface tfMono = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

    public interface SimulationTouchListener
    {
        void onSimulationPause();
        void onSimulationMove(int progress);
    }

    boolean touched = false;
    /**
     * moved marks a drag past the 5 px threshold, so ACTION_UP can tell a tap (pause) from a seek.
     */
    boolean moved = false;

    /**
     * Time in ms of the last call accepted by canDraw; it stays 0 until the first one.
     */
    private long lastTime;

    /**
     * X of the last ACTION_DOWN. MOVE does not update it, so drag distance is always measured from
     * the down position.
     */
    float lastX = -1;
    private SimulationTouchListener listener;
    private AdventureTouchInterceptor interceptor = null;

    private Adventure adventure;
    /**
     * Rendered graph cached by createImage. It is recycled and nulled whenever the adventure or
     * the view size changes.
     */
    private Bitmap background;
    private int width;
    private int height;
    /**
     * Plot area. In drawAll mode its left and bottom edges move inward to leave room for axis
     * labels.
     */
    private RectF rect;
    private int fontSize;
    private Paint paintText;
    private Paint paintHeights;
    private Paint paintDistance;
    private Paint paintDefFill;
    private Paint paintDefLine;
    private Paint paintPattern;
    private Paint paintFill;
    private Paint paintBorder;
    private Paint paintBack;

    private Path pathLine;
    private Path pathFill;

    /**
     * Grid steps in elevation and distance units, taken from the divider table in calculateValues.
     */
    private double divEle;
    private double divDistance;
    private double distance;
    /**
     * Elevation range after rounding and padding. getY maps maxEle to the top of the plot and
     * minEle to its bottom.
     */
    private double minEle;
    private double maxEle;
    private final int border = 5;

    /**
     * When false, only the profile is drawn, with no grid or labels, and the plot fills the whole
     * view.
     */
    private boolean drawAll;
    /**
     * simple draws one default fill and one white line without segmenting, and onTouchEvent
     * ignores touches.
     */
    private boolean simple = false;
    /**
     * When true, textured fills are drawn at alpha 140.
     */
    private boolean transpanrency = true;

    public AdventureGraph(Context context)
    {
        super(context);
        minEle = Double.MAX_VALUE;
        maxEle = Double.MIN_VALUE;
        init(context);
    }

    public AdventureGraph(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        minEle = Double.MAX_VALUE;
        maxEle = Double.MIN_VALUE;
        init(context);
    }

    public AdventureGraph(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        minEle = Double.MAX_VALUE;
        maxEle = Double.MIN_VALUE;
        init(context);
    }

    public AdventureGraph(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        minEle = Double.MAX_VALUE;
        maxEle = Double.MIN_VALUE;
        init(context);
    }

    /**
     * Paints and paths are built once here. paintFill is not built here; calculateValues creates
     * it.
     */
    private void init(Context context)
    {
        Surface.initPaints();
        rect = new RectF();

        fontSize = context.getResources().getDimensionPixelSize(R.dimen.adventure_graph_text_size);
        paintText = createTextPaint();
        paintBack = createPaint(Color.argb(50, 0, 0 ,0), 1, true);
        paintBorder = createPaint(Color.argb(100, 0, 0 ,0), 1, false);
        paintHeights = createPaint(0xFF6D4736, 1, false);
        paintDistance = createPaint(0xFF36546D, 1, false);
        paintDefLine = createPaint(0xFFFFFFFF, 2, false);
        paintDefFill = new Paint();

        paintPattern = new Paint();
        paintPattern.setColor(Color.WHITE);
        paintPattern.setStyle(Paint.Style.FILL);

        pathFill = new Path();
        pathLine = new Path();
    }

    /**
     * Recomputes the plot rectangle before each render; top stays at its initial 0. With drawAll,
     * the left edge leaves room for a label as wide as "0000.", and the bottom leaves one text
     * line plus border for the distance labels.
     */
    private void validateLayout()
    {
        rect.left = 0;
        rect.right = width;
        rect.bottom = height;

        if (drawAll)
        {
            rect.left = paintText.measureText("0000.");
            rect.bottom = height - fontSize - border;
        }
    }

    public void setAdventure(Adventure adventure)
    {
        setAdventure(adventure, true);
    }

    public void setAdventure(Adventure adventure, boolean fillDefaults)
    {
        // Dropping the cache first means the next onDraw renders again, even if the recalculation
        // below is skipped.
        if (background != null)
        {
            background.recycle();
            background = null;
        }

        this.adventure = adventure;

        // stop calculating for fast responsive
        if (!fillDefaults && !canDraw())
            return;

        // calculateValues returns early for an adventure with no points, leaving the previous
        // range and grid values in place.
        calculateValues();

        invalidate();
    }

    /**
     * Reuses the shared paintFill, so calculateValues must have run first to create it. Each call
     * swaps in a vertical gradient of the corine color, from alpha 250 at the top to alpha 150 at
     * the view height.
     */
    private Paint getFillPaint(int corine) {
        Corine cor = Corine.fromInt(corine);
        int color = cor.getColor();
        LinearGradient linear = new LinearGradient(0, 0, 0, height, ThemeColors.transparentColor(color, 250), ThemeColors.transparentColor(color, 150), Shader.TileMode.CLAMP);
        paintFill.setShader(linear);
        return paintFill;
    }

    @Override
    protected void finalize() throws Throwable
    {
        if (background != null)
        {
            background.recycle();
            background = null;
        }

        super.finalize();
    }

    private void calculateValues()
    {
        if (adventure.getPoints().size() == 0)
            return;

        // Rescans all points: minEle and maxEle bound the z values, and distance sums the
        // per-point distances that the renderers also accumulate to place x.
        distance = 0;
        minEle = Double.MAX_VALUE;
        maxEle = Double.MIN_VALUE;

        for(Point point : adventure.getPoints())
        {
            if (point.getZ() < minEle)
                minEle = point.getZ();

            if (point.getZ() > maxEle)
                maxEle = point.getZ();

            distance += point.getDistance();
        }

        // calculate lines

        // Y axis - elevations

        double space = (maxEle - minEle) / 4;
        // The Y step is the first table entry below a quarter of the elevation span. For example,
        // a span of 480 gives space 120, so divEle is 100. A span of 4 or less leaves divEle at 1.
        divEle = 1;
        int[] divider = new int[] { 5000, 4000,3000,2000,1000,750,500,400,300,200,100, 50, 25, 10, 5, 2, 1 };

        for(int i=0; i<divider.length; i++)
            if (space > divider[i])
            {
                divEle = divider[i];
                break;
            }

        // X axis - distances

        space = distance / 10;

        // The same table is tested against a tenth of the total distance: 3500 gives 350, so
        // divDistance is 300. If no entry matches, divDistance keeps its previous value (initially
        // 0), and createImage then draws no distance lines.
        for(int i=0; i<divider.length; i++)
            if (space > divider[i])
            {
                divDistance = divider[i];
                break;
            }

        // set lines into 0
        minEle = minEle - minEle % divEle;
        maxEle = maxEle - maxEle % divEle;
        if (Double.isNaN(minEle))
            minEle = 0;
        if (Double.isNaN(maxEle))
            maxEle = 0;
        // A floor of exactly 0 drops one step, for example to -100 when divEle is 100.
        if (minEle == 0)
            minEle -= divEle;

        // move low line 1 down, so it will be always visible
        // and 1 up, so we have space in the top of graph
        maxEle += divEle * 2;

        // Guards a zero range, which would make getY and the grid step divide by zero.
        if (maxEle == 0 && minEle == 0)
        {
            maxEle = 1;
            minEle = -1;
        }

        // Adds margins of 5% on top and 10% of the floor below. Traced for z from 200 to 680 with
        // divEle 100: floor 200, ceiling 600 + 200 = 800, then 840 and 180.
        maxEle = maxEle + maxEle / 20;
        minEle = minEle - minEle / 10;


        int fill = 0xFFAA5500;
        int gradient = 0xFF873B00;
        int alphaMax = 250;
        int alphaMin = 180;
        // Recreates paintFill here with a fixed brown gradient over the current height.
        // getFillPaint later replaces its shader for each corine segment.
        paintFill = createPaint(fill, 1, true);
        paintFill.setShader(new LinearGradient(0, 0, 0, height,
                Color.argb(alphaMax, Color.red(gradient), Color.green(gradient), Color.blue(gradient)),
                Color.argb(alphaMin, Color.red(gradient), Color.green(gradient), Color.blue(gradient)),
                Shader.TileMode.CLAMP));
    }

    /**
     * Throttle: accepts a call and records its time unless the last accepted call was under 1000
     * ms ago. Only setAdventure with fillDefaults false consults it.
     */
    private boolean canDraw() {
        long time = Calendar.getInstance().getTimeInMillis();

        if (lastTime > 0 && time - lastTime < 1000)
            return false;

        lastTime = time;
        return true;
    }

    private Paint createTextPaint()
    {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setAntiAlias(true);
        p.setDither(true);
        p.setStrokeWidth(1f);
        p.setTextSize(fontSize);
        p.setTypeface(tfMono);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        return p;
    }

    private Paint createPaint(int color, int strokeWidth, boolean fill)
    {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setAntiAlias(true);
        p.setDither(true);
        p.setStrokeWidth(strokeWidth);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);

        if (fill)
            p.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            p.setStyle(Paint.Style.STROKE);

        return p;
    }

    /**
     * A size change drops the cached bitmap and rebuilds the default fill gradient to span the new
     * height, from alpha 250 to alpha 100.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        this.width = w;
        this.height = h;

        if (background != null)
        {
            background.recycle();
            background = null;
        }

        paintDefFill.setShader(new LinearGradient(0, 0, 0, height, ThemeColors.transparentColor(0xFF964202, 250), ThemeColors.transparentColor(0xFF964202, 100), Shader.TileMode.CLAMP));
    }

    /**
     * Draws the cached render. Nothing is drawn while the size is unknown or while createImage
     * returns null.
     */
    @Override protected void onDraw(Canvas canvas)
    {
        Bitmap bitmap = createImage();
        if (bitmap == null)
            return;

        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    public boolean getSimple() {
        return simple;
    }

    public void setSimple(boolean value) {
        simple = value;
    }

    public boolean getTranspanrency() {
        return transpanrency;
    }

    public void setTranspanrency(boolean value) {
        transpanrency = value;
    }

    /**
     * Returns the cached bitmap if there is one. Otherwise it renders the backdrop, the profile
     * fill, the profile line and, with drawAll, the grid and labels into a new view-sized bitmap,
     * which then stays cached.
     */
    private Bitmap createImage()
    {
        if (background != null)
            return background;

        if (width == 0 || height == 0)
            return null;

        background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(background);

        validateLayout();

        float propHeight = rect.bottom;
        // This local width shadows the field. It is the plot width, used to scale distance to x.
        float width = this.width - rect.left;

        // The translucent backdrop and border are drawn before the adventure check, so they are in
        // the cached bitmap even when there is no data.
        canvas.drawRect(rect.left, 0, this.width, propHeight, paintBack);
        canvas.drawRect(rect.left, 0, this.width - 1, propHeight - 1, paintBorder);

        if (adventure == null)
            return null;

        // draw data

        pathFill.reset();
        pathLine.reset();

        // With no points, only the empty frame is returned, which avoids dividing by a zero total
        // distance.
        if (adventure.getPoints().size() == 0)
            return background;

        float prevXf;
        double lineDist = 0;

        boolean isFoot = adventure != null && adventure.getType().isFoot();
        boolean isRun = adventure != null && adventure.getType().isRunning();

        if (adventure != null && adventure.getPoints().size() > 0)
        {
            Points points = adventure.getPoints();

            // prevLS and prevS hold the corine value and surface class of the current segment,
            // starting from the first point. On foot and running adventures the category is mapped
            // to its feet or running type first, so only changes between those types split the
            // line.
            int prevLS = points.get(0).getCorine();

            int prevS = points.get(0).getCategory();
            if (isFoot)
                prevS = Surface.fromInt(prevS).getFeetType();
            else if (isRun)
                prevS = Surface.fromInt(prevS).getRunningType();

            prevXf = rect.left;

            boolean moveTo = false;
            lineDist = 0;

            // Fill pass: x is the running distance as a fraction of the total, spread across the
            // plot. For example, 1750 of 3500 over a 300 px plot starting at left 40 gives x 190.
            // When the corine value changes, the path so far is closed down to the baseline and
            // back to the segment's start x, filled, and then restarted at the current point.
            for(Point point : points)
            {
                double dist = point.getDistance();
                lineDist += dist;

                float xf = rect.left + (float)(width * lineDist / distance);
                float yf = getY(propHeight, point.getZ(), maxEle, minEle);

                if (moveTo)
                    pathFill.lineTo(xf, yf);
                else
                    pathFill.moveTo(xf, yf);

                moveTo = true;

                if (!simple && point.getCorine() != prevLS)
                {
                    pathFill.lineTo(xf, propHeight - 1);
                    pathFill.lineTo(prevXf, propHeight - 1);
                    pathFill.close();

                    if (!simple) {
                        Corine cor = Corine.fromInt(prevLS);
                        if (simple || cor.getTextureId() != 0) {
                            drawPattern(canvas, prevLS, pathFill);
                        } else {
                            canvas.drawPath(pathFill, getFillPaint(prevLS));
                        }
                    }
                    pathFill.reset();
                    pathFill.moveTo(xf, yf);
                    prevLS = point.getCorine();

                    prevXf = xf;
                }
            }

            // The last segment closes to the plot's right edge rather than to the last point's x.
            // It is then filled with the same texture-or-gradient rule.
            pathFill.lineTo(this.width - 1, propHeight - 1);
            pathFill.lineTo(prevXf, propHeight - 1);
            pathFill.close();
            Corine cor = Corine.fromInt(prevLS);
            if (simple || cor.getTextureId() != 0) {
                drawPattern(canvas, prevLS, pathFill);
            } else {
                canvas.drawPath(pathFill, getFillPaint(prevLS));
            }

            // draw line
            lineDist = 0;
            // Line pass: repeats the x/y mapping. Each change of surface class strokes the
            // finished piece with that class's two paints, first then second, and restarts the
            // path at the current point.
            moveTo = false;
            for(Point point : points)
            {
                lineDist += point.getDistance();

                float xf = (float)(rect.left + width * lineDist / distance);
                float yf = getY(propHeight, point.getZ(), maxEle, minEle);

                if (moveTo)
                    pathLine.lineTo(xf, yf);
                else
                    pathLine.moveTo(xf, yf);

                moveTo = true;

                int currS = point.getCategory();

                if (isFoot)
                    currS = Surface.fromInt(currS).getFeetType();
                else if (isRun)
                    currS = Surface.fromInt(currS).getRunningType();


                if (!simple && currS != prevS)
                {
                    drawLine(canvas, pathLine, Surface.fromInt(prevS).getFirst());
                    drawLine(canvas, pathLine, Surface.fromInt(prevS).getSecond());
                    pathLine.reset();
                    pathLine.moveTo(xf, yf);
                    prevS = currS;
                }
            }

            // In simple mode the whole line is a single path drawn in the default white paint.
            if (simple) {
                canvas.drawPath(pathLine, paintDefLine);
                canvas.drawPath(pathLine, paintDefLine);
            } else {
                drawLine(canvas, pathLine, Surface.fromInt(prevS).getFirst());
                drawLine(canvas, pathLine, Surface.fromInt(prevS).getSecond());
            }
        }

        // Grid and labels require drawAll, which also reserved the label margins in
        // validateLayout.
        if (!drawAll)
            return background;

        // draw elevation lines
        float dy = (float)(propHeight * divEle / (maxEle - minEle));
        if (Double.isNaN(dy))
            dy = 0;
        float halfText = fontSize / 2f;

        // txt tracks each grid line's elevation, starting from minEle truncated to int. axis flips
        // only when a label is drawn, so at most one elevation label appears, on the lowest line
        // whose text clears the top edge.
        int txt = (int)minEle;
        float axis = 1;

        if (dy != 0)
            for(float ypos = propHeight - dy; ypos >= 0; ypos -= dy)
            {
                txt += divEle;

                // line
                canvas.drawLine(rect.left, ypos, this.width, ypos, paintHeights);

                // text
                if (axis > 0 && ypos - halfText > 0)
                {
                    String elText = Integer.toString(txt);
                    float widthText = paintText.measureText(elText);

                    canvas.drawText(elText, rect.left - widthText - 5f, ypos + halfText - 5, paintText);
                    axis = -axis;
                }
            }

        // draw distances
        axis = 1;
        lineDist = 0;

        // Totals of 1200 or more use the kilometre formatters.
        boolean useKm = distance >= 1200;
        boolean first = true;

        // dx is the pixel width of one divDistance step, so a zero step gives dx 0 and no lines.
        // The loop starts at the plot's left edge and stops once a line would pass the right edge
        // of the view.
        float dx = (float)(width * divDistance / distance);
        if (dx > 0)
            for(float xpos = rect.left; ; )
            {
                lineDist += divDistance;
                xpos += dx;

                if (xpos > this.width)
                    break;

                canvas.drawLine(xpos, 0, xpos, propHeight, paintDistance);

                // text
                if (axis > 0)
                {
                    // Every other line gets a label, because axis flips on each pass. The first
                    // labelled line uses the full format and the rest the simple one. A label is
                    // skipped if it would cross the right edge.
                    String txtDist = useKm ? TrackingData.getDistanceStringKSimple(lineDist) : TrackingData.getDistanceStringSimple(lineDist);

                    // the first label uses the full format
                    if (first)
                    {
                        if (useKm)
                            txtDist = TrackingData.getDistanceStringK(lineDist, false);
                        else
                            txtDist = TrackingData.getDistanceString(lineDist);
                    }

                    float widthText = paintText.measureText(txtDist) / 2;

                    if (xpos + widthText < this.width)
                        canvas.drawText(txtDist, xpos - widthText, this.height - 5, paintText);
                }
                first = false;
                axis = -axis;
            }

        return background;
    }

    /**
     * Fills one closed segment. Simple mode uses the default gradient; a corine value with no
     * texture uses its color gradient; otherwise its texture is decoded from resources and tiled
     * in both directions. Any exception while decoding or drawing falls back to the color
     * gradient. The texture is decoded again on every call.
     */
    private void drawPattern(Canvas canvas, int prevLS, Path path) {
        if (simple)  {
            canvas.drawPath(pathFill, paintDefFill);
        } else {
            Corine cor = Corine.fromInt(prevLS);
            if (cor.getTextureId() == 0) {
                canvas.drawPath(pathFill, getFillPaint(prevLS));
            } else {
                try {
                    Bitmap bitmap = BitmapFactory.decodeResource(super.getResources(), cor.getTextureId());
                    BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                    paintPattern.setShader(shader);
                    if (transpanrency)
                        paintPattern.setAlpha(140);
                    canvas.drawPath(path, paintPattern);
                } catch (Exception ex) {
                    canvas.drawPath(pathFill, getFillPaint(prevLS));
                }
            }
        }
    }

    /**
     * A null paint skips the stroke, so a surface class may supply only one paint. Drawing
     * exceptions are printed and ignored.
     */
    private void drawLine(Canvas canvas, Path path, Paint paint)
    {
        if (paint == null)
            return;

        try
        {
            canvas.drawPath(path, paint);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public boolean getDrawAll()
    {
        return drawAll;
    }

    public void setDrawAll(boolean value)
    {
        drawAll = value;
    }

    /**
     * Returns false in simple mode or with no listener, so the touch is not consumed here. DOWN
     * reports its position at once. A MOVE counts only once it is at least 5 px from the DOWN x,
     * and an UP with no such move becomes a pause.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (simple || listener == null)
            return false;

        float fx = event.getX();

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                lastX = fx;
                touched = true;
                moved = false;
                raiseOnMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                if (!moved)
                    raiseOnClick();

                touched = false;
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int max = 5;

                // Moves under the threshold return false without consuming the event.
                if (lastX < 0 || Math.abs(lastX - fx) < max)
                    return false;

                touched = true;
                moved = true;
                raiseOnMove(event.getX());
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                touched = false;
                moved = false;
                break;
        }

        return true;
    }

    private void raiseOnClick()
    {
        if (listener == null)
            return;

        listener.onSimulationPause();
    }

    private void raiseOnMove(float value)
    {
        if (listener == null)
            return;

        // Percent of the full view width, truncated: x 150 in a 300 px view gives 50. The plot's
        // left margin is not subtracted.
        int perc = (int)(value * 100) / width;
        listener.onSimulationMove(perc);
    }

    /**
     * Maps an elevation to y, with maxEle at 0 and minEle at height. For height 100, ele 510 and
     * range 180 to 840, ret is 50, so y is 50.
     */
    protected float getY(float height, double ele, double maxEle, double minEle)
    {
        float ret = (float)(height * (ele - minEle) / (maxEle - minEle));

        return -(ret - height);
    }

    /**
     * Touch handling in onTouchEvent stays off until a listener is set here.
     */
    public void setOnTouchListener(SimulationTouchListener listener)
    {
        this.listener = listener;
    }

    public void setTouchIntercept(AdventureTouchInterceptor listener)
    {
        this.interceptor = listener;
    }
}
