package sollerix.lib.gps.utils;

import sollerix.lib.Shared;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPoints;

public class DouglasPeucker {

    // the real generalization algorithm
    public static TrackPoints simplifyTrack(TrackPoints trackPointsParam) {
        float tolerance = Preferences.instance().getGpsGeneralization();
        boolean useSquaredTolerance = true;
        return simplifyTrack(tolerance, trackPointsParam, useSquaredTolerance);
    }

    public static TrackPoints simplifyTrack(Shared.GeneralizationTypeEnum generalizationType, TrackPoints trackPointsParam) {
        float tolerance = generalizationType.value();
        boolean useSquaredTolerance = true;
        return simplifyTrack(tolerance, trackPointsParam, useSquaredTolerance);
    }

    public static TrackPoints simplifyTrack(float tolerance, TrackPoints trackPointsParam) {
        boolean useSquaredTolerance = true;
        return simplifyTrack(tolerance, trackPointsParam, useSquaredTolerance);
    }

    /**
     * A tolerance of 0 returns the input list itself, not a copy; so do lists of up to two points.
     */
    public static TrackPoints simplifyTrack(float tolerance, TrackPoints trackPointsParam, boolean useSquaredTolerance) {
        if (tolerance == 0.0f) {
            return trackPointsParam;
        }
        DplStack stack = new DplStack();
        int upperBound = trackPointsParam.size() - 1;
        TrackPoints resultPointList = new TrackPoints();
        // check for easy cases
        if (upperBound <= 1) {
            return trackPointsParam;
        }
        // new flagfield - which trackpoints to  delete
        boolean[] pointsMerked = new boolean[upperBound + 1];
        // initialise the stack
        stack.lowerBounds = new int[upperBound + 1];
        // Stack arrays are sized to the point count; each pop leaves room for the two pushed
        // subsections.
        stack.upperBounds = new int[upperBound + 1];
        stack.curElem = 0;
        // noElem is -1, so the stack counts as empty once curElem falls below 0.
        stack.noElem = stack.curElem - 1;
        stack.lowerBounds[stack.curElem] = 0;
        stack.upperBounds[stack.curElem] = upperBound;
        // here the algorithm itself comes now
        douglasPeuckerPointApi(pointsMerked, trackPointsParam, stack, (useSquaredTolerance ? tolerance * tolerance : tolerance), useSquaredTolerance);
        // here comes the delete of unused points

        for (int i = 0; i <= upperBound; i++) {
            TrackPoint point = trackPointsParam.get(i);
            // Points flagged dontDelete survive even when marked for deletion.
            if (point.getDontDelete() || pointsMerked[i] == false) {
                resultPointList.add(point);
            }
        }
        return resultPointList;
    }

    // the inner loop of the algorithm
    private static void douglasPeuckerPointApi(boolean[] bPointDeleted, TrackPoints trackToReduce, DplStack dplStack, float dTolerance, boolean useSquaredTolerance) {

        DplStack.DplStackItem curStackSection;

        // while the stack is not empty ...
        while (!dplStack.isEmpty()) {
            // ... get the top element
            curStackSection = dplStack.getNext();
            int iCurSectionUpperBound = curStackSection.upperBound;
            int iCurSectionLowerBound = curStackSection.lowerBound;
            TrackPoint prevPt = null;
            int iInstPoint = 0;
            // Adjacent bounds have no interior point to test.
            if ((iCurSectionUpperBound - iCurSectionLowerBound) <= 1) {
                continue;
            }
            // look for a trackpoint lying most far away from a line along first and last point in the given interval
            double dDistCurPoint2FirstLastSqr = 0.0f;
            // Point of line through first and last point
            double dSx = trackToReduce.get(iCurSectionLowerBound).getLongitude();
            double dSy = trackToReduce.get(iCurSectionLowerBound).getLatitude();
            // Point through first and last point
            double dEx = trackToReduce.get(iCurSectionUpperBound).getLongitude();
            double dEy = trackToReduce.get(iCurSectionUpperBound).getLatitude();
            double dSdiffE_x = dEx - dSx;
            double dSdiffE_y = dEy - dSy;
            // With equal end points the line has no direction and dR would divide by zero, so the
            // section shrinks by one point and is pushed again.
            if ((dSdiffE_x == 0.0) && (dSdiffE_y == 0.0)) {
                // first and last point coincide: drop the last one and retry with the shorter section
                bPointDeleted[iCurSectionUpperBound] = true;
                iCurSectionUpperBound--;
                dplStack.StackAdd(iCurSectionLowerBound, iCurSectionUpperBound);
                continue;
            }
            // dLengthSqr is const for all Points
            double dR = 1.0 / ((dSdiffE_x * dSdiffE_x) + (dSdiffE_y * dSdiffE_y));
            // main loop - look for a point with maximum distance
            for (int iInnerLoop = iCurSectionLowerBound + 1; iInnerLoop < iCurSectionUpperBound; iInnerLoop++) {
                // Point of current trackpoint
                TrackPoint pointToCheck = trackToReduce.get(iInnerLoop);
                // Flags on the track points themselves are changed here, so the input list is
                // modified as a side effect.
                if (prevPt != null && !pointToCheck.equalsWork(prevPt)) {
                    pointToCheck.setDontDelete(true);
                }
                double dPx = pointToCheck.getLongitude();
                double dPy = pointToCheck.getLatitude();
                // (SP.ex,SP.ey) ... difference vector between point and start of line
                double dSPdiffP_x = dPx - dSx;
                double dSPdiffP_y = dPy - dSy;
                double dPdotQ = dSPdiffP_x * dSdiffE_x + dSPdiffP_y * dSdiffE_y;
                // distance of currentPoint cur to the line S-E
                double dRCurSqr;
                // After scaling, dPdotQ is the projection position along the segment: below 0 lies
                // before start, above 1 beyond end.
                dPdotQ *= dR;
                if ((dPdotQ < 0.0)) {
                    dRCurSqr = MapUtils.getDistanceSq(useSquaredTolerance, dPy, dPx, dSy, dSx);
                } else if ((dPdotQ > 1.0)) {
                    dRCurSqr = MapUtils.getDistanceSq(useSquaredTolerance, dEy, dEx, dPy, dPx);
                } else {
                    dRCurSqr = MapUtils.getDistanceSq(useSquaredTolerance, dPy, dPx, (dSy + (dPdotQ * dSdiffE_y)), (dSx + (dPdotQ * dSdiffE_x)));
                }
                // IF we found a more far away point mark it!!
                if (dRCurSqr > dDistCurPoint2FirstLastSqr) {
                    iInstPoint = iInnerLoop;
                    dDistCurPoint2FirstLastSqr = dRCurSqr;
                }
                prevPt = pointToCheck;
            }
            // A zero tolerance here is replaced by a tenth of the first section's maximum distance
            // and then kept for all later sections.
            if (dTolerance == 0.0f) {
                dTolerance = (float) (dDistCurPoint2FirstLastSqr / 10.0);
            }


            // here we do have reference values so we can decide what to do the with sh*t
            if (dDistCurPoint2FirstLastSqr < dTolerance) {
                // all the points between first and last are too noisy, delete them
                for (int iDlCnt = iCurSectionLowerBound + 1; iDlCnt < iCurSectionUpperBound; iDlCnt++) {
                    bPointDeleted[iDlCnt] = true;
                }
            } else {
                // &&..das gliche nochmal fuer die zwei Teiltracks
                // das ganze von Neuem fuer den ersten Teiltrack
                dplStack.StackAdd(iCurSectionLowerBound, iInstPoint);
                // ... und f?r 2.Teiltrack
                dplStack.StackAdd(iInstPoint, iCurSectionUpperBound);
            }
        }
    }


    /**
     * Array-backed LIFO; getNext pops the top entry, StackAdd pushes one, with no bounds checks.
     */
    private static class DplStack {

        public int[] upperBounds;
        public int[] lowerBounds;
        public int curElem;
        public int noElem;

        public DplStackItem getNext() {
            DplStackItem nextItem = new DplStackItem();
            nextItem.lowerBound = this.lowerBounds[this.curElem];
            nextItem.upperBound = this.upperBounds[this.curElem];
            this.curElem--;
            return nextItem;
        }

        public void StackAdd(int lowerBound, int upperBound) {
            int newIndex = this.curElem + 1;
            this.curElem = newIndex;
            this.lowerBounds[newIndex] = lowerBound;
            this.upperBounds[newIndex] = upperBound;
        }

        public boolean isEmpty() {
            return this.curElem <= this.noElem;
        }

        public class DplStackItem {
            public int lowerBound;
            public int upperBound;
        }
    }
}
