/*
 * Feeds an Android list or spinner with the entries from TrackType.items(), showing each type's
 * image and title and a separator layout between groups. Separator rows are reported as disabled
 * so they cannot be picked. getSelectionIndex and getSelectionId translate between a stored type
 * id and a row position, with zero mapped to the configured default first.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class TrackTypeAdapter extends ArrayAdapter<TrackType.Item> {

	private final LayoutInflater inflater;
	private final TrackType.Items items;

	public TrackTypeAdapter (Context context) {
		// Resource ids of 0 are passed because rows are inflated by rowView, and getItem and
		// getCount read this class's own list.
		super(context, 0, 0);

		inflater = LayoutInflater.from(context);
		items = TrackType.items();
	}

	@Override
	public TrackType.Item getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		TrackType.Item item = items.get(position);
		// Separator rows return their negative id, for example -14.
		return item.id;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each row instead of treating every row
		// as selectable.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		TrackType.Item item = items.get(position);
		return !item.separator;
	}

	/**
	 * Returns -1 when nothing matches, for example when id is 0 and signs are unsupported, because
	 * the default None has no row.
	 */
	public int getSelectionIndex(int id) {
		if (id == TrackType.NONE)
			id = TrackType.defaultIntType();
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).id == id)
				return i;
		}
		return -1;
	}

	public int getSelectionId(int pos) {
		// pos must be in range; at a separator position this gives a negative id.
		return items.get(pos).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return rowView(convertView, position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return rowView(convertView, position);
	}

	private class Holder {
		int id;
		ImageView img;
		TextView txt;
	}

	private View rowView(View convertView, int position) {
		Holder holder = null;

		TrackType.Item item = items.get(position);

		if (convertView != null) {
			holder = (Holder) convertView.getTag();
			// A recycled view is kept only when it was built for this same position, since
			// separator and type rows use different layouts and a separator's holder has no image
			// or text views.
			if (holder.id != position) {
				holder = null;
				convertView = null;
			}
		}

		if (convertView == null) {
			holder = new Holder();
			holder.id = position;

			if (item.separator) {
				// Passing a null root means layout parameters from the row XML's root are not
				// applied against a parent.
				convertView = inflater.inflate(R.layout.list_item_separator, null);
			} else {
				convertView = inflater.inflate(R.layout.list_item_track_type,	null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.txt = (TextView) convertView.findViewById(R.id.txt);
			}
			convertView.setTag(holder);
		}

		// Only type rows are filled in; a separator's holder leaves img and txt null.
		if (!item.separator) {
			TrackType.TrackTypeEnum type = item.item;
			holder.img.setImageResource(type.getImageId());
			holder.txt.setText(type.getTitleId());
		}

		return convertView;
	}
}
