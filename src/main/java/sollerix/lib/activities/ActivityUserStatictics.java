/*
 * Builds a read-only statistics screen in one pass inside onCreate. One grouped query over tracks
 * fills arrays indexed by activity type, and two count queries add waypoints and trips. The arrays
 * are then summed into totals, and each total and each used type becomes a row in a scrolling
 * vertical list. The optional app filter is a where clause with one bound argument, shared by the
 * tracks and waypoints queries but not by the trips count. Nothing is kept after the screen is
 * built, so every opening reads the database afresh.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.tracking.TrackingData;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * The user's totals over the saved data: tracks with their distance, time and ascent (also per
 * activity type), waypoints and trips. Like the data lists, it keeps to this application's data
 * when the user limits it so.
 */
public class ActivityUserStatictics extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTransition();
        super.setTitle(R.string.label_fragment_statistics);
        super.setHomeButtonEnabled();
        // The unit texts are static and only set once tracking data exists; a shortcut can come first.
        TrackingData.settingsChanged(this);

        // The four arrays share one index with types, which is how the per-type rows later pair
        // counts[i] and distances[i] with types[i].
        TrackingActivity.ActivityType[] types = TrackingActivity.ActivityType.values();
        int[] counts = new int[types.length];
        double[] distances = new double[types.length];
        long[] durations = new long[types.length];
        // Ascent is only totalled, not kept per type, because the per-type rows show count,
        // distance and time alone.
        double ascent = 0;

        // With no filter, where stays empty and args null, so the same SQL strings run unfiltered.
        // With the filter, the single placeholder takes the application's id, and rows stored with
        // app_id 0 are kept as well.
        String where = "";
        String[] args = null;
        if (Preferences.instance().getUserDataLimitToAppString()) {
            where = " where (app_id = ? or app_id = 0)";
            args = new String[]{Integer.toString(Shared.getConfig().applicationStaticUniqueId())};
        }
        SqlDatabase db = Database.openAdventuresReadable();
        // The query returns one row per stored act_type. Several stored values can map to the same
        // index, which is why the loop adds with += instead of assigning.
        Cursor cursor = db.rawQuery("select act_type, count(_id), sum(distance), sum(duration), sum(alt_asc) from tracks" + where + " group by act_type", args);
        while (cursor.moveToNext()) {
            // Unknown stored types count as walking, as everywhere else.
            int i = TrackingActivity.getIndex(TrackingActivity.ActivityType.getValue(cursor.getInt(0)));
            counts[i] += cursor.getInt(1);
            distances[i] += cursor.getDouble(2);
            durations[i] += cursor.getLong(3);
            ascent += cursor.getDouble(4);
        }
        cursor.close();
        // The waypoint count reuses the same where and args; trips are counted over the whole
        // table with no arguments.
        int points = count(db, "select count(_id) from wpoints" + where, args);
        int trips = count(db, "select count(_id) from trips", null);
        // Closed before any view is built; every value needed later is already held in local
        // variables.
        db.close();

        // Overall totals are summed from the per-type arrays instead of queried again. For
        // example, 3 walking tracks totalling 5 km and 2 cycling tracks totalling 40 km give 5
        // tracks and 45 km.
        int tracks = 0;
        double distance = 0;
        long duration = 0;
        for (int i = 0; i < types.length; i++) {
            tracks += counts[i];
            distance += distances[i];
            duration += durations[i];
        }

        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        ActivityTripComputer.addRow(rows, R.string.label_data_tracks).setText(Integer.toString(tracks));
        ActivityTripComputer.addRow(rows, R.string.label_trip_distance).setText(TrackingData.getDistanceStringK(distance, false));
        ActivityTripComputer.addRow(rows, R.string.label_trip_time).setText(ActivityTripComputer.getTime(this, duration));
        ActivityTripComputer.addRow(rows, R.string.label_trip_ascent).setText(TrackingData.getAltitudeString(ascent));
        ActivityTripComputer.addRow(rows, R.string.label_stats_waypoints).setText(Integer.toString(points));
        ActivityTripComputer.addRow(rows, R.string.label_trips).setText(Integer.toString(trips));
        for (int i = 0; i < types.length; i++) {
            // Types with no tracks get no row, so only types that actually occur are listed.
            if (counts[i] == 0)
                continue;
            ActivityTripComputer.addRow(rows, types[i].getTextId()).setText(super.getString(R.string.label_stats_activity, counts[i],
                    TrackingData.getDistanceStringK(distances[i], false), ActivityTripComputer.getTime(this, durations[i])));
        }

        ScrollView scroll = new ScrollView(this);
        scroll.addView(rows);
        super.setContentView(scroll);
    }

    /**
     * Returns the first column of the first row, or 0 when the query yields no row, and closes the
     * cursor before returning.
     */
    private static int count(SqlDatabase db, String sql, String[] args) {
        Cursor cursor = db.rawQuery(sql, args);
        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    @Override
    protected boolean navigateUp() {
        return closeForm();
    }
}
