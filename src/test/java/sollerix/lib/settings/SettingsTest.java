package sollerix.lib.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MapPosition;
import org.oscim.layers.Layer;
import org.oscim.scalebar.MapScaleBarLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityData;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPoints;
import sollerix.lib.tracking.WayPoint;
import sollerix.test.Host;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ActivityController<ActivityMap> mapController;

    private ActivityMap openMap() {
        Host.bindServices();
        Preferences.init(RuntimeEnvironment.getApplication());
        Preferences.instance().setShowLicenseAgreement(true);
        mapController = Robolectric.buildActivity(ActivityMap.class).setup();
        Host.idle();
        return mapController.get();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static int count(String sql) {
        SqlDatabase db = Database.openAdventuresReadable();
        Cursor c = db.rawQuery(sql, null);
        int n = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        db.close();
        return n;
    }

    private static long saveTrack(String name) {
        TrackPoints points = new TrackPoints();
        for (int i = 0; i < 5; i++)
            points.add(new TrackPoint(38.0 + i * 0.001, 23.7 + i * 0.002, 100 + i));
        Track track = new Track(points, 0xFFFF0000);
        track.setName(name);
        return track.save(true);
    }

    private static long savePoint(String name) {
        WayPoint wp = new WayPoint(38.2, 23.9);
        wp.setName(name);
        SqlDatabase db = Database.openAdventuresWriteble();
        long id = wp.save(db);
        db.close();
        return id;
    }

    /** JOBS #45: the map's drawer opens the saved data; select, hide, delete, and focus a track on the map. */
    @Test
    public void savedData() throws Exception {
        ActivityMap map = openMap();
        count("select 1");
        SqlDatabase db = Database.openAdventuresWriteble();
        db.execSQL("delete from wpoints");
        db.execSQL("delete from tracks");
        db.close();
        long trackId = saveTrack("Samaria");
        savePoint("Spring");
        map.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_data));
        ActivityData data = (ActivityData) Host.follow(map);
        ExpandableListView list = data.findViewById(R.id.list);
        until(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        System.out.println("GROUPS " + list.getExpandableListAdapter().getGroupCount());

        shadowOf(data).clickMenuItem(R.id.action_show_none);
        System.out.println("VISIBLE " + count("select count(*) from tracks where visible = 1") + " " + count("select count(*) from wpoints where visible = 1"));
        shadowOf(data).clickMenuItem(R.id.action_select_all);
        System.out.println("CHECKED " + count("select count(*) from tracks where checked = 1") + " " + count("select count(*) from wpoints where checked = 1"));

        // focus: the track row's info button
        View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        row.findViewById(R.id.imgInfo).performClick();
        Intent back = shadowOf(data).getNextStartedActivity();
        System.out.println("BACK " + back + " " + back.getExtras());
        mapController.newIntent(back);
        Host.idle();
        Host.idle();
        MapPosition pos = map.getMap().getMapPosition();
        System.out.println("POS " + pos + " END " + map.getMap().animator().getEndPosition());

        shadowOf(data).clickMenuItem(R.id.action_delete_data);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> count("select count(*) from tracks") == 0);
        System.out.println("LEFT " + count("select count(*) from wpoints") + " trackpoints " + count("select count(*) from trackpoints where track_id = " + trackId));
    }

    /** JOBS #51: each settings screen opens from the map's drawer; a changed setting takes effect on the map. */
    @Test
    public void settingsScreens() throws Exception {
        ActivityMap map = openMap();
        map.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_settings));
        PreferenceActivity prefs = (PreferenceActivity) Host.follow(map);
        ListView headers = prefs.findViewById(android.R.id.list);
        ListAdapter adapter = headers.getAdapter();
        System.out.println("HEADERS " + adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            headers.performItemClick(null, i, adapter.getItemId(i));
            Host.idle();
            Activity page = prefs;
            System.out.println("PAGE " + i + " " + page + " " + page.getFragmentManager().getFragments());
            if (page.getFragmentManager().getFragments().get(0) instanceof PreferenceMap) {
                PreferenceFragment f = (PreferenceFragment) page.getFragmentManager().getFragments().get(0);
                ListView l = f.getView().findViewById(android.R.id.list);
                for (int p = 0; p < l.getAdapter().getCount(); p++) {
                    Object o = l.getAdapter().getItem(p);
                    if (o instanceof Preference && "displayMapScale".equals(((Preference) o).getKey())) {
                        l.performItemClick(null, p, l.getAdapter().getItemId(p));
                    }
                }
                for (Layer layer : map.getMap().layers())
                    if (layer instanceof MapScaleBarLayer)
                        System.out.println("SCALE " + layer.isEnabled());
            }
            prefs.onBackPressed();
            Host.idle();
        }
    }
}
