/*
 * Lists the sign items of one direction of a Sign and lets the user add or edit them through
 * DialogSignItem, which reports back through onAdd and onSave; the adapter reports deletions
 * through onDelete. setParams must be called before the dialog is shown. Screen orientation is
 * held while the dialog is up and reset when it is dismissed. OK hands the same Sign object, now
 * changed, to the listener with the direction.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class DialogSignItems extends DialogFragment implements DialogSignItem.DialogSignListener, SignItemsAdapter.ValidateListener {
    public interface DialogSignListener {
        public void onSave(Sign sign, Sign.Direction direction);
    }

    private SignItemsAdapter adapter;
    private TextView txtNo;
    private ListView list;
    private Sign sign;
    private Sign.Direction parentDirection;
    private DialogSignListener listener;

    public void setParams(Sign sign, int direction) {
        this.sign = sign;
        parentDirection = Sign.Direction.fromDegrees(direction);
    }

    @Override
    public Dialog onCreateDialog(Bundle inState) {
        FragmentActivity activity = super.getActivity();
        Shared.orientationPreserve(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.dialog_sign_items, null);

        // The adapter only sees the items of this direction, so onAdd puts a new item into both
        // the adapter and the sign's full list.
        adapter = new SignItemsAdapter(activity, sign.getSignItems().filter(parentDirection));
        adapter.setOnValidateListener(this);
        txtNo = layout.findViewById(R.id.txtNoItems);
        // For Simple signs the empty-list text is swapped for a type-specific one.
        if (Shared.getConfig().signType() == Sign.Type.Simple) txtNo.setText(R.string.sign_items_no_simple);
        list = layout.findViewById(R.id.list);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                edit(index);
            }
        });


        // Run before showing so the empty text or the list is visible from the start; it runs
        // again after each add, save or delete.
        validate();

        builder.setView(layout);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                DialogSignItems.this.ok();
            }
        });
        // The empty handler only makes the Add button exist; onStart replaces its listener so a
        // tap opens an editor without closing this list.
        builder.setNeutralButton(R.string.label_add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {}
        });

        builder.setCustomTitle(DialogHelper.setDialogTitle(inflater, parentDirection.getImageId(), super.getString(R.string.sign_items)));

        AlertDialog dialog = builder.create();
        super.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Pairs with orientationPreserve in onCreateDialog and runs however the dialog is
        // dismissed.
        Shared.orientationReset(super.getActivity());
        super.onDismiss(dialog);
    }

    private void validate() {
        if (adapter.getCount() == 0) {
            txtNo.setVisibility(View.VISIBLE);
            list.setVisibility(View.INVISIBLE);
        } else {
            txtNo.setVisibility(View.INVISIBLE);
            list.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) super.getDialog();
        if (dialog == null) return;
        Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                add();
            }
        });
    }

    /**
     * A null item makes DialogSignItem create a new one. The direction is passed back as degrees,
     * which the child converts with fromDegrees.
     */
    private void edit(SignItem item) {
        DialogSignItem dialog = new DialogSignItem();
        dialog.setParams(item, parentDirection.getDegress());
        dialog.setOnDialogSignListener(this);
        dialog.show(super.getChildFragmentManager(), "SignItem");
    }

    private void edit(int index) {
        edit((SignItem) adapter.getItem(index));
    }

    private void add() {
        edit(null);
    }

    private void ok() {
        if (listener != null) listener.onSave(sign, parentDirection);
        super.dismiss();
    }

    public void setOnDialogSignListener(DialogSignListener listen) {
        listener = listen;
    }

    @Override
    public void onAdd(SignItem item) {
        adapter.add(item);
        sign.getSignItems().add(item);
        validate();
    }

    /**
     * The child has already written the changes into the item the adapter holds, so a redraw is
     * enough.
     */
    @Override
    public void onSave(SignItem item) {
        adapter.notifyDataSetChanged();
        validate();
    }

    @Override
    public void onDelete(SignItem item) {
        // The item is removed from the sign's full list and the empty state is checked again.
        sign.deleteSignItem(item);
        validate();
    }
}
