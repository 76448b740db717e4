/*
 * Shows every track work type as a row with icon, label and checkbox, and lets a tap on the row
 * flip that type's visibility. getView fills each row from the type's current state. The row's
 * click listener writes the new state back to the type, shows it in the checkbox and notifies the
 * optional listener.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.signs.work.TrackWorkType;
import sollerix.lib.tracking.Tracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class TrackWorkTypePrefsAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private OnWorksTypesListener listener;
	private TrackWorkType[] types;
	
	/**
	 * Fired after a row tap changes a type's visibility; it carries no data, so the receiver must
	 * read the types again itself.
	 */
	public interface OnWorksTypesListener {
		public void onChange();
	}
	
	private class Holder {
		public TextView name;
		public ImageView img;
		public CheckBox chk;
		/**
		 * Position the view was built for; the click listener on that view is tied to this
		 * position's type.
		 */
		public int id;
	}
	
	public TrackWorkTypePrefsAdapter(Context context, OnWorksTypesListener listener){
		this.types = TrackWorkType.all();
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
	}
	
	@Override
	public int getCount() {
		return types.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		// The row id is the type's own id, not its position in the list.
		return types[position].getId();
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		final TrackWorkType type = this.types[position];
		Holder h = null;
		if (v != null){
			h = (Holder) v.getTag();
			// A recycled view is reused only for the same position, because its click listener
			// captured the type it was inflated for; reusing it at another position would toggle
			// the wrong type.
			if (h.id != position){
				h = null;
				v = null;
			}
		}
		
		if (v == null){
			h = new Holder();
			h.id = position;

			v = this.inflater.inflate(R.layout.list_item_track_work_prefs, null);
			h.img = (ImageView) v.findViewById(R.id.img);
			h.name = (TextView) v.findViewById(R.id.name);
			h.chk = (CheckBox) v.findViewById(R.id.chk);
			final CheckBox chk = h.chk;
			
			v.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The old value is read first, because it drives the new visibility, the
					// checkbox state and the tracker reset below.
					boolean isVisible = type.isVisible();
					type.setVisibility(!isVisible);
					chk.setChecked(!isVisible);
					raiseChange();
					
					// a type that was just hidden is reset in the tracker
					if (isVisible){
						Tracker.setWorkType(type.getId(), 0);
					}
				}
			});
			
			v.setTag(h);
		}
		
		h.img.setImageResource(type.getIcon());
		h.name.setText(type.getText());
		h.chk.setChecked(type.isVisible());
		
		return v;
	}
	
	private void raiseChange(){
		OnWorksTypesListener l = this.listener;
		if (l == null){
			return;
		}
		l.onChange();
	}

}
