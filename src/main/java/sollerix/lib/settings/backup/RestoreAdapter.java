/*
 * Shows each given file as a row with its name and its last-modified time in short date-time form.
 * Each row keeps its views in a Holder tag, and a row is reused only for the position it was built
 * for.
 */
package sollerix.lib.settings.backup;

import sollerix.lib.R;
import sollerix.lib.utils.DateTime;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;

public class RestoreAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private Context context;
	private File[] files;
	
	private class Holder {
		private TextView name;
		private TextView date;
		/**
		 * Position this row was built for; a view recycled from another position is inflated
		 * afresh.
		 */
		private int id;
	}
	
	public RestoreAdapter(Context context, File[] files){
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.files = files;
	}
	
	@Override
	public int getCount() {
		return this.files.length;
	}

	@Override
	public Object getItem(int position) {
		return this.files[position];
	}

	@Override
	public long getItemId(int position) {
		// The id equals the position, which DialogRestoreList passes on to its listener.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		final File file = this.files[position];
		Holder h = null;
		if (v != null){
			h = (Holder) v.getTag();
			if (h != null){
				if (h.id != position){
					h = null;
					v = null;
				}
			}
		}
		
		if (v == null){
			v = this.inflater.inflate(R.layout.list_item_restore, null);
			h = new Holder();
			h.id = position;
			h.name = (TextView) v.findViewById(R.id.txtName);
			h.date = (TextView) v.findViewById(R.id.txtDate);
			v.setTag(h);
		}
		
		h.name.setText(file.getName());
		h.date.setText(new DateTime(file.lastModified()).toShortDateTimeFormat(this.context));
		return v;
	}
}
