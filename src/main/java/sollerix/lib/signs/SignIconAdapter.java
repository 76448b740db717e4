/*
 * Feeds a spinner with one image row per sign icon kind, taken from a fresh SignIcons list. Each
 * row shows only the kind's drawable, and getSelectedIndex maps a stored icon id back to a spinner
 * position.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;

public class SignIconAdapter extends BaseAdapter implements SpinnerAdapter {

	private SignIcons items;	
	private LayoutInflater inflater;

	public SignIconAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.items = new SignIcons();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return items.get(index);
	}

	/**
	 * Returns the icon kind's own id rather than the position.
	 */
	@Override
	public long getItemId(int index) {
		SignIcon item = items.get(index);
		return item.getType().getId();
	}

	@Override
	public View getView(int index, View cv, ViewGroup parent) {
		SignIcon item = items.get(index);

		if (cv == null) {
			cv = inflater.inflate(R.layout.combo_item_sign, null);
		}

		((ImageView) cv.findViewById(R.id.imgSignType)).setImageResource(item.getType().getImageId());
		return cv;
	}
	
	/**
	 * Finds the position whose kind has this id, so 2 gives position 2 for History. An unmatched
	 * id selects position 0.
	 */
	public int getSelectedIndex(int id){
		for(int i = 0; i < items.size(); i++){
			if(items.get(i).getType().getId() == id){
				return i;
			}
		}
		return 0;
	}
}
