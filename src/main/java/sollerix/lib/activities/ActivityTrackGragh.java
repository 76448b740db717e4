package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.controls.TrackGragh;
import sollerix.lib.tracking.Track;

import android.os.Bundle;

/**
 * Elevation profile of a saved track (extras "track_id" and "track_name"), drawn by TrackGragh.
 */
public class ActivityTrackGragh extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTitle(super.getIntent().getStringExtra("track_name"));
        super.setHomeButtonEnabled();

        TrackGragh graph = new TrackGragh(this);
        graph.setTrack(new Track(super.getIntent().getLongExtra("track_id", 0)));
        super.setContentView(graph);
    }

    @Override
    protected boolean navigateUp() {
        return closeForm();
    }
}
