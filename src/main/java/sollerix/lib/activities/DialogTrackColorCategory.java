/*
 * Lets the user pick one track category or one activity type from the values that occur in the
 * tracks table, and reports the chosen id through OnTrackSelectionListener. onCreateDialog shows a
 * wait frame and starts Loader, which queries the database in the background and builds a
 * ColorAdapter; onPostExecute hands it to setData, which swaps the wait frame for the list. A
 * click maps the row position back to the stored id in select, which notifies the listener and
 * dismisses. The mode flag set through setParams survives recreation through the saved instance
 * state.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class DialogTrackColorCategory extends DialogFragment {

	public interface OnTrackSelectionListener {
		void onSelectCategory(int id);
		void onSelectActivity(int id);
	}
	
	/**
	 * True lists track types, false lists activity types; read by Loader, ColorAdapter and select.
	 */
	private boolean isCategory;
	private Activity activity;
	private FrameLayout wait;
	private ListView list;
	private OnTrackSelectionListener listener;
	/**
	 * Set only in setData, so rows can be clicked, and select can use it, only after loading has
	 * finished.
	 */
	private ColorAdapter adaper;
	
	public DialogTrackColorCategory() {
	}

	public void setParams(boolean isCategory) {
		this.isCategory = isCategory;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isCategory", isCategory);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		// After recreation the saved flag replaces whatever the new instance holds; the current
		// value is only the fallback.
		if (savedInstanceState != null) {
			isCategory = savedInstanceState.getBoolean("isCategory", isCategory);
		}
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.dialog_list_wait, null);

		wait = (FrameLayout)view.findViewById(R.id.frameWait);
		list = (ListView)view.findViewById(R.id.list);
		list.setDivider(null);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				select(position);
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DialogTrackColorCategory.this.dismiss();
			}
		});
		
		builder.setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, activity.getString(R.string.menu_select)));

		final AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Until onPostExecute runs, the wait frame is shown in place of the list.
		new Loader(this).execute(isCategory);
		
		return dialog;
	}
	
	private class Loader extends AsyncTask<Boolean, Void, ColorAdapter> {

		private DialogTrackColorCategory dialog;

		Loader(DialogTrackColorCategory dialog) {
			this.dialog = dialog;
		}
		@Override
		protected void onPostExecute(ColorAdapter adapter) {
			dialog.setData(adapter);
		}
		@Override
		protected ColorAdapter doInBackground(Boolean... isCat) {
			// Category mode skips track_type 0, while activity mode keeps every distinct act_type,
			// 0 included; each row's first column goes into an int array sized by the row count,
			// e.g. three distinct types give items of length 3.
			boolean isCategory = isCat[0];
	    	SqlDatabase adb = Database.openAdventuresReadable();
			Cursor cursor = adb.rawQuery(isCategory ?
	    		"select distinct(track_type) from tracks where track_type <> 0"
	    		: "select distinct(act_type) from tracks", null);
			int count = cursor.getCount();
			int []items = new int[count];
			for (int i = 0; i < count; i++) {
				cursor.moveToNext();
				items[i] = cursor.getInt(0);
			}
			cursor.close();
			adb.close();
			// The adapter is built here from the dialog's activity and only attached later in
			// onPostExecute.
			return new ColorAdapter(dialog.activity, items, isCategory);
		}
	}

	private class ColorAdapter extends BaseAdapter {
		private int items[];
		private LayoutInflater inflater;
		private boolean isCategory;
		ColorAdapter(Context context, int [] items, boolean isCategory) {
			this.inflater = LayoutInflater.from(context);
			this.items = items;
			this.isCategory = isCategory;
		}
		/**
		 * Maps a row position to the stored type id, e.g. with items {4, 7}, position 1 yields 7.
		 */
		public int getTypeId(int position) {
			return items[position];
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
			// The row id is just the position; callers needing the type id use getTypeId.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled view is reused only when it was built for this same position; otherwise a
			// fresh row is inflated and tagged with its holder.
			Holder holder = convertView != null ? (Holder)convertView.getTag() : null;
			if (holder != null && holder.id != position) {
				holder = null;
				convertView = null;
			}
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_category, null);
				holder = new Holder();
				holder.id = position;
				holder.img = (ImageView)convertView.findViewById(R.id.img);
				holder.txt = (TextView)convertView.findViewById(R.id.txt);
				convertView.setTag(holder);
			}

			// Category rows take icon and title from TrackTypeEnum; activity rows draw their icon
			// with SvgBitmap and take the title from Adventure.ActivityType.
			if (isCategory) {
				TrackType.TrackTypeEnum item = TrackType.TrackTypeEnum.fromInt(items[position]);
				holder.img.setImageResource(item.getImageId());
				holder.txt.setText(item.getTitleId());
			} else {
				holder.img.setImageBitmap(SvgBitmap.createAdventureAndroidBitmap(items[position], 2));
				Adventure.ActivityType activity = Adventure.ActivityType.fromInt(items[position]);
				holder.txt.setText(activity.getResId());
			}

			return convertView;
		}
		private class Holder {
			int id;
			ImageView img;
			TextView txt;
		}
	}

	/**
	 * Called from onPostExecute; attaches the adapter and swaps the wait frame for the filled
	 * list.
	 */
	private void setData(ColorAdapter adastper) {
		adaper = adastper;
		list.setAdapter(adaper);
		list.setVisibility(View.VISIBLE);
		wait.setVisibility(View.GONE);
	}

	/**
	 * The dialog closes even when no listener was set.
	 */
	private void select(int position) {
		if (listener != null) {
			int id = adaper.getTypeId(position);
			if (isCategory) {
				listener.onSelectCategory(id);
			} else {
				listener.onSelectActivity(id);
			}
		}
		super.dismiss();
	}

    public void setOnTrackSelectionListener(OnTrackSelectionListener listener) {
    	this.listener = listener;    	
    }
}
