/*
 * Lists the entries supplied by LqtPointAdapter, and on a tap passes that entry's type, not its
 * row position, to the listener and then closes. Cancel only dismisses the dialog. If no listener
 * is set, a tap does nothing and the dialog stays open.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.signs.work.LqtPoint;
import sollerix.lib.signs.work.LqtPointAdapter;
import sollerix.lib.utils.DialogHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class DialogSelectLqtItem extends DialogFragment {
    private DialogSelectPointListener listener;
    private LqtPointAdapter adapter;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = super.getActivity();
        // A new adapter is built each time the dialog is created; select reads from this same
        // instance, so row positions map to the items that are shown.
        adapter = new LqtPointAdapter(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_list, null);
        ListView list = v.findViewById(R.id.list);
        list.setAdapter(adapter);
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
        // Keeps the soft keyboard hidden when the dialog appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    private void select(int position) {
        if (listener == null)
            return;
        // The row position is mapped back through the adapter to an LqtPoint, and the caller
        // receives the value of its getType.
        LqtPoint lqt = adapter.getLqtItem(position);
        listener.onSelect(lqt.getType());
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
        void onSelect(int type);
    }

    /**
     * Добавляет делегат, вызываемый после выбора
     *
     * @param listener делегат
     */
    public void setOnDialogSelectPointListener(DialogSelectPointListener listener) {
        this.listener = listener;
    }
}
