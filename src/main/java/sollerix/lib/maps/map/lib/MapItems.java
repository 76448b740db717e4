/*
 * A list of MapItem objects with a fixed serialization id.
 */
package sollerix.lib.maps.map.lib;

import java.util.ArrayList;

public class MapItems extends ArrayList<MapItem>{
	private static final long serialVersionUID = 4056321350781683120L;
}
