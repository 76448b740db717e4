/*
 * Shows the tracking profiles in a ListView built in code, reloading it whenever a profile dialog
 * reports a change. A tap gives DialogProfile the tapped profile. The dialog calls back here, and
 * onTrackChange replaces the adapter so the saved values appear.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.tracking.ActivityProfile;
import sollerix.lib.tracking.TrackingActivityAdapter;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Lists the tracking profiles (one per activity type) with their icon and track colour; a tap
 * opens DialogProfile, which stores the profile's intervals and colour.
 */
public class ActivityProfiles extends BaseActivity implements DialogProfile.TrackChangeListener {

    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTitle(R.string.label_profiles);
        super.setHomeButtonEnabled();

        list = new ListView(this);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DialogProfile dialog = new DialogProfile();
                // The list's items are the adapter's ActivityProfile objects, so the tapped one
                // goes straight to the dialog.
                dialog.setParams((ActivityProfile) parent.getItemAtPosition(position));
                dialog.show(getFragmentManager(), "Profile");
            }
        });
        super.setContentView(list);
        refresh();
    }

    /**
     * The adapter reads the profiles from the database when built, so a new one shows the saved
     * values.
     */
    private void refresh() {
        list.setAdapter(new TrackingActivityAdapter(this));
    }

    @Override
    protected boolean navigateUp() {
        // Up closes through closeForm rather than the default navigation.
        return closeForm();
    }

    @Override
    public void onTrackChange(ActivityProfile activityProfile) {
        refresh();
    }

    /**
     * A cancelled dialog saved nothing, so the list is left as it is.
     */
    @Override
    public void onCancel(ActivityProfile activityProfile) {
    }
}
