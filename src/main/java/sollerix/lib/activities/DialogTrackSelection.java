/*
 * Shows a cancelable list dialog of two or three fixed option labels and reports the tapped
 * option's position to a listener. onCreateDialog fills the list from a StringAdapter, whose
 * entries depend on the shared config. Each tap goes through select, which notifies the listener
 * if one is set and then dismisses the dialog.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class DialogTrackSelection extends DialogFragment {

    private OnTrackSelectionListener listener;

	private void select(int pos) {
    	
    	if (this.listener != null) {
    		 // Reports the position, so callers must map 0 to the color option, 1 to the activity
    		 // option, and 2 to the category option, which is present only when signs are
    		 // supported.
    		 this.listener.onSelect(pos);
    	}
    	
    	super.dismiss();    	
    }
	
	/**
	 * Interface definition for a callback to be invoked when an option is selected.
	 */
    public interface OnTrackSelectionListener {

    	/**
         * Invoked when the user selects an option
         * @param selection
         */
        void onSelect(int selection);
    }
    
    /**
     * Sets a listener to be executed when the user selects an option.
     * @param listener The listener to execute.
     */
    public void setOnTrackSelectionListener(OnTrackSelectionListener listener) {
        this.listener = listener;
    }
	
    private static class StringAdapter extends BaseAdapter {

    	private final LayoutInflater inflater;
    	private final String[] items;
    	
    	StringAdapter(Context context) {
    		
    		this.inflater = LayoutInflater.from(context);
    		
    		// Read once at construction, and both the array length and the presence of the third
    		// entry follow from it: true gives three labels at positions 0 to 2, while false gives
    		// two at positions 0 and 1.
    		boolean supportsSigns = Shared.getConfig().supportsSigns();
    		
    		this.items = new String[supportsSigns ? 3 : 2];
    		this.items[0] = context.getString(R.string.lbl_select_color);
    		this.items[1] = context.getString(R.string.lbl_select_activity);
    		if (supportsSigns) {
    			this.items[2] = context.getString(R.string.lbl_select_category);
    		}
    	}

		@Override
		public int getCount() {
			return this.items.length;
		}

		@Override
		public Object getItem(int position) {
			return this.items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup view) {
			
			// Recycled rows are reused as they are; the text is set again below on every call, so
			// any row fits any position.
			if (v == null) {
				
				v = this.inflater.inflate(R.layout.list_item_general, null);
			}
			
			TextView txt = (TextView)v.findViewById(R.id.txt);
			txt.setText(this.items[position]);
			
			return v;
		}
    	
    }
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Activity activity = super.getActivity();
		LayoutInflater inflater = LayoutInflater.from(activity);
        // Unlike the color dialog, this layout has no wait frame because the labels are available
        // at once.
        View v = inflater.inflate(R.layout.dialog_list, null);

        ListView list = (ListView)v.findViewById(R.id.list);
        list.setAdapter(new StringAdapter(activity));
        list.setDivider(null);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				select(pos);
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {			
				DialogTrackSelection.this.dismiss();
			}
		});   
        
        builder.setCustomTitle(DialogHelper.setDialogTitle(inflater, 
            		R.drawable.ic_launcher, activity.getString(R.string.menu_select)));
        
        AlertDialog dlg = builder.create();
        // Cancelling with the back key or an outside touch just dismisses the dialog without
        // calling the listener.
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        // Keeps the keyboard hidden when the dialog opens, since the dialog holds only a list and
        // takes no text input.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        return dlg;
	}

}
