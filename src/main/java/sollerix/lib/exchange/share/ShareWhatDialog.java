/*
 * Asks which extras to attach to a shared location and reports the map and photo checkbox states
 * to a listener when OK is pressed. setParams must run before the dialog is shown, because
 * onCreateDialog reads the listener and both flags. The map checkbox appears only for map sessions
 * and the track checkbox only while tracking; the track box's state is never read. Screen
 * orientation is held while the dialog is open and released when it is dismissed.
 */
package sollerix.lib.exchange.share;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class ShareWhatDialog extends DialogFragment {
    private OnOkListener listener;
    private boolean tracking;
    private boolean fromMap;
    private CheckBox chkPhoto;
    private CheckBox chkMap;

    public void setParams(OnOkListener listener, boolean tracking, boolean fromMap) {
        this.listener = listener;
        this.tracking = tracking;
        this.fromMap = fromMap;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = super.getActivity();
        // Locks the current orientation so that rotating the device does not recreate the dialog
        // mid-choice; onDismiss releases it.
        Shared.orientationPreserve(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_share_location, null);

        chkMap = dialogView.findViewById(R.id.chkMap);
        chkPhoto = dialogView.findViewById(R.id.chkPhoto);
        CheckBox chkTrack = dialogView.findViewById(R.id.chkTrack);

        chkMap.setVisibility(fromMap ? View.VISIBLE : View.GONE);
        chkTrack.setVisibility(tracking ? View.VISIBLE : View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.label_ok, (dialog, id) -> {
            ok();
        });
        builder.setNegativeButton(R.string.label_cancel, (dialog, whichButton) -> {
            cancel();
        });
        builder.setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.app_name)));
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Releases the orientation lock on every dismissal path, including OK, cancel and outside
        // taps.
        Shared.orientationReset(super.getActivity());
        super.onDismiss(dialog);
    }

    private void ok() {
        if (listener != null) {
            // The checkbox states are read at click time; with no listener set, OK only closes the
            // dialog.
            listener.onOk(chkMap.isChecked(), chkPhoto.isChecked());
        }
    }

    private void cancel() {
        super.dismiss();
    }

    public interface OnOkListener {
        void onOk(boolean map, boolean photo);
    }
}
