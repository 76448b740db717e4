/*
 * The same selection as for adventures, but on bare points. Neighbours are sorted by distance from
 * the tapped point and trimmed to count - 1, and the tapped point is put in front before the box
 * is built.
 */
package sollerix.lib.maps.layers.cluster;

import sollerix.lib.tracking.WayPoint;

import java.util.ArrayList;
import java.util.Comparator;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;

/**
 * The way points behind a tapped cluster marker: the tapped one and the count - 1 points nearest
 * to it.
 */
public class ClusteredWayPoints
{
	private final BoundingBox boundary;

	/**
	 * @param maxZoom true when the map is already at the zoom where clustering stops
	 */
	public ClusteredWayPoints(WayPoint point, ArrayList<WayPoint> others, int count, boolean maxZoom)
	{
		final GeoPoint center = point.getMarkerPoint();
		ArrayList<GeoPoint> points = new ArrayList<>();
		for (WayPoint other : others)
			points.add(other.getMarkerPoint());
		points.sort(Comparator.comparingDouble(center::sphericalDistance));
		// count - 1 neighbours plus the tapped point make count points. Count 1 keeps only the
		// tapped point.
		points.subList(Math.min(count - 1, points.size()), points.size()).clear();
		points.add(0, center);

		// After the sort, the last point is the farthest. With no neighbours it is the tapped
		// point itself, at distance 0.
		GeoPoint last = points.get(points.size() - 1);
		boolean same = maxZoom || center.sphericalDistance(last) <= ClusterUtils.SAME_DISTANCE;
		boundary = ClusterUtils.getBoundary(points, same);
	}

	public BoundingBox getBoundary()
	{
		return boundary;
	}
}
