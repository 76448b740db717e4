/*
 * Shows the work types list from TrackWorkTypePrefsAdapter in a dialog with a single OK button.
 * This class only forwards the adapter's change callback to its own listener; with no listener the
 * callback is dropped.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

/**
 * Lets the user choose which track work types get a button on the map while tracking. Each change
 * is stored at once and reported to the listener.
 */
public class DialogTrackWorkType extends DialogFragment {

	private OnWorksTypesListener listener;

	public interface OnWorksTypesListener {
		void onWorksChange();
	}

	public void setParams(OnWorksTypesListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = super.getActivity();
		LayoutInflater inflater = LayoutInflater.from(activity);
		View v = inflater.inflate(R.layout.dialog_list, null);
		ListView list = v.findViewById(R.id.list);
		// Every change reported by the adapter is passed on at once, not when OK is pressed.
		list.setAdapter(new TrackWorkTypePrefsAdapter(activity, new TrackWorkTypePrefsAdapter.OnWorksTypesListener() {
			@Override
			public void onChange() {
				if (listener != null)
					listener.onWorksChange();
			}
		}));
		// OK only closes the dialog, and there is no cancel button, because each change is already
		// applied when it happens.
		return new AlertDialog.Builder(activity)
				.setView(v)
				.setPositiveButton(R.string.label_ok, null)
				.setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.track_work_header)))
				.create();
	}
}
