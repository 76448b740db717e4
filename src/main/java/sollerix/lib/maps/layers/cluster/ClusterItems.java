/*
 * Wraps each array element in a ClusterItem, in array order.
 */
package sollerix.lib.maps.layers.cluster;

import java.util.ArrayList;

public 
class ClusterItems extends ArrayList<ClusterItem> 
{

	public 
	ClusterItems(Object[] items) 
	{
		ClusterItem item;
		for (Object object : items) {
			item = new ClusterItem(object);
			super.add(item);
		}
	}

}
