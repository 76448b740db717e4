/*
 * Shows a two-item list dialog and passes the tapped item to the registered SendToInterface as a
 * SendToType, found by the item's position in SendToType.values(); Cancel only dismisses it. The
 * listener is a plain field set from outside, so a fragment that the system recreates calls nobody
 * until setOnSendToInterface is called again.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.exchange.share.SendToType;
import sollerix.lib.utils.DialogHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Asks how a position is sent: as a text message or through the share chooser.
 */
public class DialogSendTo extends DialogFragment {
    /**
     * Null until set; it is not saved with the fragment's state.
     */
    private SendToInterface listener;

    public interface SendToInterface {
        void sendWith(SendToType sendToType);
    }

    public void setOnSendToInterface(SendToInterface listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The items are in SendToType order, so the position picks the type.
        String[] items = {super.getString(R.string.label_send_to_sms), super.getString(R.string.label_send_to_share)};
        return new AlertDialog.Builder(super.getActivity())
                .setCustomTitle(DialogHelper.setDialogTitle(LayoutInflater.from(super.getActivity()), R.drawable.ic_launcher, super.getString(R.string.action_share_location)))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set, a tap still closes the dialog but the choice is
                        // dropped.
                        if (listener != null)
                            listener.sendWith(SendToType.values()[which]);
                    }
                })
                .setNegativeButton(R.string.label_cancel, null)
                .create();
    }
}
