/*
 * Shows trips as list rows with a name, distance and total time, and offers a popup on each row to
 * rename or delete a trip. Renaming goes through a name dialog on the hosting FragmentActivity and
 * saves through the trip itself. Deleting asks for confirmation, then removes the database row and
 * the list entry at the row's position. Both paths end by asking the list to redraw.
 */
package sollerix.lib.maps.data.fragments;

import sollerix.lib.R;
import sollerix.lib.activities.DialogName;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.data.adventures.Trip;
import sollerix.lib.maps.data.adventures.Trips;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.DialogHelper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class TripsAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Shared with the caller and shrunk in place by deleteInner.
	 */
	private Trips trips;
	/**
	 * getTime fills this with hours, minutes and seconds, in that order.
	 */
	private String timeFormat;
	
	public TripsAdapter(Context context, Trips trips) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.trips = trips;
		
		timeFormat = context.getString(R.string.label_duration_time);
	}

	@Override
	public int getCount() {
		return trips.size();
	}

	@Override
	public Object getItem(int position) {
		return trips.get(position);
	}

	@Override
	public long getItemId(int position) {
		return trips.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Trip trip = trips.get(position);
		
		Holder holder = null;
		// A recycled row whose holder belongs to another trip is dropped, and a row is inflated
		// anew whenever it is null or carries no tag; the new holder is then filled from that
		// fresh row.
		if (convertView != null) {
			holder = (Holder) convertView.getTag();
			if (holder != null && holder.id != trip.getId()) {
				convertView = null;
			}
		}
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.list_item_trip, null);
			holder = new Holder();
			holder.id = trip.getId();
			holder.name = (TextView) convertView.findViewById(R.id.txtName);
			holder.length = (TextView) convertView.findViewById(R.id.txtLength);
			holder.time = (TextView) convertView.findViewById(R.id.txtTime);
			holder.menu = (ImageView) convertView.findViewById(R.id.imgMenu);
		}
		holder.name.setText(trip.getName());
		holder.length.setText(TrackingData.getDistanceStringK(trip.getDistance2D(), false));
		holder.time.setText(getTime(trip.getTimeAll()));
		// The click listener is replaced on every bind, so the popup acts on the trip and position
		// of this call.
		holder.menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(context, v);
				popup.getMenu().add(0, R.id.action_edit, 0, R.string.action_edit);
				popup.getMenu().add(0, R.id.action_delete, 0, R.string.action_delete);
				popup.show();
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(final MenuItem item) {
						int id = item.getItemId();
						if (id == R.id.action_edit) {
							edit(trip);
						} else if (id == R.id.action_delete) {
							delete(trip, position);
						}
						return true;
					}
				});
			}
		});
		return convertView;
	}
	
	/**
	 * context must be a FragmentActivity, because the dialog is shown through its support fragment
	 * manager.
	 */
	private void edit(final Trip trip) {
		DialogName dlg = new DialogName();
		dlg.setParams(trip.getName(), new DialogName.OnNameListener() {
			
			@Override
			public boolean onName(String name) {
				editInner(trip, name);
				return true;
			}
		});
		dlg.show(((FragmentActivity)context).getSupportFragmentManager(), "EditTripName");
	}
	
	/**
	 * Updates the name in memory, persists it through Trip.save, then redraws.
	 */
	private void editInner(Trip trip, String name) {
		trip.setName(name);
		trip.save();
		super.notifyDataSetChanged();
	}
	
	/**
	 * Only the positive button deletes; the negative button has no handler and just closes the
	 * dialog, and the message is padded with a blank line above and below.
	 */
	private void delete(final Trip trip, final int position) {
		View title = DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, context.getString(R.string.app_name));
		new AlertDialog.Builder(context).setMessage("\n" + context.getString(R.string.msg_delete_trip) + "\n").setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				deleteInner(trip, position);
			}
		}).setNegativeButton(R.string.label_no, null).setCustomTitle(title).show();
		
	}

	/**
	 * The database row is deleted by trip id, while the list entry is removed by the position
	 * captured when the row was bound.
	 */
	private void deleteInner(Trip trip, int position) {
		SqlDatabase db = Database.openAdventuresWriteble();
		db.execSQL("delete from trips where _id = " + trip.getId());
		db.close();
		trips.remove(position);
		super.notifyDataSetChanged();
	}

	/**
	 * Peels off seconds and then minutes, subtracting each before dividing; for example, 7384
	 * gives secs 4, then 123 gives min 3, then hour 2.
	 */
	private String getTime(long time) {
	    int secs = (int) (time % 60);
	    time = (time - secs) / 60;
	    int min = (int) (time % 60);
	    time = (time - min) / 60;
	    int hour = (int) (time);
		return String.format(timeFormat, hour, min, secs);
	}
	
	/**
	 * View cache for one trip row; id records which trip the row was built for.
	 */
	private class Holder {
		public long id;
		public TextView name;
		public TextView length;
		public TextView time;
		public ImageView menu;
	}
}
