/*
 * Fills a PathAdapter with the comma-split input and passes each row tap to the adapter. On OK the
 * adapter's paths string goes to the listener. The neutral Add button opens a DialogPath child
 * dialog, and the id of each added path is handed to the adapter's refresh. setParams must be
 * called before the dialog is created, because the adapter is built only in onCreateDialog.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.utils.DialogHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Lets the user tick the trail paths of a sign item, and add new paths through DialogPath. The
 * paths come in and go out as comma-separated full names.
 */
public class DialogSelectPaths extends DialogFragment implements DialogPath.PathAddListener {

    /**
     * Split on bare commas, so "a, b" gives "a" and " b"; null gives the adapter null.
     */
    private String paths;
    /**
     * Exists only after onCreateDialog; onAdd and ok both need it.
     */
    private PathAdapter adapter;
    private PathsListener listener;

    public interface PathsListener {
        void onValidated(String paths);
    }

    public void setParams(String paths) {
        this.paths = paths;
    }

    public void setOnPathsListener(PathsListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = super.getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_list, null);
        adapter = new PathAdapter(activity, paths == null ? null : paths.split(","));
        ListView list = v.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's position is passed to the adapter, which keeps the tick state.
                adapter.setCheck(position);
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(v)
                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ok();
                    }
                })
                .setNegativeButton(R.string.label_cancel, null)
                // Rebound in onStart, so adding a path keeps this dialog open.
                .setNeutralButton(R.string.label_add, null)
                .setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.label_sign_paths)))
                .create();
        // Outside taps do not close the dialog, so the ticks are not lost by a stray touch.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog, and then there is no
        // button to rebind.
        AlertDialog dialog = (AlertDialog) super.getDialog();
        if (dialog == null)
            return;
        // The button exists only after the dialog is shown, hence onStart; a listener set on the
        // button itself replaces AlertDialog's close on click.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add();
            }
        });
    }

    private void add() {
        DialogPath dialog = new DialogPath();
        dialog.setOnPathAddListener(this);
        // Shown through the child fragment manager, so DialogPath is tied to this fragment rather
        // than to the activity.
        dialog.show(super.getChildFragmentManager(), "AddPath");
    }

    /**
     * A new path is ticked at once, keeping the current ticks.
     */
    @Override
    public void onAdd(long id) {
        adapter.refresh(id);
    }

    private void ok() {
        // Only OK reaches here; Cancel closes without any call, and with no listener the result is
        // dropped.
        if (listener != null)
            listener.onValidated(adapter.getPaths());
    }
}
