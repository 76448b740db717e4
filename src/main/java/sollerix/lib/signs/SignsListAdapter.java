/*
 * Backs a flat list of Sign rows, each showing the sign name and a delete icon; tapping the icon
 * only forwards the sign id to the optional ButtonActionInterface, leaving the removal and any
 * refresh to that listener.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SignsListAdapter
	extends BaseAdapter
{
	public interface ButtonActionInterface
	{
		public void onDelete(long id);
	}

	private LayoutInflater inflater;
	private Signs items;
	/**
	 * Optional; with no listener set, delete taps are ignored.
	 */
	private ButtonActionInterface listener;

	private class Holder
	{
		long id;
		TextView name;
		ImageView delete;
	}

	public SignsListAdapter(Context context, Signs items)
	{
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Get item
		final Sign item = items.get(position);

		// Check if view already exists
		Holder holder = null;
		// A recycled view is reused only when its holder belongs to the same sign id; otherwise a
		// new row is inflated.
		if (convertView != null) {
			holder = (Holder)convertView.getTag();
			if (holder.id != item.getId()) {
				convertView = null;
			}
		}

		// Create new view
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_sign_item, null);
			holder = new Holder();
			holder.id = item.getId();
			holder.name = (TextView)convertView.findViewById(R.id.txtName);
			holder.delete = (ImageView)convertView.findViewById(R.id.imgDelete);
			convertView.setTag(holder);
		}

		// Set value and action
		holder.name.setText(item.getName());
		// A new handler is attached on every call so it captures this position's item, even on a
		// reused view.
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {delete(item.getId());}
		});

		return convertView;
	}

	private void delete(long id)
	{
		if (listener == null) return;
		listener.onDelete(id);
	}

	public void setOnButtonActionInterface(ButtonActionInterface listener)
	{
		this.listener = listener;
	}
}
