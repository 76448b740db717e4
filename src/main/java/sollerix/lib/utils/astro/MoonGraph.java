/*
 * Collects rise and set events for up to three consecutive days in one list and caches the spans
 * built from them. Adding a day drops the cache, so days may be added in any order, before or
 * after getPoints.
 */
package sollerix.lib.utils.astro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Builds the moon's arcs over a day from the rise and set times of that day and of the days
 * before and after: each span between a rise and the next set is above the horizon, each span
 * between a set and the next rise below it. Hours of the neighbour days are shifted by -24 / +24.
 */
public class MoonGraph {
    private final ArrayList<double[]> events = new ArrayList<>();
    private ArrayList<AstroPoint> points;

    public MoonGraph(double[] riseSet) {
        add(riseSet, 0);
    }

    public void addPrevious(double[] riseSet) {
        add(riseSet, -24);
    }

    public void addNext(double[] riseSet) {
        add(riseSet, 24);
    }

    /**
     * riseSet holds {rise, set}; NaN marks a missing event. Each event is kept as {hour, 1 for a rise
     * or 0 for a set}.
     */
    private void add(double[] riseSet, double shift) {
        points = null;
        if (riseSet == null)
            return;
        // Only the first two entries are read: index 0 is the rise and index 1 the set.
        for (int i = 0; i < riseSet.length && i < 2; i++) {
            if (!Double.isNaN(riseSet[i]))
                events.add(new double[]{riseSet[i] + shift, i == 0 ? 1 : 0});
        }
    }

    /**
     * The spans that overlap the day, hours 0 to 24; a span may start before 0 or end after 24.
     */
    public ArrayList<AstroPoint> getPoints() {
        if (points != null)
            return points;
        points = new ArrayList<>();
        ArrayList<double[]> sorted = new ArrayList<>(events);
        Collections.sort(sorted, new Comparator<double[]>() {
            @Override
            public int compare(double[] a, double[] b) {
                return Double.compare(a[0], b[0]);
            }
        });
        for (int i = 0; i + 1 < sorted.size(); i++) {
            double[] a = sorted.get(i), b = sorted.get(i + 1);
            // Two neighbouring events of the same kind are skipped, as are spans that end at or
            // before 0 or start at or after 24. For example, a set at -2, a rise at 5, a set at 17
            // and a rise at 29 give a span below the horizon from -2 to 5, one above from 5 to 17,
            // and one below from 17 to 29.
            if (a[1] == b[1] || b[0] <= 0 || a[0] >= 24)
                continue;
            points.add(new AstroPoint(a[0], b[0], a[1] == 1));
        }
        return points;
    }
}
