/*
 * Builds a list dialog for one side of a sign post, with one row per arrow direction showing the
 * arrow image and the comma-joined names of the side's items for that direction. setParams, and
 * the listener setter if callbacks are wanted, must be called before the fragment is shown,
 * because onCreateDialog reads sign, newSign and letterId. Tapping a row opens DialogSignItems as
 * a child fragment on the same Sign object, which it edits in place. When that dialog saves, the
 * adapter is refreshed so every row recomputes its names from the changed sign. OK passes the sign
 * to onSave, and the negative button is Cancel for a new side and Delete otherwise.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

/**
 * Edits one side of a complex sign post: a child sign whose sign items point in the arrow
 * directions. Each row is an arrow direction with the names of its items; tapping it opens
 * DialogSignItems for that arrow. OK hands the side back to be kept, Delete (existing sides only)
 * asks for it to be removed.
 */
public class DialogSign extends DialogFragment {

    /**
     * The side being edited, shared with DialogSignItems, which changes its items directly rather
     * than returning a copy.
     */
    private Sign sign;
    /**
     * True when the side is not yet part of the post; it makes the negative button Cancel, so
     * onDelete is never offered for it.
     */
    private boolean newSign;
    private int letterId;
    private DialogSignListener listener;
    /**
     * Kept in a field so that the child dialog's save callback can call notifyDataSetChanged on
     * it.
     */
    private ArrayAdapter<Sign.Direction> adapter;

    /**
     * Called from the OK and Delete buttons; each call happens only if a listener was set before
     * the button is tapped.
     */
    public interface DialogSignListener {
        void onSave(Sign sign);

        void onDelete(Sign sign);
    }

    /**
     * @param letterId drawable of the side's letter, used as the title icon
     */
    public void setParams(Sign sign, boolean newSign, int letterId) {
        this.sign = sign;
        this.newSign = newSign;
        this.letterId = letterId;
    }

    public void setOnDialogSignListener(DialogSignListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = super.getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The null root is enough here because the builder attaches the view to the dialog through
        // setView.
        View v = inflater.inflate(R.layout.dialog_list, null);

        // As SignControl does for a side, the arrow at 180 degrees is not offered.
        ArrayList<Sign.Direction> directions = new ArrayList<>();
        // Null is skipped as well because it is not an arrow and has no row.
        for (Sign.Direction direction : Sign.Direction.values())
            if (direction != Sign.Direction.Null && direction != Sign.Direction.Dec_180)
                directions.add(direction);

        // Each row reuses the txtValue text view. getView overwrites the text after super has set
        // it, so the direction's own toString never shows, and puts the arrow image on the left.
        adapter = new ArrayAdapter<Sign.Direction>(activity, R.layout.list_item_simple_big, R.id.txtValue, directions) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Sign.Direction direction = getItem(position);
                TextView txt = row.findViewById(R.id.txtValue);
                txt.setCompoundDrawablesWithIntrinsicBounds(direction.getImageId(), 0, 0, 0);
                // For example, two items named "A" and "B" on this arrow show "A, B", and an arrow
                // with no items shows an empty row beside its image.
                txt.setText(getNames(direction));
                return row;
            }
        };
        ListView list = v.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editItems(adapter.getItem(position));
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setView(v)
                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a listener, OK just closes the dialog and the edits stay only in
                        // the Sign object.
                        if (listener != null)
                            listener.onSave(sign);
                    }
                })
                .setCustomTitle(DialogHelper.setDialogTitle(inflater, letterId, super.getString(R.string.sign_items)));
        if (newSign) {
            builder.setNegativeButton(R.string.label_cancel, null);
        } else {
            builder.setNegativeButton(R.string.label_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onDelete(sign);
                }
            });
        }
        AlertDialog dialog = builder.create();
        // A tap outside the dialog does not dismiss it, so a stray touch cannot close the side
        // while its items are being edited.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Joins item names in the order filter returns them, with ", " only between names, so there is
     * no leading or trailing separator.
     */
    private String getNames(Sign.Direction direction) {
        StringBuilder names = new StringBuilder();
        for (SignItem item : sign.getSignItems().filter(direction)) {
            if (names.length() > 0)
                names.append(", ");
            names.append(item.getName());
        }
        return names.toString();
    }

    /**
     * Opens the item editor for one arrow, passing its degrees. The save callback ignores its
     * arguments because the items were already changed on the shared sign; it only redraws the
     * rows. Using the child fragment manager ties the items dialog to this one.
     */
    private void editItems(Sign.Direction direction) {
        DialogSignItems dialog = new DialogSignItems();
        dialog.setParams(sign, direction.getDegress());
        dialog.setOnDialogSignListener(new DialogSignItems.DialogSignListener() {
            @Override
            public void onSave(Sign sign, Sign.Direction direction) {
                adapter.notifyDataSetChanged();
            }
        });
        dialog.show(super.getChildFragmentManager(), "SignItems");
    }
}
