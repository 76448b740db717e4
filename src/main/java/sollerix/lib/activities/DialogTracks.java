/*
 * Shows a cancelable list of tracks and reports the id of the one the user taps. onCreateDialog
 * fills the list with a TracksAdapter over a new Tracks object. Each tap goes through select,
 * which passes the item id to the listener if one is set and then dismisses the dialog.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.maps.data.fragments.TracksAdapter;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

public class DialogTracks extends DialogFragment {

    private OnTrackSelectionListener listener;

	/**
	 * Takes the id the list reports for the row, which comes from the adapter's getItemId, not the
	 * row position.
	 */
	private void select(long id) {
    	
    	if (this.listener != null) {
    		 this.listener.onSelect(id);
    	}
    	
    	super.dismiss();    	
    }
	
	/**
	 * Interface definition for a callback to be invoked when a track is selected.
	 */
    public interface OnTrackSelectionListener {

    	/**
         * Invoked when the user selects a track
         * @param selection
         */
        void onSelect(long selection);
    }
    
    /**
     * Sets a listener to be executed when the user selects a track.
     * @param listener The listener to execute.
     */
    public void setOnTrackSelectionListener(OnTrackSelectionListener listener) {
        this.listener = listener;
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Activity activity = super.getActivity();
		LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_list, null);

        // The adapter is created and attached right here, with no wait frame or background loader,
        // unlike the color dialog.
        TracksAdapter adaper = new TracksAdapter(activity, new Tracks(), true);
        ListView list = (ListView)v.findViewById(R.id.list);
        list.setAdapter(adaper);
        list.setDivider(null);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Uses the id argument rather than pos, so the listener receives a track id as a
				// long.
				select(id);
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {			
				DialogTracks.this.dismiss();
			}
		});   
        
        builder.setCustomTitle(DialogHelper.setDialogTitle(inflater, 
            		R.drawable.ic_launcher, activity.getString(R.string.menu_select)));
        
        AlertDialog dlg = builder.create();
        // The back key or an outside touch closes the dialog without any callback to the listener.
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        return dlg;
	}

}
