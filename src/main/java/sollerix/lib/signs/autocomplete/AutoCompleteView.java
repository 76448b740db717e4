/*
 * Auto-complete field that ignores the typed text when asking its adapter to filter and always
 * passes an empty string, so suggestions depend on whichever adapter is set; all four constructors
 * share the same setup.
 */
package sollerix.lib.signs.autocomplete;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class AutoCompleteView extends AutoCompleteTextView
{
	public AutoCompleteView(Context context)
	{
		super(context);
		init(context);
	}

	public AutoCompleteView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public AutoCompleteView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	public AutoCompleteView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void init(Context context)
	{
		// Asks for suggestions with no minimum typed length.
		super.setThreshold(0);
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode)
	{
		String filterText = "";
		super.performFiltering(filterText, keyCode);
	}
}
