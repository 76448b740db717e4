/*
 * Feeds a spinner with the track render type names from a string array resource, using the
 * position as item id. The closed view and the drop-down rows both go through one getView helper,
 * which inflates a row when no view is recycled and sets its text; setSelected picks which
 * drop-down position uses the selected row layout.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class TrackColorAdapter extends BaseAdapter implements SpinnerAdapter {
	private final String[] items;
	private final LayoutInflater inflater;
	private int selected;

	public TrackColorAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		items = context.getResources().getStringArray(R.array.trackRenderTypes);
	}	
	
	public void setSelected(int selected) {
		this.selected = selected;
	}
	
	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Sets the text on recycled views too, so a reused row always shows the item at position.
	 */
	public View getView(int position, View convertView, boolean dropDown) {
		View v;

		if (convertView == null) {
			v = inflater.inflate((dropDown && selected == position) ? R.layout.list_item_track_color_selected : R.layout.list_item_track_color, null);			
		} else {
			v = convertView;
		}

		TextView tv = (TextView) v.findViewById(R.id.txtValue);
		tv.setText(items[position]);

		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, false);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, true);
	}

}
