/*
 * Asks for a project name and comments, builds a Project from them, saves it and passes it to the
 * listener. The positive button is registered with a null handler and rewired in onStart, so an
 * empty name shows an alert and leaves the dialog open. Screen orientation is held through Shared
 * from onCreateDialog until onDismiss. Back and outside touches do not close the dialog, so the
 * user leaves it through its buttons.
 */
package sollerix.lib.signs;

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
 * Диалог добавления нового проекта
 */
public class DialogProject extends DialogFragment {
    private EditText txtName;
    private ProjectsAdapter adapter;
    private EditText txtComments;
    private OnProjectListener listener;
    private Activity activity;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = super.getActivity();
        // Paired with orientationReset in onDismiss; the activity is kept in a field so that later
        // call reaches the same activity.
        Shared.orientationPreserve(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_project, null);
        txtName = v.findViewById(R.id.txtName);
        txtComments = v.findViewById(R.id.txtComments);
        builder.setView(v);
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int v) {
                cancel();
            }
        });
        builder.setPositiveButton(R.string.label_ok, null);
        builder.setCancelable(false);
        View view = DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.label_add_project));
        builder.setCustomTitle(view);
        AlertDialog dialog = builder.create();
        // The fragment flag is set as well as the builder flag because DialogFragment applies its
        // own cancelable setting to the dialog, which would override the builder's value.
        super.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) super.getDialog();
        if (dialog == null)
            return;
        // Overrides the default click handling, which would dismiss the dialog before ok() could
        // reject the input.
        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ok();
            }
        });
    }

    private void ok() {
        String name = txtName.getText().toString();
        // Only a zero-length name is refused; a name made only of spaces is accepted.
        if (name.length() == 0) {
            View view = DialogHelper.setDialogTitle(activity.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
            new AlertDialog.Builder(activity)
                    .setMessage("\n" + super.getString(R.string.msg_enter_name) + "\n")
                    .setPositiveButton(R.string.label_ok, null).setCustomTitle(view)
                    .show();
            return;
        }
        String comments = txtComments.getText().toString();
        Project project = new Project(name, comments);
        // The listener is called only after save() has returned, and it receives this same Project
        // instance.
        project.save();
        if (listener != null)
            listener.onProjectAdded(project);
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every kind of dismissal, including OK and Cancel, so the orientation lock never
        // outlives the dialog.
        Shared.orientationReset(activity);
        super.onDismiss(dialog);
    }

    private void cancel() {
        super.dismiss();
    }

    /**
     * Интерфейс, вызываемый из диалога, после добавления проекта
     */
    public interface OnProjectListener {

        /**
         * Вызывается из диалога, после добавления проекта
         *
         * @param project новый проект
         */
        void onProjectAdded(Project project);
    }

    /**
     * Добавляет делегат, вызываемый после добавления
     *
     * @param listener делегат
     */
    public void setOnProjectListener(OnProjectListener listener) {
        this.listener = listener;
    }

}
