/*
 * Shows every path from the database as a checkbox, checking those whose full names appear in the
 * given list, and turns the checked set back into a comma-separated string.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

public class PathAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Paths items;
	
	public PathAdapter(Context context, String[] paths) {
		inflater = LayoutInflater.from(context);
		items = new Paths();
        validate(paths);
	}

	/**
	 * Reloads the paths, keeps the checks by full name, then also checks the path with the given
	 * id; an id of 0 adds none. With nothing checked, the returned array holds one empty string.
	 */
	public String[] refresh(long id) {
		String[] curs = getPaths().split(",");
		items.refresh();
		validate(curs);
		if (id != 0) {
			for (Path path : items)
				if (path.getId() == id) {
					path.setChecked(true);
					break;
				}
		}
		super.notifyDataSetChanged();
		return (getPaths().split(","));
	}

	/**
	 * Names are joined in list order, so checking 3A and then 1 gives "1,3A".
	 */
	public String getPaths() {
		String paths = "";
		for (Path path : items) {
			if (path.isChecked()) {
				if (paths.length() > 0) paths += ",";
				paths += path.getFullName();
			}
		}
		return paths;
	}
	
	/**
	 * Entries are trimmed before matching, so "1, 3A" matches both; a null list checks nothing.
	 */
	private void validate(String[] paths) {
		if (paths == null) return;
		for (String str : paths) {
			str = str.trim();
			for (Path path : items)
				if (path.getFullName().equals(str))
					path.setChecked(true);
		}		
	}
	
	public void setCheck(int index) {
		items.get(index).invertCheck();
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		Holder holder;
		Path path = items.get(position);
		
		if (v != null) {
			holder = (Holder) v.getTag();
			// A recycled view is reused only when it was built for the same path id; otherwise a
			// new row is inflated.
			if (holder.id != path.getId()) v = null;
		} else holder = null;

		if (v == null) {
			v = inflater.inflate(R.layout.list_item_sign_path, null);

			holder = new Holder();
			holder.id = path.getId();

			holder.check = v.findViewById(R.id.chkPath);

			v.setTag(holder);
		}
		
		holder.check.setChecked(path.isChecked());
		holder.check.setText(path.getFullName());
		return v;
	}

	private class Holder {
		public long id;
		public CheckBox check;
	}
}
