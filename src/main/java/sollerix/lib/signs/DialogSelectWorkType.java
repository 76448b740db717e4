/*
 * Lists the browsable path types, each by its text resource, and reports the tapped type itself to
 * the listener before closing. The labels are built from the same array the click handler reads,
 * so each row maps straight to its type.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.utils.DialogHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Asks which path works to record while tracking (normal, LQT or both) when the setting is "ask".
 */
public class DialogSelectWorkType extends DialogFragment {

    private DialogSelectTypeListener listener;

    public interface DialogSelectTypeListener {
        void onSelect(PathWorks.PathType pathType);
    }

    public void setOnDialogSelectPointListener(DialogSelectTypeListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = super.getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_list, null);
        // Final so the click listener can map a row back to its type; labels are built in the same
        // order.
        final PathWorks.PathType[] types = PathWorks.PathType.getBrowsableItems();
        String[] items = new String[types.length];
        // One label per type, e.g. three browsable types give three rows, and a tap on row 2
        // reports types[2].
        for (int i = 0; i < types.length; i++)
            items[i] = activity.getString(types[i].getTextId());
        ListView list = v.findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(activity, R.layout.list_item_simple_big, R.id.txtValue, items));
        list.setDividerHeight(0);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select(types[position]);
            }
        });
        // Cancel leaves tracking unstarted.
        return new AlertDialog.Builder(activity)
                .setView(v)
                .setNegativeButton(R.string.label_cancel, null)
                .setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.track_work_header)))
                .create();
    }

    private void select(PathWorks.PathType type) {
        if (listener != null)
            listener.onSelect(type);
        // The dialog closes after every tap, even without a listener.
        super.dismiss();
    }
}
