/*
 * Prompts for a name in an edit field and hands it to an OnNameListener, which can reject it. The
 * positive button's click handler is replaced in onStart, so a failed ok() leaves the dialog open
 * instead of auto-dismissing. An empty entry falls back to the field's hint. Orientation is locked
 * while the dialog exists.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

@SuppressWarnings("WeakerAccess")
public class DialogName extends DialogFragment {
    private EditText txtName;
    /**
     * String resource used for the title; the overloads without it use app_name.
     */
    private int titleId;

    private String name;
    private OnNameListener listener;
    private Activity activity;


    /**
     * Starts with an empty field and the app-name title.
     */
    public void setParams(OnNameListener onNameListener) {
        setParams("", onNameListener, R.string.app_name);
    }

    public void setParams(OnNameListener onNameListener, int titleId) {
        setParams("", onNameListener, titleId);
    }

    public void setParams(String name, OnNameListener onNameListener) {
        setParams(name, onNameListener, R.string.app_name);
    }

    public void setParams(String name, OnNameListener onNameListener, int titleId) {
        this.name = name;
        this.listener = onNameListener;
        this.titleId = titleId;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.activity = super.getActivity();
        Shared.orientationPreserve(activity);

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view1 = layoutInflater.inflate(R.layout.dialog_name, null);

        txtName = view1.findViewById(R.id.txtName);
        txtName.setText(name);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setView(view1);
        // No listener is passed here; onStart attaches the real handler so that a rejected name
        // does not close the dialog.
        alertDialog.setPositiveButton(R.string.label_ok, null);
        alertDialog.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.setCustomTitle(DialogHelper.setDialogTitle(layoutInflater, R.drawable.ic_launcher, super.getString(titleId)));

        AlertDialog dialog = alertDialog.create();

        // Not cancelable by back or an outside tap; only Cancel or an accepted OK closes the
        // dialog.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }


    @Override
    public void onStart() {
        super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
        AlertDialog dialog = (AlertDialog) super.getDialog();
        if (dialog == null) return;

        final Button buttonOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        final Button buttonCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        // After ok() succeeds, both buttons are disabled so further taps cannot fire the listener
        // again while the dialog closes.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ok()) {
                    buttonOk.setEnabled(false);
                    buttonCancel.setEnabled(false);
                }

            }
        });
    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        Shared.orientationReset(activity);
        super.onDismiss(dialog);
    }


    private boolean ok() {
        // Hides the soft keyboard from whichever view has focus before the name is read.
        View focusedChild = getDialog().getCurrentFocus();
        if (focusedChild != null) {
            InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive(focusedChild))
                imm.hideSoftInputFromWindow(focusedChild.getWindowToken(), 0);
        }

        // Surrounding spaces are trimmed, so "  " counts as empty and the hint text is used
        // instead.
        String name = txtName.getText().toString().trim();
        if (name.length() == 0)
            name = txtName.getHint().toString();

        // Both text and hint empty: returns false and the dialog stays open.
        if (name.length() == 0)
            return false;

        // A listener returning false keeps the dialog open; for example, DialogFolder.addFolder
        // returns false when the folder already exists.
        if (listener != null) {
            if (!listener.onName(name))
                return false;
        }

        dismiss();
        return true;
    }


    public interface OnNameListener {
        boolean onName(String name);
    }
}
