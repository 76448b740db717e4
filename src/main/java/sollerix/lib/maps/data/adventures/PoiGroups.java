/*
 * Holds poi groups read either from the adventures database or from a JSON object with one entry
 * per group. validate and then save store JSON-read groups, and get finds one by key.
 * PoiCategories builds a database-backed instance each time it runs init.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.db.lib.JsonKeys;

import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONObject;

public class PoiGroups extends ArrayList<PoiGroup> {
	private static final long serialVersionUID = 6464256559867788183L;

	public PoiGroups() {
		SqlDatabase db = Database.openAdventuresReadable();
		Cursor c = db.rawQuery("select * from poi_group", null);
		while (c.moveToNext()) {
			super.add(new PoiGroup(c));
		}
		c.close();
		db.close();
	}
	
	public PoiGroups(JSONObject obj) { 
		if (obj == null) {
			return;
		}
		
		// Entries that are not JSON objects, or whose PoiGroup construction throws, are skipped
		// without notice.
		for (String key : new JsonKeys(obj.keys())) {
			try {
				super.add(new PoiGroup( obj.getJSONObject(key)));
			} catch (Exception e) {
			}
		}
	}
	
	public void validate() {
		for (PoiGroup group : this) {
			group.validateName();
		}
	}
	
	
	public void save() {
		// One writable connection serves every group's save and is closed once all have been
		// written.
		SqlDatabase db = Database.openAdventuresWriteble();
		
		for (PoiGroup group : this) {
			group.save(db);
		}
		
		db.close();
	}
	
	public PoiGroup get(String key) {
		for (PoiGroup group : this) {
			// Linear search that returns the first group with a matching key, or null if none
			// matches.
			if (group.getKey().equals(key)) {
				return group;
			}
		}
		
		return null;
	}

}
