/*
 * Lists the items of a WorkItemsAdapter built from the two flags. On a tap it reports that item's
 * type code, not its row position, and then closes. Cancel closes without any report.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemsAdapter;
import sollerix.lib.utils.DialogHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Lists the work item types (or the repair types) to add and reports the chosen type code.
 */
public class DialogSelectWorkItem extends DialogFragment {

    private DialogSelectPointListener listener;
    /**
     * Read only in onCreateDialog, so setParams must be called before the dialog is created; both
     * default to false.
     */
    private boolean withoutContainers;
    private boolean repairs;

    public interface DialogSelectPointListener {
        void onSelect(int type);
    }

    /**
     * @param withoutContainers leaves out types that hold child items (for adding a child)
     * @param repairs lists the repair types instead of the work types
     */
    public void setParams(boolean withoutContainers, boolean repairs) {
        this.withoutContainers = withoutContainers;
        this.repairs = repairs;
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
        // The adapter alone decides which types appear and in what order.
        final WorkItemsAdapter adapter = new WorkItemsAdapter(activity, withoutContainers, repairs);
        ListView list = v.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setDividerHeight(0);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns an Object, which is cast to WorkItem to read its type code.
                select(((WorkItem) adapter.getItem(position)).getType());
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

    private void select(int type) {
        if (listener != null)
            listener.onSelect(type);
        // The dialog closes after every tap, even without a listener.
        super.dismiss();
    }
}
