/*
 * Shows a cancelable list dialog of the distinct colors used by tracks and reports the one the
 * user taps. onCreateDialog builds the dialog with a wait frame showing and starts a Loader. The
 * Loader's doInBackground reads the colors from the adventures database into a ColorAdapter, and
 * its onPostExecute passes that adapter to setData, which installs it and swaps the wait frame for
 * the list. A tap goes through select, which looks up the color in that adapter, hands it to the
 * registered listener and dismisses the dialog.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.os.AsyncTask;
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

import androidx.fragment.app.DialogFragment;

public class DialogTrackColorSelection extends DialogFragment {

	private Activity activity;
	private ListView list;
	private FrameLayout wait;
	
	/**
	 * Stays null until setData runs; select reads colors from it, so it relies on the loader
	 * having already filled the list.
	 */
	private ColorAdapter adaper;
	
    private OnTrackSelectionListener listener;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Kept in a field because the Loader builds its adapter from this activity rather than
		// from a parameter.
		this.activity = super.getActivity();
		LayoutInflater inflater = LayoutInflater.from(this.activity);
        View v = inflater.inflate(R.layout.dialog_list_wait, null);

        this.wait = (FrameLayout)v.findViewById(R.id.frameWait);
        this.list = (ListView)v.findViewById(R.id.list);
        this.list.setDivider(null);
        this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				select(pos);
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setView(v);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {			
				DialogTrackColorSelection.this.dismiss();
			}
		});   
        
        builder.setCustomTitle(DialogHelper.setDialogTitle(inflater, 
            		R.drawable.ic_launcher, this.activity.getString(R.string.menu_select)));
        
        AlertDialog dlg = builder.create();
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
        // Started before the dialog is returned, so the wait frame stays visible until the loader
        // calls back into setData.
        new Loader(this).execute();        
        return dlg;		
	}
	
	private void setData(ColorAdapter adapter) {
		
		this.adaper = adapter;
		
		this.list.setAdapter(this.adaper);
		// The list and the wait frame swap visibility here, once the colors are ready.
		this.list.setVisibility(View.VISIBLE);
		this.wait.setVisibility(View.GONE);
		
	}

    private void select(int pos) {
    	
    	if (this.listener != null) {
    		 // Passes the color value itself, not the position; the listener is optional and the
    		 // dialog is dismissed either way.
    		 this.listener.onSelect(this.adaper.getColor(pos));
    	}
    	
    	super.dismiss();    	
    }
	
	/**
	 * Interface definition for a callback to be invoked when a color is selected.
	 */
    public interface OnTrackSelectionListener {

    	/**
         * Invoked when the user selects a color
         * @param color
         */
        void onSelect(int color);
    }
    
    /**
     * Sets a listener to be executed when the user selects a color.
     * @param listener The listener to execute.
     */
    public void setOnTrackSelectionListener(OnTrackSelectionListener listener) {
        this.listener = listener;
    }
	
	private class ColorAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		private int[] items;
		
		ColorAdapter(Context context, int[] colors) {
			this.inflater = LayoutInflater.from(context);
			this.items = colors;
		}

		public int getColor(int pos) {
			return this.items[pos];
		}
		
		@Override
		public int getCount() {
			return this.items.length;
		}

		@Override
		public Object getItem(int pos) {
			return this.items[pos];
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			
			Holder hold = null; 
			if (v != null) {
				hold = (Holder)v.getTag();
				
				// a recycled view is only reused for the same position
				if (hold.id != pos) {
					v = null;
					hold = null;
				}
			}
			
			if (v == null) {
				v = this.inflater.inflate(R.layout.list_item_color, null);
				hold = new Holder();
				
				// The holder remembers the position it was inflated for, which is what the reuse
				// check above compares against.
				hold.id = pos;
				hold.img = (ImageView)v.findViewById(R.id.img);
				
				v.setTag(hold);	
			}
			
			// Runs on every call, for new and reused rows alike, painting the swatch with the raw
			// color int from the query.
			hold.img.setBackgroundColor(this.items[pos]);
			
			return v;
		}
		
		private class Holder {
			ImageView img;
			int id;
		}
		
	}
	
	private class Loader extends AsyncTask<Void, Void, ColorAdapter> {

		private DialogTrackColorSelection dialog;
		
		Loader(DialogTrackColorSelection dialog) {
			this.dialog = dialog;
		}
		
		@Override
		protected void onPostExecute(ColorAdapter adapter) {
			this.dialog.setData(adapter);
		}
		
		@Override
		protected ColorAdapter doInBackground(Void... params) {
			
			SqlDatabase db = Database.openAdventuresReadable();
			Cursor cur = db.rawQuery("select distinct(color) from tracks", null);
			// The array is sized from the row count and filled in one pass: three distinct colors
			// give buff three entries at indexes 0 to 2, and an empty tracks table gives an empty
			// array and so an empty list.
			int count = cur.getCount();
			int[] buff = new int[count];
			for (int n = 0; n < count; n++) {
				// The cursor starts before the first row, so moving before each read lands on rows
				// 0 through count-1.
				cur.moveToNext();
				buff[n] = cur.getInt(0);
			}
			cur.close();
			db.close();
			
			return new ColorAdapter(this.dialog.activity, buff);
		}
		
	}

}
