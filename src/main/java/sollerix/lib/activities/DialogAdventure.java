/*
 * A dialog fragment summarising one trail, built from an Adventure handed in through setParams
 * before the fragment is first shown. After recreation, onSaveInstanceState has kept only the
 * adventure's id and the two flags, and onCreateDialog rebuilds an Adventure from that id. The
 * content reuses AdventureAdapter's row for a one-item Adventures list, with the HTML description
 * below it in a scroll view. Close is always offered. Details opens ActivityAdventureDetails, and
 * the map button opens the map screen; each of these two appears only when its flag is set.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.data.adapters.AdventureAdapter;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Summary of one trail: its list row (type, length, time, ascent, descent) and its description,
 * with buttons for the trail's details and, when asked, for showing it on the map.
 */
public class DialogAdventure extends DialogFragment {
    private Adventure adventure;
    private boolean showMap;
    private boolean showDetails;

    /**
     * On a first showing this must run before onCreateDialog, which reads adventure directly;
     * after recreation the saved state supplies the values instead.
     */
    public void setParams(Adventure adventure, boolean showMap, boolean showDetails) {
        this.adventure = adventure;
        this.showMap = showMap;
        this.showDetails = showDetails;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is stored, so the restored dialog works on a fresh Adventure built from it
        // and not on the original object.
        outState.putLong("adventure_id", adventure.getId());
        outState.putBoolean("show_map", showMap);
        outState.putBoolean("show_details", showDetails);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored values replace whatever setParams gave this instance.
            setParams(new Adventure(savedInstanceState.getLong("adventure_id")), savedInstanceState.getBoolean("show_map"), savedInstanceState.getBoolean("show_details"));
        }
        final Activity activity = getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        ArrayList<Adventure> list = new ArrayList<>();
        list.add(adventure);
        // Wrapping the one adventure in a list lets the adapter's own row layout be reused;
        // position 0 is that adventure, and the null convertView makes the adapter build a new
        // row.
        view.addView(new AdventureAdapter(activity, new Adventures(list)).getView(0, null, view));
        TextView text = new TextView(activity);
        // Converts 12 dp to pixels: at density 2.0 this gives 24 px on every side.
        int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        String description = adventure.getDescription();
        // A null description shows as empty text, so Html.fromHtml is never given null.
        text.setText(description == null ? "" : Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(text);
        // Only the description scrolls; the summary row above stays in place.
        view.addView(scroll);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, adventure.getName()))
                .setView(view)
                .setNegativeButton(R.string.label_close, null);
        if (showDetails) {
            builder.setPositiveButton(R.string.btn_details, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(activity, ActivityAdventureDetails.class);
                    // The id is the only link the details screen gets to this trail.
                    intent.putExtra("adventure_id", adventure.getId());
                    activity.startActivity(intent);
                }
            });
        }
        if (showMap) {
            builder.setNeutralButton(R.string.action_show_to_map, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = Shared.createMapIntent(activity);
                    // The same long extra that MapScreenTest.simulateTrail uses to open the map on
                    // a trail.
                    intent.putExtra("ADVENTURES_SOURCE", adventure.getId());
                    activity.startActivity(intent);
                }
            });
        }
        return builder.create();
    }
}
