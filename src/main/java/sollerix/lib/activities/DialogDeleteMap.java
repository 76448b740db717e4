/*
 * Asks for confirmation and then deletes a map's offline folder in the background, keeping the
 * dialog open and locked while it works. setParams must supply the map and listener before the
 * dialog is built. onCreateDialog locks screen orientation and builds a dialog that neither Back,
 * touch-outside nor cancel can close. onStart wires the Yes button by hand so a click does not
 * dismiss it. ok shows the progress bar, disables both buttons and runs DeleteTask. When the task
 * finishes, onDelete notifies the listener, then cancel restores orientation and dismisses.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.FileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

/**
 *  Deletes the offline maps.
 */
public class DialogDeleteMap extends DialogFragment {

	private MapItem map;
	private Activity activity;

	private TextView txt;
	private ProgressBar progress;
	private Button btnOk;
	private Button btnCancel;

	private OnDeleteInterface listener;

	/**
	 * Instantiates the object. Parameters MUST be already set using {@link #setParams(MapItem, OnDeleteInterface)}.
	 */
	public DialogDeleteMap() {}

	/**
	 * Set the parameters.
	 *
	 * @param map the map
	 * @param listener the on Delete interface
	 */
	public void setParams(MapItem map, OnDeleteInterface listener) {
		this.map = map;
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle bundle) {
		AlertDialog.Builder builder;
		AlertDialog alertDialog = null;

		this.activity = super.getActivity();
		Shared.orientationPreserve(this.activity);

		LayoutInflater inflater = LayoutInflater.from(this.activity);
		View view = inflater.inflate(R.layout.dialog_delete_map, null);

		this.txt = (TextView) view.findViewById(R.id.txtMsg);
		this.progress = (ProgressBar) view.findViewById(R.id.progressBar);

		// Throws if setParams was not called, because map is still null.
		String msg = String.format(super.getText(R.string.map_delete_cache).toString(), this.map.getName());
		this.txt.setText(msg);

		View customTitle = DialogHelper.setDialogTitle(inflater, super.getString(R.string.app_name));

		builder = new AlertDialog.Builder(this.activity);
		builder.setView(view);
		// No listener here, because AlertDialog would dismiss on click; the real handler is
		// attached in onStart.
		builder.setPositiveButton(R.string.label_yes, null);
		builder.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				cancel();
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)  {

			// Consumes the Back key release so Back cannot close the dialog mid-deletion.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
				return true;
			} else {
				return false; // pass on to be processed as normal
			}
			}
		});
		builder.setCustomTitle(customTitle);
		builder.setCancelable(false);
		builder.setTitle(null);
		alertDialog = builder.create();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);

		return alertDialog;
	}

	@Override
	public void onStart()
	{
	    super.onStart();

	    AlertDialog alertDialog = (AlertDialog)super.getDialog();
	    // Null when the fragment has no dialog, in which case no buttons exist to wire.
	    if (alertDialog == null) {
	    	return;
	    }
	    this.btnOk = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
	    this.btnOk.setOnClickListener(new View.OnClickListener() {
	    	@Override
			public void onClick(View view) {
	    		DialogDeleteMap.this.ok();
	            }
	        });

	    // Kept so setWait can disable it during deletion.
	    this.btnCancel = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
	}

	/**
	 * Toggles between message and progress views; needs onStart to have filled btnOk and btnCancel
	 * first.
	 */
	private void setWait(boolean wait) {
		this.txt.setVisibility(wait ? View.INVISIBLE : View.VISIBLE);
		this.progress.setVisibility(wait ? View.VISIBLE : View.INVISIBLE);
		this.btnOk.setEnabled(!wait);
		this.btnCancel.setEnabled(!wait);
	}

	private void cancel() {
		// Restores the orientation that onCreateDialog locked; every close path goes through here.
		Shared.orientationReset(this.activity);
		super.dismiss();
	}

	private void ok() {
		this.setWait(true);
		 DeleteTask task = new DeleteTask(this);
		 task.execute(this.map);
	}

	private void onDelete() {
		if (this.listener != null) {
			this.listener.onDelete();
		}
		// The listener runs before the dialog is dismissed and orientation is released.
		this.cancel();
	}

	private class DeleteTask extends AsyncTask<MapItem, Void, Void> {

		private DialogDeleteMap dialog;

		DeleteTask(DialogDeleteMap dialog) {
			this.dialog = dialog;
		}

		@Override
		protected Void doInBackground(MapItem... maps) {
			MapItem map;
			map = maps[0];
			// Concatenated with no separator added, so the folder is getMapPath followed directly
			// by the map id.
			String path = Preferences.getMapPath() + map.getMapId();
			File folder = new File(path);
			FileUtils.deleteRecursive(folder);
			// Runs after the folder removal so the map can recompute its size without the deleted
			// files.
			map.validateSize();
			return null;
		}

		@Override
	    protected void onPostExecute(Void result) {
			// Hands control back to the dialog once the background deletion is done.
			this.dialog.onDelete();
		}
	};


	/**
	 * On delete interface.
	 */
	public interface OnDeleteInterface {

		/**
		 * Called after the map has been deleted.
		 */
		void onDelete();
	}
}
