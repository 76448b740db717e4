/*
 * Shows four fixed rows and reports the tapped row's position to the listener, then closes. The
 * meaning of each position is set only by the order of the items array, so that order must match
 * the listener's contract. Cancel closes without any report.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.utils.DialogHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Asks what to add at the current position: a waypoint, a sign, a work item or a repair.
 */
public class DialogSelectPoint extends DialogFragment {

    private DialogSelectPointListener listener;

    public interface DialogSelectPointListener {
        /**
         * @param position 0 waypoint, 1 sign, 2 work item, 3 repair
         */
        void onSelect(int position);
    }

    public void setOnDialogSelectPointListener(DialogSelectPointListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = super.getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_list, null);
        // Index 0 waypoint, 1 sign, 2 work item, 3 repair, matching onSelect.
        String[] items = {
                activity.getString(R.string.label_data_points),
                activity.getString(R.string.sign_add_pole),
                activity.getString(R.string.label_data_works),
                activity.getString(R.string.label_repairs)};
        ListView list = v.findViewById(R.id.list);
        // Each row uses list_item_simple_big, with its text placed in the txtValue view.
        list.setAdapter(new ArrayAdapter<>(activity, R.layout.list_item_simple_big, R.id.txtValue, items));
        // Dividers are removed; the rows are laid out by their own layout.
        list.setDividerHeight(0);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select(position);
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(v)
                .setNegativeButton(R.string.label_cancel, null)
                .setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.poi_add)))
                .create();
        // The soft keyboard stays hidden when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    private void select(int position) {
        if (listener != null)
            listener.onSelect(position);
        // The dialog closes after every tap, even without a listener.
        super.dismiss();
    }
}
