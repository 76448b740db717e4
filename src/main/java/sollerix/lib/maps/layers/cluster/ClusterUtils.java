/*
 * Shared constants and geometry for clustering: a dp-to-pixel conversion and a bounding box
 * builder that pads groups which sit too close together.
 */
package sollerix.lib.maps.layers.cluster;

import android.content.res.Resources;

import java.util.List;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;

/**
 * Helpers shared by the cluster renderer and the cluster lists.
 */
public class ClusterUtils
{
	/**
	 * Markers closer than this (in meters) cannot be told apart by zooming in.
	 */
	static final double SAME_DISTANCE = 10;

	/**
	 * Screen pixels for the given density independent pixels.
	 */
	public static double getPixels(int dp)
	{
		// Uses the system display density, so no context is needed. At density 2, 64 dp gives 128
		// px.
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	/**
	 * Box around the points; when they cannot be split by zooming, it is widened so the map
	 * still gets a finite area to show.
	 */
	static BoundingBox getBoundary(List<GeoPoint> points, boolean same)
	{
		BoundingBox box = new BoundingBox(points);
		// Pads by five times SAME_DISTANCE (50 m), so a group at one spot still gets a box with
		// some area.
		return same ? box.extendMeters((int) (SAME_DISTANCE * 5)) : box;
	}
}
