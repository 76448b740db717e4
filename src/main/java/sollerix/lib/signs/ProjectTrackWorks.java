/*
 * Sums, over all given tracks, the distance covered while each work type was marked. Each track is
 * recalculated with Tracker.MAX_SPEED before its points are read. calculate keeps one total per
 * TrackWorkType, and calculateTemp keeps two group totals.
 */
package sollerix.lib.signs;

import sollerix.lib.signs.work.TrackWorkType;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPoints;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.Tracks;

public class ProjectTrackWorks {
	private TrackWorkType [] items;
	private double [] values;
	private double [] values2;
	
	public ProjectTrackWorks(Tracks tracks) {
        items = TrackWorkType.all();
		values = new double[items.length];
        values2 = new double[2];
		for (Track track : tracks) {
			track.calculateTrack(Tracker.MAX_SPEED);
			calculate(track);
			calculateTemp(track);
		}
	}

    /**
     * A segment counts towards a group when its end point has a work of that group. Broaching is
     * in both groups and adds to both totals. Example: points 10 m apart, the second with bush and
     * the third with widening, give 10 at index 0 and 10 at index 1.
     */
    private void calculateTemp(Track track) {
        TrackPoints points = track.getPoints();
        if (points.size() == 0)
            return;
        TrackPoint previous = points.get(0);

        // Index 0 compares the first point to itself, giving a distance of 0. Each later point
        // adds the distance from the previous point. An empty track adds nothing.
        for (int index = 0; index < points.size(); index++) {
            TrackPoint current = points.get(index);
            double distance = previous.distanceTo(current);
            if (current.hasWork(PathWorks.WORK_BUSH) || current.hasWork(PathWorks.WORK_PRUNNING)
                    || current.hasWork(PathWorks.WORK_BROACHING))
                values2[0] += distance;
            if (current.hasWork(PathWorks.WORK_WIDENING)
                    || current.hasWork(PathWorks.WORK_LEVELING)
                    || current.hasWork(PathWorks.WORK_FORMATION)
                    || current.hasWork(PathWorks.WORK_COBBLED)
                    || current.hasWork(PathWorks.WORK_BROACHING))
                values2[1] += distance;
            previous = current;
        }
    }

    private void calculate(Track track) {
        TrackPoints points = track.getPoints();
		if (points.size() == 0)
			return;
		TrackPoint previous = points.get(0);
		
		// Each segment is credited to every work type marked on its end point, so one segment can
		// add to several totals.
		for (int index = 0; index < points.size(); index++) {
			TrackPoint current = points.get(index);
			double distance = previous.distanceTo(current);
			for (int index0 = 0; index0 < items.length; index0++) {
				if (current.hasWork(items[index0].getId()))
					values[index0] += distance;
			}
			previous = current;
		}
	}
	
	/**
	 * Types are matched by id, and an id not in TrackWorkType.all() gives 0.
	 */
	public double get(TrackWorkType work) {
		for (int index = 0; index < items.length; index++)
			if (items[index].getId() == work.getId())
				return values[index];
		return 0;
	}

    /**
     * Only 0 and 1 are valid indexes, one for each group total.
     */
    public double get(int index) {
        return values2[index];
    }
}
