/*
 * Builds a one-tap menu of route commands for the map centre and passes the chosen command, with
 * the centre, to the listener. Which rows appear depends on the two flags and on whether start and
 * end points are stored. The commands list runs parallel to the row texts, so a row's position
 * gives its command.
 */
package sollerix.lib.routing;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Asks what the map centre is for the route being planned: the end of a route from the current
 * position (0), its start (1), its end (2), or clears the stored start and end points (-1).
 */
public class RoutesDialogStartEnd extends DialogFragment {

    public interface RouteStartEndListener {
        void onActionSelected(int command, TrackPoint pointCenter);
    }

    private TrackPoint start;
    private TrackPoint end;
    private TrackPoint center;
    private boolean positionIsCenter;
    private boolean startIsCenter;
    private RouteStartEndListener listener;
    /**
     * Kept in the same order as the adapter's texts: index i holds the command of row i.
     */
    private final ArrayList<Integer> commands = new ArrayList<>();

    public void setParams(TrackPoint start, TrackPoint end, TrackPoint center, boolean positionIsCenter, boolean startIsCenter,
                          RouteStartEndListener listener) {
        this.start = start;
        this.end = end;
        this.center = center;
        this.positionIsCenter = positionIsCenter;
        this.startIsCenter = startIsCenter;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = super.getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_list, null);

        // A route from the position to the centre needs the two to differ; so does a route from
        // a stored start that lies at the centre.
        ArrayList<String> items = new ArrayList<>();
        // Cleared because onCreateDialog can run again for the same fragment, and appending would
        // shift every row's command.
        commands.clear();
        if (!positionIsCenter)
            add(items, 0, activity.getString(R.string.route_from_position));
        // Command 1 is always offered. With a stored end, the row routes from the centre to that
        // end; otherwise it sets the centre as the start.
        add(items, 1, activity.getString(end != null ? R.string.route_from_here_to_end : R.string.route_start_here));
        if (!startIsCenter)
            add(items, 2, activity.getString(start != null ? R.string.route_from_start_to_here : R.string.route_end_here));
        // With an end stored, no start and neither flag set, the rows carry commands 0, 1, 2 and
        // -1, so tapping the third row sends 2. Turning positionIsCenter on instead gives 1, 2 and
        // -1, and the third row then sends -1.
        if (start != null || end != null)
            add(items, -1, activity.getString(R.string.route_clear_start_end));

        ListView list = v.findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(activity, R.layout.list_item_simple_big, R.id.txtValue, items));
        list.setDividerHeight(0);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select(commands.get(position));
            }
        });
        return new AlertDialog.Builder(activity)
                .setView(v)
                .setNegativeButton(R.string.label_cancel, null)
                .setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, activity.getString(R.string.label_routes)))
                .create();
    }

    private void add(ArrayList<String> items, int command, String text) {
        items.add(text);
        commands.add(command);
    }

    private void select(int command) {
        // The dialog closes before the listener runs. The centre is passed with every command, -1
        // included.
        super.dismiss();
        // Without a listener, a tap only closes the dialog.
        if (listener != null)
            listener.onActionSelected(command, center);
    }
}
