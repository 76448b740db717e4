/*
 * Lets the user pick a project from a list loaded by LoaderTask, choose none, or ask for a new
 * one, and reports the choice through OnProjectListener. onCreateDialog shows a wait frame and
 * starts the task; its doInBackground calls Projects.loadAll and onPostExecute passes the result
 * to load. load fills the list, or goes straight to onProjectAdd when there are no projects. Every
 * path that calls the listener then dismisses the dialog. Unlike the add and edit dialogs, this
 * one can be cancelled by back or by touching outside.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Диалог выбора проекта
 */
public class DialogProjects extends DialogFragment {
    private ProjectsAdapter adapter;
    private ListView list;
    private FrameLayout wait;
    private OnProjectListener listener;
    private Activity activity;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = super.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_data, null);
        list = v.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectProject(position);
            }
        });
        wait = v.findViewById(R.id.frameWait);
        builder.setView(v);
        builder.setPositiveButton(R.string.label_add, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int v) {
                add();
            }
        });
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int v) {
                cancel();
            }
        });
        builder.setNeutralButton(R.string.label_select_none, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                none();
            }
        });
        builder.setCancelable(true);
        View view = DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.label_select_project));
        builder.setCustomTitle(view);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Runs after the views have been looked up, so refresh can swap their visibility; the list
        // stays hidden until load finishes.
        refresh();
        return dialog;
    }

    private void add() {
        if (listener != null)
            listener.onProjectAdd();
        super.dismiss();
    }

    /**
     * A null project means that no project was chosen, as opposed to Cancel, which does not call
     * the listener.
     */
    private void none() {
        if (listener != null)
            listener.onProjectSelected(null);
        super.dismiss();
    }

    private void refresh() {
        wait.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        new LoaderTask(this).execute();
    }

    private void load(Projects projects) {
        // With no projects, the caller is asked to add one immediately. dismissAllowingStateLoss
        // does not throw if the fragment's state has already been saved, which matters for a late
        // task callback. Without a listener, the wait frame stays visible and the dialog stays
        // open.
        if (projects.size() == 0) {
            if (listener != null) {
                listener.onProjectAdd();
                super.dismissAllowingStateLoss();
            }
            return;
        }
        adapter = new ProjectsAdapter(activity, projects, false);
        // A click reported by the adapter itself goes through the same selection path as a row
        // click; the other two callbacks do nothing here.
        adapter.setOnProjectValidateListener(new ProjectsAdapter.OnProjectValidateListener() {
            @Override
            public void onProjectCliked(Project project) {
                selectProject(project);
            }

            @Override
            public void onItemSelected(Project project) {

            }

            @Override
            public void onItemVisible(Project project) {

            }
        });
        list.setAdapter(adapter);
        wait.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
    }

    /**
     * adapter stays null until load has built it; in that case null is passed on and the listener
     * receives it like the "none" choice.
     */
    private void selectProject(int position) {
        Project project = null;
        if (adapter != null)
            project = (Project) adapter.getItem(position);
        selectProject(project);
    }

    private void selectProject(Project project) {
        if (listener != null)
            listener.onProjectSelected(project);
        super.dismiss();
    }

    private void cancel() {
        super.dismiss();
    }

    private class LoaderTask extends AsyncTask<Void, Void, Projects> {
        /**
         * Keeps the dialog reference so onPostExecute can call load on it when loading ends.
         */
        private DialogProjects dialog;

        LoaderTask(DialogProjects dialog) {
            this.dialog = dialog;
        }

        @Override
        protected void onPostExecute(Projects projects) {
            dialog.load(projects);
        }

        @Override
        protected Projects doInBackground(Void... voids) {
            return Projects.loadAll();
        }
    }

    /**
     * Интерфейс, вызываемый из диалога выбора проекта
     */
    public interface OnProjectListener {

        void onProjectSelected(Project project);

        void onProjectAdd();
    }

    /**
     * Добавляет делегат, вызываемый после выбора
     *
     * @param listener делегат
     */
    public void setOnProjectListener(DialogProjects.OnProjectListener listener) {
        this.listener = listener;
    }

}
