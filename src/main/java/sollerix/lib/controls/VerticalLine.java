/*
 * Draws a single vertical marker line at value / maxValue of the view's width; value 30 of 120 in
 * a 400 px view gives x 100. setValues updates the position and redraws. It also moves an optional
 * trackbar control to the same x less that control's offset.
 */
package sollerix.lib.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class VerticalLine extends View
{
	private Paint paint;
	private int width;
	private int height;
	private double value;
	private double maxValue;


	public VerticalLine(Context context)
	{
		super(context);
		init();
	}

	public VerticalLine(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public VerticalLine(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public VerticalLine(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
	  super(context, attrs, defStyleAttr, defStyleRes);
		init();
  }
	
	private void init()
	{
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paint.setColor(Color.argb(200, 255, 255, 255));
		this.paint.setAntiAlias(true);
		this.paint.setDither(true);
		this.paint.setStrokeWidth(6);
		this.paint.setStyle(Paint.Style.STROKE);
	}

	public void setValues(double value, double maxValue, AdventureSimulationHandlerControl trackbar)
	{
		this.value = value;
		this.maxValue = maxValue;
		super.invalidate();
		if (trackbar == null)
			return;
		// Uses the width from the last onSizeChanged; before layout the width is 0, so the
		// trackbar is placed at minus its offset.
		float x = (float) (this.value * this.width / this.maxValue) - trackbar.getOffset();
		trackbar.setX(x);
	}

	@Override
  protected void onSizeChanged(int width, int height, int oldwidth, int oldheight)
  {
	  super.onSizeChanged(width, height, oldwidth, oldheight);
	  this.width = width;
	  this.height = height;
  }

	@Override
  protected void onDraw(Canvas canvas)
  {
	  super.onDraw(canvas);
	  if (this.width == 0 || this.height == 0)
	  	return;
	  float x = (float) (this.value * this.width / this.maxValue);
	  // The line is inset 2 px at the top and bottom.
	  canvas.drawLine(x, 2, x, this.height - 2, this.paint);
  }
}
