/*
 * Builds a list of the tapped adventure and its neighbours with their distances, sorts it by
 * distance and trims it to the cluster count. From the entries kept, it works out whether zooming
 * could split them and which box to show.
 */
package sollerix.lib.maps.layers.cluster;

import sollerix.lib.maps.data.adventures.Adventure;

import java.util.ArrayList;
import java.util.Comparator;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;

/**
 * The adventures behind a tapped cluster marker: the tapped one and the count - 1 adventures
 * nearest to it, nearest first.
 */
public class ClusteredAdventures extends ArrayList<ClusteredAdventure>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Computed once in the constructor. Later changes to the list do not update it.
	 */
	private final boolean same;
	private final BoundingBox boundary;

	/**
	 * @param maxZoom true when the map is already at the zoom where clustering stops
	 */
	public ClusteredAdventures(Adventure adventure, ArrayList<Adventure> others, int count, boolean maxZoom)
	{
		GeoPoint center = adventure.getMarkerPoint();
		super.add(new ClusteredAdventure(adventure, 0));
		for (Adventure other : others)
			super.add(new ClusteredAdventure(other, center.sphericalDistance(other.getMarkerPoint())));
		// The sort is stable, so the tapped adventure stays first among those at distance 0.
		super.sort(Comparator.comparingDouble(ClusteredAdventure::getDistance));
		// Keeps the first count entries. With count 3 and five candidates, entries 3 and 4 are
		// dropped; a count above the size keeps them all.
		super.removeRange(Math.min(count, size()), size());

		ArrayList<GeoPoint> points = new ArrayList<>();
		for (ClusteredAdventure item : this)
			points.add(item.getAdventure().getMarkerPoint());
		// The last entry is the farthest one kept, so its distance bounds the whole group.
		same = maxZoom || get(size() - 1).getDistance() <= ClusterUtils.SAME_DISTANCE;
		boundary = ClusterUtils.getBoundary(points, same);
	}

	/**
	 * True when zooming in cannot split the cluster: the adventures share one place or the map
	 * is at the last clustered zoom.
	 */
	public boolean isSame()
	{
		return same;
	}

	public BoundingBox getBoundary()
	{
		return boundary;
	}
}
