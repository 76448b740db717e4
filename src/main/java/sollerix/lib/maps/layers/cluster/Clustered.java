package sollerix.lib.maps.layers.cluster;

import org.oscim.layers.marker.InternalItem;

/**
 * Helps to create a Clustered Layers Object
 * 
 */
public 
class Clustered extends InternalItem 
{

	/**
	 * Number of items in this cluster, excluding this one...
	 */
	public int clusterSize;
	
	/**
	 * Removed from Clusterization...
	 */
	public boolean clusteredOut;
}
