/*
 * A list of Map objects with a fixed serialization id.
 */
package sollerix.lib.maps.map.lib;

import java.util.ArrayList;

public class Maps extends ArrayList<Map> {
	private static final long serialVersionUID = 7042833821888258986L;
}
