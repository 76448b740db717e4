/*
 * Measures a ListView with a huge AT_MOST height whatever its parent offers, so the list reports
 * the full height of all its rows and the outer parent does the scrolling.
 */
package sollerix.lib.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List view that is as tall as all its rows, for use inside a scrolling parent.
 */
public class NonScrollListView extends ListView
{
	public NonScrollListView(Context context)
	{
		super(context);
	}

	public NonScrollListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NonScrollListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * The shift keeps the size inside the bits that MeasureSpec leaves beside its two mode bits.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The largest AT_MOST height makes the list measure every row.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
