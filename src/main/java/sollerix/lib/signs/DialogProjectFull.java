/*
 * Shows an existing Project for editing: name and comments can be changed, and its creation date
 * and per-category counts are shown read-only. setParams must be called before the dialog is
 * created, because onCreateDialog reads the project immediately. OK writes the new name and
 * comments into the same Project object, saves it and reports it through onProjectAdded. The
 * neutral button passes the project to onProjectDetails and does not save any edits. Orientation
 * is held through Shared while the dialog exists, and the dialog cannot be cancelled by back or by
 * an outside touch.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Диалог просмотра и редактирования проекта
 */
public class DialogProjectFull extends DialogFragment {
    private EditText txtName;
    private EditText txtComments;
    private OnProjectListener listener;
    private Activity activity;
    private Project project;

    /**
     * Must be called before the dialog is shown; with a null project, onCreateDialog throws at the
     * first getName call.
     */
    public void setParams(Project project) {
        this.project = project;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = super.getActivity();
        Shared.orientationPreserve(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_project_full, null);
        txtName = v.findViewById(R.id.txtName);
        txtComments = v.findViewById(R.id.txtComments);
        txtName.setText(project.getName());
        txtComments.setText(project.getComments());
        TextView txt = v.findViewById(R.id.txtDate);
        // The created value is wrapped in DateTime and formatted with toLongDateTimeFormat, using
        // the activity as the context.
        DateTime date = new DateTime(project.getCreated());
        txt.setText(date.toLongDateTimeFormat(activity));
        // Counts are read once when the dialog is built; the labels do not refresh while it stays
        // open.
        Project.Counts counts = project.getCounts();
        txt = v.findViewById(R.id.txtTracks);
        txt.setText(Integer.toString(counts.getTracks()));
        txt = v.findViewById(R.id.txtPoints);
        txt.setText(Integer.toString(counts.getPoints()));
        txt = v.findViewById(R.id.txtSigns);
        txt.setText(Integer.toString(counts.getSigns()));
        txt = v.findViewById(R.id.txtWorks);
        txt.setText(Integer.toString(counts.getWorks()));
        txt = v.findViewById(R.id.txtRepairs);
        txt.setText(Integer.toString(counts.getRepairs()));
        txt = v.findViewById(R.id.txtMarks);
        txt.setText(Integer.toString(counts.getMarks()));
        txt = v.findViewById(R.id.txtLqt);
        txt.setText(Integer.toString(counts.getLqts()));
        builder.setView(v);
        builder.setPositiveButton(R.string.label_ok, null);
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int v) {
                cancel();
            }
        });
        // The neutral and negative buttons keep the default behaviour of closing after their
        // handler runs; only the positive button is rewired in onStart.
        builder.setNeutralButton(R.string.btn_details, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int v) {
                details();
            }
        });
        builder.setCancelable(false);
        builder.setCancelable(false);
        View view = DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.label_project));
        builder.setCustomTitle(view);
        AlertDialog dialog = builder.create();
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
        // Replacing the default handler means OK does not close the dialog unless ok() reaches its
        // own dismiss call.
        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ok();
            }
        });
    }

    private void ok() {
        String name = txtName.getText().toString();
        if (name.length() == 0) {
            View view = DialogHelper.setDialogTitle(activity.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
            new AlertDialog.Builder(activity)
                    .setMessage("\n" + super.getString(R.string.msg_enter_name) + "\n")
                    .setPositiveButton(R.string.label_ok, null).setCustomTitle(view)
                    .show();
            return;
        }
        String comments = txtComments.getText().toString();
        // The caller's Project object is changed in place, so the caller sees the edits even
        // without a listener.
        project.setName(name);
        project.setComments(comments);
        project.save();
        if (listener != null)
            listener.onProjectAdded(project);
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Shared.orientationReset(activity);
        super.onDismiss(dialog);
    }

    /**
     * Text typed into the fields is discarded here; onProjectDetails receives the project as it
     * was before editing.
     */
    private void details() {
        if (listener != null)
            listener.onProjectDetails(project);
        super.dismiss();
    }

    private void cancel() {
        super.dismiss();
    }

    /**
     * Интерфейс, вызываемый из диалога проекта
     */
    public interface OnProjectListener {

        /**
         * Вызывается из диалога, после сохранения проекта
         *
         * @param project проект
         */
        void onProjectAdded(Project project);

        /**
         * Показать детали
         *
         * @param project проект
         */
        void onProjectDetails(Project project);
    }

    /**
     * Добавляет делегат, вызываемый из диалога
     *
     * @param listener делегат
     */
    public void setOnProjectListener(OnProjectListener listener) {
        this.listener = listener;
    }

}
