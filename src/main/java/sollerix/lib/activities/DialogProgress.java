package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Dialog to indicate current operation progress.
 */
public class DialogProgress extends DialogFragment {

    /**
     * The fields keep the last requested state, so calls made before onCreateDialog still show
     * once the views exist.
     */
    private String title;
    private String progressTitle;
    private int max;
    private int value;
    private ProgressBar progressBar;
    private TextView txt;

    //======================================================================================
    //  Set parameters
    //======================================================================================

    /**
     * Set the description dialog title.
     * @param title Title of the dialog
     */
    public void setParams(String title) {
        this.title = title;
    }

    //======================================================================================
    //  Manage Activity Events
    //======================================================================================

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Disable Orientation
        final Activity activity = super.getActivity();
        Shared.orientationPreserve(activity);

        // Inflate the custom
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(R.layout.dialog_download, null);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBar);
        // A max of zero means no known total, so the bar spins; this must match the "0 for
        // indeterminate" rule used by changeProgressBar.
        if (max == 0) {
            progressBar.setIndeterminate(true);
        } else {
            progressBar.setIndeterminate(false);
            progressBar.setMax(max);
        }
        // Reapplies the last value from setValue, so progress reported before the dialog was built
        // is not lost.
        progressBar.setProgress(value);
        txt = (TextView) dialogView.findViewById(R.id.txtDescription);
        txt.setText(progressTitle);

        // Inflate the title
        View titleView = DialogHelper.setDialogTitle(inflater, title);

        // Create and return the AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        builder.setCustomTitle(titleView);
        builder.setTitle(null);
        AlertDialog dialog = builder.create();
        // The dialog can be neither cancelled nor dismissed by touching outside; it only closes
        // when the owner dismisses it.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Shared.orientationReset(getActivity());
        super.onDismiss(dialog);
    }

    //======================================================================================
    //  Set the progress value
    //======================================================================================

    /** Change the progress bar to a new state.
     *
     * @param progressTitle New state description.
     * @param max New Maximum value (0 for indeterminate)
     */
    public void changeProgressBar(String progressTitle, int max) {
        this.progressTitle = progressTitle;
        this.max = max;
        // The views are null until onCreateDialog runs; in that case only the fields are kept and
        // applied when the dialog is built.
        if (txt != null) {
            txt.setText(progressTitle);
        }
        if (progressBar != null) {
            // Here any max below 1 is indeterminate, while onCreateDialog tests only for zero, so
            // a negative max reaching onCreateDialog is passed to setMax.
            if (max < 1) {
                progressBar.setIndeterminate(true);
            } else {
                progressBar.setIndeterminate(false);
                progressBar.setMax(max);
            }
        }
    }

    /**
     * Set the current progress status.
     * @param value Value of the progress status.
     */
    public void setValue(int value) {
        this.value = value;
        if (progressBar != null) {
            progressBar.setProgress(value);
        }
    }
}
