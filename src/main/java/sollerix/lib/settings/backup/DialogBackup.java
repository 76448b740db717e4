/*
 * Shows a wait dialog that cannot be cancelled while it zips the database files into a chosen
 * file, then reports the outcome. setParams must supply the target file and listener before the
 * dialog is created, because onCreateDialog starts ArchiveTask on that file straight away. When
 * the task ends, onArchive passes success and any error text to the listener and closes the
 * dialog. onDismiss then releases the orientation lock taken at creation.
 */
package sollerix.lib.settings.backup;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.os.AsyncTask;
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

public class DialogBackup extends DialogFragment {
	
	private OnBackupListener listener;
	private File file;
	
	public interface OnBackupListener {
		public void onBackup(boolean success, String message);
	}
	
	public void setParams(File file, OnBackupListener listener){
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
			super.getString(R.string.prefs_herrco_database_archive)
		));

		AlertDialog d = builder.create();
		// The fragment is also made non-cancelable, because for a DialogFragment the builder flag
		// alone does not stop the back key from closing it.
		super.setCancelable(false);
        d.setCanceledOnTouchOutside(false);
        
        new ArchiveTask(this).execute(this.file);
		return d;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Shared.orientationReset(super.getActivity());
		super.onDismiss(dialog);
	}
	
	private void onArchive(boolean success, String message){
		OnBackupListener l = this.listener;
		if (l != null){
			l.onBackup(success, message);
		}
		// dismissAllowingStateLoss lets the dialog close even if the task finishes after the
		// activity has saved its state.
		super.dismissAllowingStateLoss();
	}
	
	private class ArchiveTask extends AsyncTask<File, Void, Boolean> {
		
		private DialogBackup dialog;
		/**
		 * Stays empty on success; set to the zip error text only when compression fails.
		 */
		private String message = "";
		
		ArchiveTask(DialogBackup dialog){
			this.dialog = dialog;
		}
		
		@Override
		protected Boolean doInBackground(File... fa) {
			File file = fa[0];
			// Any existing file at the target path is removed first, so the archive is written
			// from scratch.
			if (file.exists()){
				file.delete();
			}
			Zip zip = new Zip();
			boolean r = zip.Compress(Database.getDataPaths(), file.getAbsolutePath());
			if (!r){
				this.message = zip.getError();
			}
			return r;
		}

		@Override
		protected void onPostExecute(Boolean success) {				
			this.dialog.onArchive(success, this.message);
		}
	}
}
