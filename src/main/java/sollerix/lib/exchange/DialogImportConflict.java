/*
 * Shows a dialog that cannot be cancelled, listing the tracks and points from an import that
 * conflict with existing data, and offers three choices: add, replace or do nothing. The caller
 * must pass the data and a listener through setParams before the dialog is shown. The chosen
 * action is handed to the listener, and then the fragment dismisses itself. Screen orientation
 * stays locked from dialog creation until dismissal. Two list adapters sort the given collections
 * in place and show one name per row, sharing a Holder that records which item a row view was
 * built for.
 */
package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPoints;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.WakeUp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class DialogImportConflict extends DialogFragment {

    /**
     * May be null; each button then only dismisses the dialog.
     */
    private ImportConflictListener listener;
    private Exchange.Data data;

    /**
     * Plain fields that are not written to any Bundle, so a fragment the system recreates has them
     * null; onCreate handles that case.
     */
    public void setParams(Exchange.Data data, ImportConflictListener listener) {
        this.data = data;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system: the data to import is gone, so the dialog closes unshown.
        if (data == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog;
        AlertDialog.Builder builder;
        Activity activity = super.getActivity();

        // Paired with orientationReset in onDismiss, which undoes this when the dialog closes.
        Shared.orientationPreserve(activity);

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View dialogView = layoutInflater.inflate(R.layout.dialog_import_data_conflict, null);

        // onCreateDialog reads data without a null check, so it relies on onCreate having
        // dismissed the dialog when setParams was skipped.
        int tracksCount = data.getTracks().size();
        int pointsCount = data.getPoints().size();
        int count = tracksCount + pointsCount;

        // The opening word depends on the combined total, not on each part: 2 tracks and 1 point
        // give count 3 and the plural opening, then "2 <tracks_many> <and> 1 <points_one>
        // <conflict>".
        String str = count == 1 ? super.getString(R.string.label_found_one) : super.getString(R.string.label_found_many);
        // Set only after the tracks part is written, so the "and" word appears only when both
        // parts are present.
        boolean addAnd = false;
        str = str + " ";

        if (tracksCount > 0) {
            str = str + tracksCount + " ";
            if (tracksCount == 1) {
                str = str + super.getString(R.string.label_tracks_lower_one);
            } else {
                str = str + super.getString(R.string.label_tracks_lower_many);
            }
            str = str + " ";
            addAnd = true;
        }

        if (pointsCount > 0) {

            if (addAnd) {
                str = str + super.getString(R.string.label_and) + " ";
            }

            str = str + pointsCount + " ";
            if (pointsCount == 1) {
                str = str + super.getString(R.string.label_points_lower_one);
            } else {
                str = str + super.getString(R.string.label_points_lower_many);
            }
            str = str + " ";
        }

        str = str + super.getString(R.string.label_conflict);

        TextView txtStatus = (TextView) dialogView.findViewById(R.id.txtStatus);
        txtStatus.setText(str);

        // A category with no items has its whole frame hidden, not an empty list.
        if (tracksCount == 0) {
            dialogView.findViewById(R.id.frameTracks).setVisibility(View.GONE);
        }
        else
        {
            //Pre adjust the tracks.
            ListView listView = (ListView) dialogView.findViewById(R.id.list1);
            listView.setDivider(null);

            // The adapter sorts the collection it is given, so the same object later passed to the
            // listener is in sorted order.
            TracksAdapter adapter = new TracksAdapter(activity, data.getTracks());
            listView.setAdapter(adapter);
        }

        if (pointsCount == 0) {
            dialogView.findViewById(R.id.framePoints).setVisibility(View.GONE);
        }
        else
        {
            //Pre adjust the points.
            ListView listView = (ListView) dialogView.findViewById(R.id.list2);
            listView.setDivider(null);

            PointsAdapter adapter = new PointsAdapter(activity, data.getPoints());
            listView.setAdapter(adapter);
        }

        View txtAdd = dialogView.findViewById(R.id.txtAdd);
        txtAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            add();
            }
        });

        View txtReplace = dialogView.findViewById(R.id.txtReplace);
        txtReplace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replace();
            }
        });

        View txtNothing = dialogView.findViewById(R.id.txtNothing);
        txtNothing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nothing();
            }
        });

        builder = new AlertDialog.Builder(activity);

        builder.setView(dialogView);

        // Consumes the release of the back key and lets every other key through, so back never
        // closes the dialog.
        DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                return false;
            }
        };
        builder.setOnKeyListener(onKeyListener);

        builder.setCustomTitle(DialogHelper.setDialogTitle(layoutInflater, R.drawable.ic_launcher, super.getString(R.string.action_import_data)));

        dialog = builder.create();
        // Together with the key listener, this leaves the user no way to close the dialog except
        // the three choices.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        // The layout needs no text entry, so the soft keyboard is kept hidden.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Shared.orientationReset(super.getActivity());
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs in onStart because the dialog object exists only after onCreateDialog has run.
        WakeUp.keepDialogAwake((AlertDialog) super.getDialog());
    }


    /**
     * Each of the three handlers notifies the listener first and then dismisses, so the listener
     * sees the data while the fragment is still attached.
     */
    private void add() {

        if (listener != null)
        {
            listener.add(data);
        }

        super.dismiss();
    }

    private void replace() {

        if (listener != null)
        {
            listener.replace(data);
        }

        super.dismiss();
    }

    private void nothing() {

        if (listener != null)
        {
            listener.nothing();
        }

        super.dismiss();
    }

    /**
     * Each button press produces exactly one call. add and replace receive the same data object
     * that setParams stored.
     */
    public interface ImportConflictListener {
        void add(Exchange.Data data);
        void replace(Exchange.Data data);
        void nothing();
    }




    /**
     * Lists tracks by name, in the order left by sorting in the constructor.
     */
    private static class TracksAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private Tracks tracks;

        TracksAdapter(Context context, Tracks data) {
            inflater = LayoutInflater.from(context);

            tracks = data;
            // Sorts the passed Tracks object itself rather than a copy made here.
            tracks.sort();
        }

        @Override
        public int getCount() {
            return tracks.size();
        }

        @Override
        public Object getItem(int position) {
            return tracks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from the track ids, which getView also uses to decide whether a
            // recycled view can be reused.
            return tracks.get(position).getId();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            Track track = tracks.get(position);

            Holder holder = null;

            // A recycled view is kept only if its Holder was built for this same id. For example,
            // a view made for id 7 and now asked to show id 9 is thrown away and a new one
            // inflated.
            if (view != null)
            {
                holder = (Holder) view.getTag();
                if (holder.id != track.getId())
                {
                    view = null;
                }
            }

            if (view == null) {
                view = inflater.inflate(R.layout.simple_list_item, null);
                holder = new Holder();
                holder.id = track.getId();
                holder.txt = (TextView) view.findViewById(R.id.text1);
                view.setTag(holder);
            }

            // The text is set again even on reuse, so a renamed item with the same id still shows
            // its current name.
            holder.txt.setText(track.getName());

            return view;
        }

    }



    /**
     * Mirrors TracksAdapter for way points, using the same layout and the same Holder rules.
     */
    private static class PointsAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private WayPoints points;

        PointsAdapter(Context context, WayPoints data) {
            inflater = LayoutInflater.from(context);

            points = data;
            // Sorts the passed WayPoints object in place by name, so row order is alphabetical and
            // the data given to the listener keeps this order.
            points.sort(Pois.SortOrder.Name);
        }

        @Override
        public int getCount() {
            return points.size();
        }

        @Override
        public Object getItem(int position) {
            return points.get(position);
        }

        @Override
        public long getItemId(int position) {
            return points.get(position).getId();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            WayPoint point = points.get(position);

            Holder holder = null;

            if (view != null)
            {
                holder = (Holder) view.getTag();
                // The same id check as the track rows; a mismatch drops the view so it is inflated
                // again.
                if (holder.id != point.getId())
                {
                    view = null;
                }
            }

            if (view == null) {
                view = inflater.inflate(R.layout.simple_list_item, null);
                holder = new Holder();
                holder.id = point.getId();
                holder.txt = (TextView) view.findViewById(R.id.text1);
                view.setTag(holder);
            }

            holder.txt.setText(point.getName());

            return view;
        }

    }

    /**
     * Stored as the view tag. The id marks which track or point the view was inflated for, and txt
     * caches the lookup of the text view.
     */
    private static class Holder {
        long id;
        TextView txt;
    }


}
