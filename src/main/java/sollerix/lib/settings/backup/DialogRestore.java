/*
 * Shows a wait dialog that unpacks a chosen zip archive into the app's data folder and reports the
 * outcome. setParams must set the archive and listener first, because onCreateDialog starts
 * RestoreTask on that file at once. The task's result reaches onRestore, which informs the
 * listener and dismisses the dialog. onDismiss then releases the orientation lock taken at
 * creation.
 */
package sollerix.lib.settings.backup;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.storage.Storage;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.Zip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;

public class DialogRestore extends DialogFragment {
	
	private OnRestoreListener listener;
	private File file;
	
	public interface OnRestoreListener {
		public void onRestore(boolean success, String message);
	}
	
	public void setParams(File file, OnRestoreListener listener){
		this.file = file;
		this.listener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity act = super.getActivity();
		Shared.orientationPreserve(act);
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		LayoutInflater inflater = LayoutInflater.from(act);
		View v = inflater.inflate(R.layout.dialog_wait, null);
		builder.setView(v);
		builder.setCancelable(false);
		builder.setCustomTitle(DialogHelper.setDialogTitle(
			inflater,
			R.drawable.ic_launcher,
			super.getString(R.string.prefs_herrco_database_restore)
		));

		AlertDialog d = builder.create();
		super.setCancelable(false);
        // Taps outside the dialog must not close it while the restore is running.
        d.setCanceledOnTouchOutside(false);

        new RestoreTask(this).execute(this.file);
		return d;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Shared.orientationReset(super.getActivity());
		super.onDismiss(dialog);
	}
	
	private void onRestore(boolean success, String message){
		OnRestoreListener l = this.listener;
		if (l != null){
			l.onRestore(success, message);
		}
        super.dismiss();
	}
	
	private class RestoreTask extends AsyncTask<File, Void, Boolean> {
		
		/**
		 * Empty on success; otherwise holds the message of the exception caught in doInBackground.
		 */
		private String message = "";
		private DialogRestore dialog; 
		
		RestoreTask(DialogRestore dialog){
			this.dialog = dialog;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			this.dialog.onRestore(success, this.message);
		}

		@Override
		protected Boolean doInBackground(File... fa) {
			// Decompress reports failure by throwing, so any exception turns into a false result
			// plus its message; that message can be null for an exception created without one.
			try {
				Zip zip = new Zip();
				zip.Decompress(
					fa[0].getAbsolutePath(),
					Storage.getDataPath()
				);
			} catch (Exception e) {
				this.message = e.getMessage();
				return false;
			}
			return true;
		}
		
	}
}
