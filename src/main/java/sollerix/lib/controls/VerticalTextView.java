/*
 * Shows one line of text turned a quarter turn counterclockwise, so it reads from bottom to top.
 * The text is drawn twice: first with a thick stroke paint as an outline, then with the fill paint
 * on top. Text, colours, size and boldness come from XML attributes or from setters that keep both
 * paints in step. onMeasure measures the text and swaps its bounds, so the text height sets the
 * view width and the text width sets the view height. onDraw relies on those bounds and on the
 * ascent stored while measuring.
 */
package sollerix.lib.controls;

import sollerix.lib.R;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class VerticalTextView extends View
{
	private String text;
	/**
	 * Text size in pixels used until a size attribute or setTextSize replaces it.
	 */
	static final int DEFAULT_TEXT_SIZE = 16;
	private TextPaint paintFill;
	private TextPaint paintStroke;
	/**
	 * Font ascent, negative above the baseline, stored by measureHeight for use in onDraw.
	 */
	private int ascent;
	private final Rect bounds = new Rect();


	public VerticalTextView(Context context)
	{
		super(context);
		init(context, null);
	}

	public VerticalTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public VerticalTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public VerticalTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
	  super(context, attrs, defStyleAttr, defStyleRes);
	  init(context, attrs);
  }

	public void init(Context context, AttributeSet attrs)
	{
		initLabelView();
		// Without attributes, as when built in code, the defaults from initLabelView stay.
		if (attrs == null)
			return;
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.VerticalTextView);
		CharSequence s = ta.getString(R.styleable.VerticalTextView_text);
		if (s != null)
			setText(s.toString());
		setTextColor(ta.getColor(R.styleable.VerticalTextView_textColor, Color.BLACK));
		setStrokeColor(ta.getColor(R.styleable.VerticalTextView_strokeColor, Color.WHITE));
		// A size of 0 is ignored by setTextSize, so the default size stays.
		setTextSize(ta.getDimensionPixelOffset(R.styleable.VerticalTextView_textSize, DEFAULT_TEXT_SIZE));
		setTextBold(ta.getBoolean(R.styleable.VerticalTextView_textBold, false));
		ta.recycle();
	}

	private void initLabelView() 
	{
		paintFill = new TextPaint();
		paintFill.setAntiAlias(false);
		paintFill.setTextSize(DEFAULT_TEXT_SIZE);
		paintFill.setColor(Color.BLACK);
		paintFill.setTextAlign(Paint.Align.LEFT);

    paintStroke = new TextPaint();
    paintStroke.setAntiAlias(false);
    paintStroke.setTextSize(DEFAULT_TEXT_SIZE);
    paintStroke.setColor(Color.WHITE);
    paintStroke.setTextAlign(Paint.Align.LEFT);
    paintStroke.setStyle(Paint.Style.STROKE);
    paintStroke.setStrokeWidth(8);
	}

	public void setText(String text)
	{
		this.text = text;
		// The text affects the measured size, so a layout is requested as well as a redraw.
		super.requestLayout();
		super.invalidate();
	}

	public void setTextSize(int size)
	{
		if (size == 0)
			return;
		this.paintFill.setTextSize(size);
		this.paintStroke.setTextSize(size);
		super.requestLayout();
		super.invalidate();
	}

	public void setTextBold(boolean bold)
	{
		// Keeps the current font family and changes only the style.
		this.paintFill.setTypeface(Typeface.create(paintFill.getTypeface(), (bold ? Typeface.BOLD : Typeface.NORMAL)));
		this.paintStroke.setTypeface(Typeface.create(paintStroke.getTypeface(), (bold ? Typeface.BOLD : Typeface.NORMAL)));
		super.requestLayout();
		super.invalidate();
	}

	public void setTextColor(int color)
	{
		this.paintFill.setColor(color);
		// Colour does not change the size, so only a redraw is needed.
		super.invalidate();
	}

	private void setStrokeColor(int color)
	{
		this.paintStroke.setColor(color);
		super.invalidate();
	}

	public void setFont(Typeface font, boolean bold)
	{
		this.paintFill.setTypeface(Typeface.create(font, (bold ? Typeface.BOLD : Typeface.NORMAL)));
		this.paintStroke.setTypeface(Typeface.create(font, (bold ? Typeface.BOLD : Typeface.NORMAL)));
		super.requestLayout();
		super.invalidate();
	}

	@Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
		if (this.text != null)
			this.paintStroke.getTextBounds(this.text, 0, this.text.length(), this.bounds);
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));    
  }
	
	private int measureWidth(int measureSpec) 
	{    
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);    
		int specSize = MeasureSpec.getSize(measureSpec);    
		if (specMode == MeasureSpec.EXACTLY) 
		{      
			result = specSize;    
		} 
		else 
		{      
			// Once the text is turned, its height becomes the width the view needs.
			result = bounds.height() + super.getPaddingLeft() + super.getPaddingRight();      
			if (specMode == MeasureSpec.AT_MOST) 
				result = Math.min(result, specSize);    
		}    
		return result;  
	} 

	private int measureHeight(int measureSpec) 
	{    
		int result = 0;    
		int specMode = MeasureSpec.getMode(measureSpec);    
		int specSize = MeasureSpec.getSize(measureSpec);
		this.ascent = (int) this.paintFill.ascent();	
		if (specMode == MeasureSpec.EXACTLY) 
		{
			result = specSize;    
		} 
		else 
		{      
			result = bounds.width() + super.getPaddingTop() + super.getPaddingBottom();      
	    if (specMode == MeasureSpec.AT_MOST) 
	    	result = Math.min(result, specSize);    
		}
		// Ten pixels are added after the spec limits, even in EXACTLY mode; onDraw uses the same
		// 10 in its starting offset.
		result += 10;
		return result;  
	}

	@Override
  protected void onDraw(Canvas canvas)
  {
	  super.onDraw(canvas);
	  if (this.text == null)
	  	return;
	  float width = this.bounds.width();
	  width += super.getPaddingLeft() + 10;
		// Moves to the baseline start: across by top padding minus the ascent to leave room for
		// the glyphs, and down by the text width plus left padding and 10. Turning by -90 degrees
		// then makes the text run upward from that point.
		canvas.translate(super.getPaddingTop() - this.ascent, width);
		canvas.rotate(-90);
		// Stroke first and fill second, so the fill sits inside the outline.
		canvas.drawText(this.text, 0, 0, this.paintStroke);
		canvas.drawText(this.text, 0, 0, this.paintFill);
  }
}
