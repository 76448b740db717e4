/*
 * Collects search parameters from an inflated layout. On OK it builds one SearchType from the raw
 * name, the GPS checkbox, the chosen radius and the largest allowed radius. The seek bar is
 * zero-based, so its progress is one less than the radius both when it is set and when it is read.
 * Orientation is preserved from creation until dismissal, pairing the two Shared calls.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.SearchLocationPoints;
import sollerix.lib.search.SearchType;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Asks what to search for: a name (empty finds everything in the circle), the radius in whole
 * kilometres, and whether the circle lies around the GPS position (offered only once a position
 * is known) or around the map centre.
 */
public class DialogSearchData extends DialogFragment {

    /**
     * Upper bound of the radius, also passed into SearchType as the maximum.
     */
    private static final int RADIUS_MAX = 50;
    /**
     * Radius selected when the dialog opens.
     */
    private static final int RADIUS_DEFAULT = 10;

    private OnSearchListener listener;

    public void setParams(OnSearchListener onSearchListener) {
        this.listener = onSearchListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = super.getActivity();
        Shared.orientationPreserve(activity);

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(R.layout.dialog_search_data, null);
        final EditText txtName = view.findViewById(R.id.txtName);
        final CheckBox chkGps = view.findViewById(R.id.chk);
        final TextView txtRadius = view.findViewById(R.id.txtNearMeInfo);
        final SeekBar seek = view.findViewById(R.id.seek);

        chkGps.setEnabled(SearchLocationPoints.instance().getLocation() != null);
        // Progress p stands for p + 1 km, as in the search sheet.
        seek.setMax(RADIUS_MAX - 1);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // Shows progress + 1 followed by the distance unit text; for example, progress 9
                // shows 10 and the unit.
                txtRadius.setText((progress + 1) + TrackingData.getDistanceStringK());
            }

            public void onStartTrackingTouch(SeekBar s) {
            }

            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        // Progress 9 selects the default radius of 10.
        seek.setProgress(RADIUS_DEFAULT - 1);
        txtRadius.setText(RADIUS_DEFAULT + TrackingData.getDistanceStringK());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setCustomTitle(DialogHelper.setDialogTitle(layoutInflater, R.drawable.ic_launcher, super.getString(R.string.label_search)));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // The name is passed untrimmed here, unlike in the plain search dialog.
                    // progress + 1 turns the bar position back into the radius, so the middle
                    // argument ranges from 1 to RADIUS_MAX.
                    listener.onSearch(new SearchType(txtName.getText().toString(), chkGps.isChecked(), seek.getProgress() + 1, RADIUS_MAX));
                }
            }
        });
        builder.setNegativeButton(R.string.label_cancel, null);
        return builder.create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs however the dialog closes, which keeps it paired with orientationPreserve in
        // onCreateDialog.
        Shared.orientationReset(super.getActivity());
        super.onDismiss(dialog);
    }

    public interface OnSearchListener {
        void onSearch(SearchType type);
    }
}
