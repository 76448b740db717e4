/*
 * ImageView that adds two custom drawable states, checked and disabled, so a state-list background
 * can show them. The checked state can only be true while the button is enabled: disabling clears
 * it, and setChecked stores false while disabled.
 */
package sollerix.lib.controls;

import sollerix.lib.R;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class StateButton extends ImageView
{
	private static final int[] STATE_BUTTON_DISABLED = new int[] { R.attr.state_button_disabled };
	private static final int[] STATE_BUTTON_CHECHED = new int[] { R.attr.state_button_checked };
	private boolean enabled = true;
	private boolean checked = false;

	public StateButton(Context context)
	{
		super(context);
		init();
	}

	public StateButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public StateButton(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	public StateButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init()
	{
		// In the layout editor the view gets a translucent black background instead of the state
		// drawable.
		if (super.isInEditMode())
			super.setBackgroundColor(0x55000000);
		else
			super.setBackgroundResource(R.drawable.state_button_background);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace)
	{
		// One extra slot is reserved because at most one custom state is merged. Disabled takes
		// priority, and checked is added only while enabled.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (this.enabled)
		{
			if (this.checked)
				mergeDrawableStates(drawableState, STATE_BUTTON_CHECHED);
		}
		else
			mergeDrawableStates(drawableState, STATE_BUTTON_DISABLED);
		return drawableState;
	}

	@Override
	public void setEnabled(boolean value)
	{
		super.setEnabled(value);
		this.enabled = value;
		if (!this.enabled)
			this.checked = false;
		// refreshDrawableState makes onCreateDrawableState run again, so the background shows the
		// new state.
		refreshDrawableState();
	}

	public boolean isChecked()
	{
		return this.checked;
	}

	public void setChecked(boolean value)
	{
		this.checked = this.enabled ? value : false;
		refreshDrawableState();
	}
}
