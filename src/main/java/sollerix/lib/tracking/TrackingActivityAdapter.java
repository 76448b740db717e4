/*
 * Shows activity profiles as list rows, each with a type icon, name and a swatch of the track
 * colour. The profiles come from a new ActivityProfiles built in the constructor, and the label
 * strings are read once from resources there. Rows are recycled only when the view was built for
 * the same profile id.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class TrackingActivityAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ActivityProfiles items;
	private String format;
	private String automatic;
	private String meter;
	private String sec;

	public  TrackingActivityAdapter (Context context) {
		inflater = LayoutInflater.from(context);
		// Read once; later changes to the context's locale are not reflected in these strings.
		format = context.getString(R.string.label_profiles_details);
		automatic = context.getString(R.string.label_profiles_automatic);
		meter = context.getString(R.string.label_profiles_meters);
		sec = context.getString(R.string.label_profiles_seconds);
		items = new ActivityProfiles();
	}

	@Override
	public int getCount () {
		return items.size();
	}

	@Override
	public Object getItem (int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId (int pos) {
		return items.get(pos).getId();
	}

	private class Holder {
		int id;
		ImageView imgType;
		TextView txtName;
		ImageView imgColor;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		ActivityProfile item = items.get(position);
		if (convertView != null) {
			holder = (Holder) convertView.getTag();
			// Reuse is limited to the same profile id, so the extra background set for id 255
			// never carries over onto another profile's row.
			if (holder.id != item.getId()) {
				holder = null;
				convertView = null;
			}
		} else {
			holder = null;
		}
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_profile_small,null);
			holder = new Holder();
			holder.imgType = (ImageView) convertView.findViewById(R.id.imgType);
			holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
			holder.imgColor = (ImageView) convertView.findViewById(R.id.imgColor);
			holder.id = item.getId();
			convertView.setTag(holder);
		}
		holder.imgType.setImageResource(item.getImageId());
		if (item.getId() == 255)
			holder.imgType.setBackgroundColor(0xffa4b897);

		holder.txtName.setText(item.getTextId());
		holder.imgColor.setBackgroundColor(item.getTrackColor());
		return convertView;
	}

	/**
	 * Fills the two placeholders of the details format with time then distance; 0 becomes the
	 * automatic label, so (5, 20) gives "5 " plus the seconds label and "20 " plus the meters
	 * label.
	 */
	private String getDetails(int timeInterval, int distInterval) {
		String[] details = new String[2];
		details[0] = timeInterval == 0 ? automatic : timeInterval + " " + sec;
		details[1] = distInterval == 0 ? automatic : distInterval + " " + meter;
		// The cast passes the array as the varargs list rather than as a single argument.
		return String.format(format, (Object[])details);
	}

}
