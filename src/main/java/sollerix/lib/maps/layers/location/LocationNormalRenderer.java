/*
 * Thin subclass that exposes the library renderer under the app's own names and adds no behaviour.
 * The nested interface only renames LocationCallback for the classes that supply the direction.
 */
package sollerix.lib.maps.layers.location;

import org.oscim.layers.Layer;
import org.oscim.map.Map;
import org.oscim.renderer.LocationCallback;
import org.oscim.renderer.LocationRenderer;

/**
 * VTM's shader drawn position indicator; its Callback gives the indicator direction (the
 * compass implements it).
 */
public class LocationNormalRenderer extends LocationRenderer
{
	/**
	 * Source of the direction the indicator points to.
	 */
	public interface Callback extends LocationCallback
	{
	}

	public LocationNormalRenderer(Map map, Layer layer)
	{
		super(map, layer);
	}
}
