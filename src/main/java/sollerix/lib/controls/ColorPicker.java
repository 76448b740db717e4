/*
 * Draws a ring of hues with a filled circle in the middle that shows the current color, and lets
 * the user pick a color by touching the ring. A touch is turned into an angle, the angle into a
 * position along the colors table, and the two neighbouring entries are blended channel by
 * channel. Each down or move event repaints the center and notifies the listener. Lifting the
 * finger commits the value that getColor returns. onSizeChanged recenters the drawing and scales
 * the center circle to the view.
 */
package sollerix.lib.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPicker extends View {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private Paint paint = null;
    private Paint centerPaint = null;
    /**
     * The first and last entries are equal, so the ring has no seam where the sweep wraps around.
     */
    private final int[] colors = new int[] {
        0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
    };

    /**
     * Defaults that apply until onSizeChanged supplies the real center.
     */
    private int CENTER_X = 150;
    private int CENTER_Y = 150;
    private int CENTER_RADIUS = 32;
    private int color;
    private OnColorChangedListener listener;

    public ColorPicker(Context context) {
        super(context);
        init();
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color)
    {
        this.color = color;
        centerPaint.setColor(this.color);
        invalidate();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new SweepGradient(0, 0, colors, null));
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width also sets the ring radius in onDraw.
        paint.setStrokeWidth(36);
        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setColor(this.color);
        centerPaint.setStrokeWidth(5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Keeps the ring inside the view. In a 300 px wide view, r is 150 - 18 = 132, so the 36 px
        // stroke spans 114 to 150.
        float r = CENTER_X - paint.getStrokeWidth() * 0.5f;
        canvas.translate(CENTER_X, CENTER_Y);

        RectF oval = new RectF(-r, -r, r, r);
        canvas.drawOval(oval, paint);

        canvas.drawCircle(0, 0, CENTER_RADIUS, centerPaint);
        // The color is saved because setAlpha below changes the paint's color.
        final int color = centerPaint.getColor();

        centerPaint.setStyle(Paint.Style.STROKE);
        centerPaint.setAlpha(0x80);
        canvas.drawCircle(0, 0, CENTER_RADIUS + centerPaint.getStrokeWidth(), centerPaint);
        centerPaint.setStyle(Paint.Style.FILL);
        // Restores the fill style and full alpha for the next draw.
        centerPaint.setColor(color);
    }

    private int ave (int s, int d, float p) {
        // Linear blend rounded to an int. For example, s 0, d 255 and p 0.5 give 0 + round(127.5)
        // = 128.
        return s + Math.round(p * (d - s));
    }

    private int interpColor(int colors[], float unit) {
        // These clamps also keep i + 1 inside the array when unit reaches 1.
        if (unit <= 0) {
            return colors[0];
        }
        if (unit >= 1) {
            return colors[colors.length - 1];
        }

        // For example, unit 0.25 over seven colors gives p 1.5, so i is 1 and the result lies
        // halfway between entries 1 and 2.
        float p = unit * (colors.length - 1);
        int i = (int)p;
        p -= i;

        // interpolate each argb channel between the two neighbouring colors
        int c0 = colors[i];
        int c1 = colors[i + 1];
        return Color.argb(ave(Color.alpha(c0), Color.alpha(c1), p), ave(Color.red(c0), Color.red(c1), p),
                ave(Color.green(c0), Color.green(c1), p), ave(Color.blue(c0), Color.blue(c1), p));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - CENTER_X;
        float y = event.getY() - CENTER_Y;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Angle of the touch around the center, as a fraction of a full turn. A touch
                // straight below the center gives atan2 of pi/2, so unit is 0.25.
                float unit = (float)((float)Math.atan2(y, x) / (2 * Math.PI));
                if (unit < 0) {
                    // atan2 returns negative angles for touches above the center; adding 1 maps
                    // them into the range 0 to 1.
                    unit += 1;
                }
                final int newColor = interpColor(colors, unit);
                centerPaint.setColor(newColor);
                invalidate();

                raiseOnColorChange(newColor);
                break;
            case MotionEvent.ACTION_UP:
                // Only the lift commits the color; moves just preview it and notify the listener.
                this.color = centerPaint.getColor();
                break;
        }
        // Consumes every event so that moves and the lift keep coming to this view.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        CENTER_X = w / 2;
        CENTER_Y = h / 2;
        // A tenth of the shorter side, e.g. 30 for a 300 by 400 view.
        CENTER_RADIUS = (h > w ? w / 10 : h / 10);
    }

    private void raiseOnColorChange(final int color )
    {
        if (listener == null) {
            return;
        }
        listener.colorChanged(color);
    }

    public void setOnColorChange(OnColorChangedListener listener )
    {
        this.listener = listener;
    }
}
