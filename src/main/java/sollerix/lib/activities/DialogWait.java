/*
 * Shows a modal wait dialog with a caller-chosen title that the user cannot dismiss with the back
 * key or an outside touch. It also holds the screen orientation fixed while it is up: orientation
 * is preserved in onCreateDialog and reset in onDismiss.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

public class DialogWait extends DialogFragment  {

	private Activity activity;
	
	private int title;

	/**
	 * Sets the title resource of the dialog.
	 */
	public void setParams(int title) {
		// Must be given a valid string resource before the dialog is first created, since
		// onCreateDialog resolves it with getString.
		this.title = title;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that a recreated fragment keeps its title; onCreateDialog reads it back.
		outState.putInt("title", this.title);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		

		if (savedInstanceState != null) {
			this.title = savedInstanceState.getInt("title", this.title);
		}

		// Stored so that onDismiss can reset the orientation on the same activity it was preserved
		// on.
		this.activity = super.getActivity();
		Shared.orientationPreserve(this.activity);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View v = inflater.inflate(R.layout.dialog_wait, null);
        
        builder.setView(v);
        builder.setCancelable(false);
        builder.setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, 
            		super.getString(this.title)));
      
        // swallow the release of the back key
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						return true;
					}
				}
				
				// Everything else, including the back key's down event, falls through to default
				// handling.
				return false;
			}
		});
        
        AlertDialog dlg = builder.create();
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        
		return dlg;
	}

	
	@Override
	public void onDismiss(DialogInterface dialog) {
		
		Shared.orientationReset(this.activity);
		super.onDismiss(dialog);
	}
}
