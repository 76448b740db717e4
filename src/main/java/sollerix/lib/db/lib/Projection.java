/*
 * Projects a point onto the line through two track points, treating latitude and longitude as flat
 * Cartesian coordinates. The forcing overload checks the result with TrackPoint.distanceTo. If the
 * projection lands well beyond either end of the segment, it is pulled back to the endpoint on
 * that side.
 */
package sollerix.lib.db.lib;

import sollerix.lib.tracking.TrackPoint;

public class Projection
{
    // Get Projected point
    public static TrackPoint getProjectedPoint(TrackPoint pt, TrackPoint l1, TrackPoint l2)
    { return getProjectedPoint(pt, l1, l2, true); }

    public static TrackPoint getProjectedPoint(TrackPoint pt, TrackPoint l1, TrackPoint l2, boolean force)
    {
        TrackPoint ptProj = getProjectedPointOnLine(pt, l1, l2);
        if (force)
        {
            // The slack of 2, in distanceTo's units, lets a projection just past an end stay where
            // it is. For a segment of length 100, clamping happens only beyond 102 from the
            // opposite end. After a snap to l2 the second test measures 0, so a point is never
            // snapped twice.
            double lenTest = l1.distanceTo(l2) + 2;
            if (ptProj.distanceTo(l1) > lenTest)
                ptProj = l2;
            if (ptProj.distanceTo(l2) > lenTest)
                ptProj = l1;
        }
        return ptProj;
    }

    //
    // Private Methods
    //

    private static TrackPoint getProjectedPointOnLine(TrackPoint pt, TrackPoint l1, TrackPoint l2)
    {
        // get Dot Product
        TrackPoint line = new TrackPoint(l2.getLatitude() - l1.getLatitude(), l2.getLongitude()- l1.getLongitude());
        TrackPoint testPos = new TrackPoint(pt.getLatitude() - l1.getLatitude(), pt.getLongitude() - l1.getLongitude());
        double dot = dotProduct(line, testPos);
        double len = Math.sqrt(line.getLongitude() * line.getLongitude() + line.getLatitude() * line.getLatitude());
        double testLen = Math.sqrt(testPos.getLongitude() * testPos.getLongitude() + testPos.getLatitude() * testPos.getLatitude());
        // percent is the cosine of the angle at l1, so projectedLength works out to dot/len, the
        // signed distance along the line, negative behind l1. Example: l1=(0,0), l2=(0,2),
        // pt=(1,1) gives dot 2, len 2, projectedLength 1, result (0,1).
        double percent = testLen == 0 ? 0 : dot / (len * testLen);

        // Get Lengths
        double projectedLength = percent * testLen;
        // Division by len gives NaN when l1 and l2 coincide; when pt equals l1 the result is l1.
        return new TrackPoint(l1.getLatitude() + (projectedLength * line.getLatitude()) / len,
                l1.getLongitude() + (projectedLength * line.getLongitude()) / len);
    }

    private static double dotProduct(TrackPoint l1, TrackPoint l2)
    {
        return l1.getLatitude() * l2.getLatitude() + l1.getLongitude() * l2.getLongitude();
    }
}
