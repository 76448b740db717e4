/*
 * Snapshots a marker's cluster data: the wrapped item, a cluster size that counts the item itself,
 * and the clustered-out flag. Fields are read directly from a Clustered object, and from anything
 * else by reflection with defaults.
 */
package sollerix.lib.maps.layers.cluster;

import java.lang.reflect.Field;

import org.oscim.layers.marker.MarkerItem;

/**
 * Our structure to handle Cluster Items.
 * 
 * Reads the cluster data from a Clustered item directly, or from
 * any other item by reflection.
 * 
 */
public 
class ClusterItem 
{
	public int clusterSize;
	public boolean clusteredOut;
	public MarkerItem item;
	
	ClusterItem(Object  object) 
	{
		item = (MarkerItem)getValue(object, "item", null);
		if (object instanceof Clustered) {
			Clustered item = (Clustered)object;
			clusterSize = item.clusterSize + 1;
			clusteredOut = item.clusteredOut;
		} else {
			// A missing field falls back to the default 0, so the size becomes 1.
			clusterSize = (Integer)getValue(object, "clusterSize", 0) + 1;
			clusteredOut = (Boolean)getValue(object, "clusteredOut", false);
		}
	}
	
	private Object  getValue(Object object, String field, Object  defvalue) 
	{
		Field f = null;
		Class<?> cls = null;
		try {
			cls = object.getClass();
			f = cls.getDeclaredField(field);
		} catch (Exception e) { }
		// Only the direct superclass is searched as a fallback, not higher ancestors.
		if (f == null && cls != null) {
			try {
				cls = cls.getSuperclass();
				if (cls != null) {
					f = cls.getDeclaredField(field);
				}
			} catch (Exception e) { }		
		}
		if (f == null) {
			return defvalue;
		}
		try {
			// This lets private fields be read too.
			f.setAccessible(true);
			return f.get(object);
		} catch (Exception e) {
			return defvalue;
		}
	}

}
