/*
 * Shows a single-field dialog and, on OK, passes the trimmed text to the listener given by
 * setParams; cancel reports nothing. The orientation is preserved when the dialog is created and
 * reset in onDismiss, so the two calls always come in pairs.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for the name to look up in the current map's index; OK passes the trimmed text on, an
 * empty text included.
 */
public class DialogSearch extends DialogFragment {

    /**
     * May stay null; OK then closes the dialog without reporting anything.
     */
    private OnNameListener listener;

    public void setParams(OnNameListener onNameListener) {
        this.listener = onNameListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = super.getActivity();
        Shared.orientationPreserve(activity);

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(R.layout.dialog_name, null);
        final EditText txtName = view.findViewById(R.id.txtName);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setCustomTitle(DialogHelper.setDialogTitle(layoutInflater, R.drawable.ic_launcher, super.getString(R.string.label_search)));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // Trimmed, so "  Paris " arrives as "Paris" and input of only spaces arrives
                    // as an empty string.
                    listener.onName(txtName.getText().toString().trim());
                }
            }
        });
        builder.setNegativeButton(R.string.label_cancel, null);
        return builder.create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs however the dialog closes, whether by OK, cancel or dismissal, which keeps the
        // reset paired with the preserve call.
        Shared.orientationReset(super.getActivity());
        super.onDismiss(dialog);
    }

    public interface OnNameListener {
        void onName(String name);
    }
}
