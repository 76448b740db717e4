/*
 * Builds a list of Arc objects, one for each nested JSON object under every key of the given
 * object. Entries that fail to parse are skipped without error, and setIndexes numbers the arcs by
 * list position.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonKeys;

import java.util.ArrayList;

import org.json.JSONObject;

public class Arcs extends ArrayList<Arc> {

	public Arcs(JSONObject line) {
		if (line == null) return;
		for (String key : new JsonKeys(line.keys())) {
			try {
				super.add(new Arc(line.getJSONObject(key)));
			}
			catch (Exception ex) {
			}
		}
	}

	public Arcs() {

	}

	public void setIndexes() {
		for (int i = 0; i < super.size(); i++) {
			super.get(i).setIndex(i);
		}
	}

	private static final long serialVersionUID = -5413207290263283416L;

}
