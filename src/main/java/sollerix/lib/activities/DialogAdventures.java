/*
 * Shows trails in a list dialog and reports the outcome through AdventureSelectedInterface: a tap
 * reports the chosen trail, the timer reports that time ran out, and every close reports
 * onDismiss. setParams may be called before or after the dialog is built. Before, it only replaces
 * the list; after, it also pushes the new list to the live adapter. A main-thread handler holds
 * the single pending timeout, posted when the dialog is created and removed on selection or
 * dismissal.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.maps.data.adapters.AdventureAdapter;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lets the user pick, among the trails near the position, the one to follow while recording. The
 * list can be refreshed while open; without a choice the dialog closes after TIMEOUT.
 */
public class DialogAdventures extends DialogFragment {

    public interface AdventureSelectedInterface {
        void onAdventureSelected(Adventure adventure);

        void onDismiss();

        void onTimeoutElapsed();
    }

    /**
     * In milliseconds, so 30 seconds.
     */
    private static final long TIMEOUT = 30000;

    /**
     * Starts empty, so a dialog built without setParams shows an empty list instead of failing.
     */
    private Adventures adventures = new Adventures();
    private AdventureAdapter adapter;
    private AdventureSelectedInterface listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // The listener hears of the timeout first. The dismissal below then runs onDismiss, so
            // a timeout reports onTimeoutElapsed followed by onDismiss.
            if (listener != null)
                listener.onTimeoutElapsed();
            // Dismisses even if state was already saved, because the timer can fire after the host
            // activity has saved its state.
            dismissAllowingStateLoss();
        }
    };

    /**
     * The trails are listed nearest to point first.
     */
    public void setParams(ArrayList<Adventure> list, TrackPoint point) {
        adventures = point == null ? new Adventures(list) : new Adventures(list, point);
        if (adapter != null)
            adapter.refresh(adventures);
    }

    public void setOnAdventureSelectedListener(AdventureSelectedInterface listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        adapter = new AdventureAdapter(getActivity(), adventures);
        ListView list = new ListView(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looked up in the current adventures, the same collection setParams hands to the
                // adapter.
                Adventure adventure = adventures.get(position);
                // Cancelled before the callback, so the timeout never follows a choice.
                handler.removeCallbacks(timeout);
                if (listener != null)
                    listener.onAdventureSelected(adventure);
                dismiss();
            }
        });
        // The countdown restarts every time the dialog is built, including after re-creation.
        handler.postDelayed(timeout, TIMEOUT);
        return new AlertDialog.Builder(getActivity())
                .setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, getString(R.string.msg_select_adventure)))
                .setView(list)
                .setNegativeButton(R.string.label_cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Removed again here to cover cancel and outside taps, where no selection has already
        // removed it.
        handler.removeCallbacks(timeout);
        if (listener != null)
            listener.onDismiss();
        super.onDismiss(dialog);
    }
}
