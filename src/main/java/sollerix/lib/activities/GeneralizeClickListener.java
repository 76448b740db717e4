/*
 * Forwards a view click to raiseTrackGeneralize of the DialogTrack passed in.
 */
package sollerix.lib.activities;

import android.view.View;

class GeneralizeClickListener implements View.OnClickListener {
	final DialogTrack dialog;
	GeneralizeClickListener(final DialogTrack dlg) {
		dialog = dlg;
	}
	@Override
	public void onClick(View v) {
		dialog.raiseTrackGeneralize();
	}
}
