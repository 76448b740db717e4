/*
 * Shows a non-cancellable progress dialog with two rows, each a text line plus a progress bar,
 * which the import tasks update. setParams must be called before show so onCreateDialog can build
 * the custom title. The screen orientation is held while the dialog is up and reset on dismiss,
 * and the dialog is kept awake from onStart.
 */
package sollerix.topoguide.greece.update;

import sollerix.lib.Shared;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.WakeUp;
import sollerix.topoguide.greece.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DialogImport extends DialogFragment {

    private String title;
    private ProgressBar progressBar1;
    private ProgressBar progressBar2;
    private TextView txt1;
    private TextView txt2;

    public void setParams(String title) {
        this.title = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = super.getActivity();

        Shared.orientationPreserve(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_import_data_external, null);

        this.txt1 = view.findViewById(R.id.txtDescription1);
        this.txt2 = view.findViewById(R.id.txtDescription2);

        this.progressBar1 = view.findViewById(R.id.progressBar1);
        this.progressBar1.setIndeterminate(true);
        this.progressBar2 = view.findViewById(R.id.progressBar2);
        this.progressBar2.setIndeterminate(true);

        View titleView = DialogHelper.setDialogTitle(inflater, this.title);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Blocks dialog from dismiss on back key
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for the back key's release consumes it; other keys fall through
                // unchanged.
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
            }
        });

        //add custom layout
        builder.setView(view);
        builder.setCustomTitle(titleView);
        builder.setTitle(null);

        AlertDialog alert = builder.create();
        // With the key listener, neither back, an outside touch nor cancel closes the dialog; only
        // an explicit dismiss does.
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        return alert;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Shared.orientationReset(super.getActivity());
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        WakeUp.keepDialogAwake((AlertDialog)super.getDialog());
    }

    public void setText1(String value){
        if(value == null) return;
        this.txt1.setText(value);
    }

    public void setText2(String value){
        if(value == null) return;
        this.txt2.setText(value);
    }

    /**
     * A positive max makes the bar determinate with that maximum, and a negative one makes it
     * indeterminate. A max of 0 keeps the current mode and maximum, which the tasks rely on after
     * their first update.
     */
    public void setProgressValue1(int max, int value){
        if(max > 0){
            this.progressBar1.setIndeterminate(false);
            this.progressBar1.setMax(max);
        } else if(max < 0){
            this.progressBar1.setIndeterminate(true);
        }
        this.progressBar1.setProgress(value);
    }

    /**
     * Unlike the first bar, this one never returns to indeterminate once given a positive maximum.
     */
    public void setProgressValue2(int max, int value){
        if(max > 0){
            this.progressBar2.setIndeterminate(false);
            this.progressBar2.setMax(max);
        }
        this.progressBar2.setProgress(value);
    }

    public void setSecondRowVisible(boolean visible){
        // INVISIBLE keeps the row's layout space. The null checks let callers run this before the
        // views exist.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;

        if(this.txt2 != null){
            this.txt2.setVisibility(visibility);
        }

        if(this.progressBar2 != null){
            this.progressBar2.setVisibility(visibility);
        }
    }
}
