/*
 * Saves a finished track in the background while a progress dialog reports each stage.
 * doInBackground simplifies and closes the track, writes its row and its points, and moves its
 * waypoints to the track and its folder. It then removes the temporary recording unless the track
 * was made by hand, and shares the track if asked. onPostExecute closes the dialog and tells the
 * listener the save is done.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.DialogProgress;
import sollerix.lib.db.Database;
import sollerix.lib.db.Folder;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.db.lib.SQLiteHelper;
import sollerix.lib.os.AsyncTask;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class TrackSaverTask extends AsyncTask<Track, Integer, Long>{

	private final DialogProgress dialog;
	private final TrackSaverListener tracker;
	private final Context context;
	
	/**
	 * titleId and max are set on the worker thread before a -1 progress value is published.
	 * onProgressUpdate reads them to retitle and resize the dialog, and any other value moves the
	 * bar.
	 */
	private int titleId = 0;
	private int max;
	private final boolean share;
	private final boolean manualTrack;
	
    public interface TrackSaverListener {
        void finishSave();
        void deleteTempTrack(SqlDatabase db);
    }

    public TrackSaverTask(Context context, TrackSaverListener tracker, DialogProgress dialog, boolean share, boolean manualTrack){
    	this.context = context;
    	this.tracker = tracker;
    	this.dialog = dialog;
    	this.share = share;
    	this.manualTrack = manualTrack;
    }
    
    @Override
	protected void onPostExecute(Long value) {
    	try{
    		dialog.dismiss();
    	}catch(Exception e){
    		// A failure to dismiss is only logged, so finishSave still runs.
    		Log.e("TrackSaverTask", e.getMessage());
    	}
    	tracker.finishSave();
	}

	@Override
	protected void onProgressUpdate(Integer ... progress) {
		super.onProgressUpdate(progress);
		int value = progress[0];
		if (value < 0){
			dialog.changeProgressBar(context.getString(titleId), max);
		}else{
			dialog.setValue(value);
		}
	}

	@Override
	protected Long doInBackground(Track ... params) {
		Track track = params[0];
		
		SqlDatabase db = Database.openAdventuresWriteble();
    	TrackPoints qTrack = track.getPoints();
    	int count = qTrack.size();
	    // An empty track saves nothing and returns 0, so none of the later stages run.
	    if (count == 0) return (long)0;
	    
	    this.titleId = R.string.progress_track_generalize;
	    publishProgress(-1);
	    track.simplify();
	    track.setClosed(true);
	    
	    this.max = qTrack.size();
	    this.titleId = R.string.progress_track_save;
	    publishProgress(-1);
	    
	    long trackId = track.save(db);
	    
	    if (trackId > 0){
		    
		    // Old point rows for this id are removed first, so saving the same track again
		    // replaces its points instead of adding copies.
		    db.execSQL("delete from trackpoints where track_id = " + trackId);
	    	int i = 0;
	    	this.titleId = R.string.progress_track_save;
	    	for (TrackPoint point : track.getPoints()){
	    		point.save(db, trackId);
	    		i++;
	    		publishProgress(i);
	    	}
		
		    Folder folder = track.getFolder(); 
		    if (folder != null){
		    	long folderId = folder.getId(); 
		    	ArrayList<WayPoint> tracksPoints = track.getTrackPoints();
		    	if (tracksPoints != null){
		    		this.titleId = R.string.progress_track_save_waypoints;
		    		i = 0; this.max = tracksPoints.size();
		    		for (WayPoint wayPoint : tracksPoints){
		    			// Each waypoint gets the new track id and the folder's id. Without a
		    			// folder, the waypoints are left as they are.
		    			db.execSQL("update wpoints set track_id = " + trackId + " where _id = " + wayPoint.getId());
		    			db.execSQL("update wpoints set folder = " + folderId + " where _id = " + wayPoint.getId());
		    			i++;
		    			publishProgress(i);
		    		}
		    	}
		    }
		    
	    }
	    
	    this.titleId = R.string.progress_memory_clean;
	    publishProgress(-1);
	    
	    db.close();
	    
	    if (!manualTrack){
		    db = Database.openTempWriteble();
		    tracker.deleteTempTrack(db);
		    db.close();
	    }
	    
	    SQLiteHelper second = Database.getSecond();
	    if (second != null) second.updateTrackId(trackId);

	    if (share) {
	    	// Errors while sharing are swallowed, so a failed share still returns the saved id.
	    	try{
	    		ActivityMap ma = ActivityMap.instance();
	    		if (ma != null){
	    			ma.shareTrack(track);
	    		}
	    	}catch(Exception e){
	    	}
	    }
	    	
	    return trackId;
	}

}
