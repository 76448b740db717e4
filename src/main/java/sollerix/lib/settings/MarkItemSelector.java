/*
 * Fills a ListPreference with five fixed entries, so the stored value is always one of the strings
 * "0" to "4". Every constructor runs init after its super call, which replaces any entries given
 * in the XML.
 */
package sollerix.lib.settings;

import sollerix.lib.R;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * Choice of the default trail mark kind (setting "defaultMarkType"): 0 asks each time, 1 to 4 are
 * a mark on a tree, pole, power pole or rock, one higher than the mark's sub-type.
 */
public class MarkItemSelector extends ListPreference {

	public MarkItemSelector(Context context) {
		super(context);
		init(context);
	}

	public MarkItemSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MarkItemSelector(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public MarkItemSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void init(Context context) {
		// Entries and entry values pair by index, e.g. value "2" goes with the pole text.
		super.setEntries(new CharSequence[] {
				context.getString(R.string.label_question),
				context.getString(R.string.label_mark_on_tree),
				context.getString(R.string.label_mark_on_pole),
				context.getString(R.string.label_mark_on_pole_power),
				context.getString(R.string.label_mark_on_rock)});
		// Stored as strings, as ListPreference keeps them; readers must parse them into a number.
		super.setEntryValues(new CharSequence[] {"0", "1", "2", "3", "4"});
	}
}
