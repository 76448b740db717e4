/*
 * Shows a wait dialog that cannot be cancelled while a background task runs optimized() on the
 * first database helper and then on the second, and dismisses the dialog when both are done. The
 * screen orientation is held from creation and released in onDismiss.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.lib.SQLiteHelper;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

/**
 * Wait dialog that compacts (VACUUM) both user databases in the background and closes when done.
 */
public class DialogOptimizeDatabase extends DialogFragment {

	/**
	 * Kept so that onDismiss releases the orientation on the same activity that preserved it.
	 */
	private Activity activity;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		Shared.orientationPreserve(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setView(inflater.inflate(R.layout.dialog_wait, null))
				.setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher,
						super.getString(R.string.prefs_database_optimize)))
				.create();
		// Only the end of the compaction closes the dialog.
		super.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		// Started from onCreateDialog, so each creation of the dialog starts its own run.
		new OptimizeTask(this).execute();
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Shared.orientationReset(activity);
		super.onDismiss(dialog);
	}

	private static class OptimizeTask extends AsyncTask<Void, Void, Void> {

		private DialogOptimizeDatabase dialog;

		OptimizeTask(DialogOptimizeDatabase dialog) {
			this.dialog = dialog;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The helpers run one after the other on the background thread; a null helper is
			// skipped.
			optimize(Database.getFirst());
			optimize(Database.getSecond());
			return null;
		}

		private void optimize(SQLiteHelper helper) {
			if (helper != null)
				helper.optimized();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Allows the dismiss even when the activity has already saved its state while the task
			// was running.
			dialog.dismissAllowingStateLoss();
		}
	}
}
