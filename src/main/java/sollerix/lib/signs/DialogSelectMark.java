/*
 * Offers a fixed list of four mark placements, built from the label_mark_on_tree, _pole,
 * _pole_power and _rock strings by the inner StringAdapter, and reports the tapped row's index to
 * the listener. The index is the only value returned, so callers depend on the order of the items
 * array. A tap with no listener set is ignored and leaves the dialog open; Cancel only dismisses.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.utils.DialogHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class DialogSelectMark extends DialogFragment {

    private DialogSelectPointListener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = super.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_list, null);
        ListView list = v.findViewById(R.id.list);
        // The adapter gets a new string array each time the dialog is created, with its labels
        // resolved through the activity.
        list.setAdapter(new StringAdapter(activity));
        list.setDividerHeight(0);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select(position);
            }
        });
        builder.setView(v);
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int v) {
                cancel();
            }
        });
        View view = DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.poi_add));
        builder.setCustomTitle(view);
        AlertDialog dialog = builder.create();
        // Keeps the soft keyboard hidden while the list is shown.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    private void select(int position) {
        if (listener == null)
            return;
        // position equals the index into items; for example, tapping the third row sends 2, the
        // label_mark_on_pole_power entry.
        listener.onSelect(position);
        super.dismiss();
    }

    private void cancel() {
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public interface DialogSelectPointListener {
        void onSelect(int position);
    }

    /**
     * Добавляет делегат, вызываемый после выбора
     *
     * @param listener делегат
     */
    public void setOnDialogSelectPointListener(DialogSelectPointListener listener) {
        this.listener = listener;
    }

    private class StringAdapter extends BaseAdapter {
        private String[] items;
        private LayoutInflater inflater;

        StringAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // The size and order of this array define the possible values; inserting an entry
            // shifts the indexes that later entries send to the listener.
            items = new String[4];
            items[0] = context.getString(R.string.label_mark_on_tree);
            items[1] = context.getString(R.string.label_mark_on_pole);
            items[2] = context.getString(R.string.label_mark_on_pole_power);
            items[3] = context.getString(R.string.label_mark_on_rock);
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, matching what select forwards.
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // A recycled row is reused as is and only its text is replaced.
            if (v == null) {
                v = inflater.inflate(R.layout.list_item_simple_big, null);
            }
            TextView txt = v.findViewById(R.id.txtValue);
            txt.setText(items[position]);
            return v;
        }

    }
}
