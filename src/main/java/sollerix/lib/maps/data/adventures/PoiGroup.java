/*
 * Describes a poi group: a key, an icon and names in three languages. It is filled either from a
 * JSON object through the annotated fields or from a poi_group table row. JSON delivers the names
 * as one "$"-separated string in tempName, which validateName splits into the Gr, En and Fr names.
 * save writes only those columns, so groups read from JSON need validateName before save. getName
 * builds the display name from the three through the inherited getString and caches it.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.SqlDatabase;
import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

public class PoiGroup extends JsonDataObject {
	@JsonProperty(Name="gt")
	private String tempName = "";
	private String name = "";
	@JsonProperty(Name="gi")
	private String icon = "";
	@JsonProperty(Name="gn")
	private String key = "";
	
	private String nameGr = "";
	private String nameEn = "";
	private String nameFr = "";

	public PoiGroup(JSONObject obj) {
		super.init(obj);		
		endInit();
	}

	public PoiGroup(Cursor c) {
		init(c);
	}

	public void save(SqlDatabase db) {
		ContentValues values = new ContentValues();
		
		long id = 0;
		// Looks for an existing row with the same key to choose between update and insert, which
		// keeps one row per group_key.
		Cursor cur = db.rawQuery("select _id from poi_group where group_key = ?", new String[] { String.valueOf(key) });
		if (cur.moveToFirst()) {
			id = cur.getLong(0);
		}
		cur.close();
		
		values.put("group_key", key);
		values.put("icon", icon);
		values.put("name_gr", nameGr);
		values.put("name_en", nameEn);
		values.put("name_fr", nameFr);

		// An id of 0 means no row matched, so a new row is inserted.
		if (id == 0) {
			db.insert("poi_group", null, values);
		}
		else {
			db.update("poi_group", values, "_id=" + id, null);
		}
	}
	
	/**
	 * The cursor must contain all five columns. name stays empty so getName derives it later.
	 */
	private void init(Cursor c) {
		nameGr = c.getString(c.getColumnIndex("name_gr"));
		nameEn = c.getString(c.getColumnIndex("name_en"));
		nameFr = c.getString(c.getColumnIndex("name_fr"));
		key = c.getString(c.getColumnIndex("group_key"));
		icon = c.getString(c.getColumnIndex("icon"));
	}

	private void endInit() {
	}
	
	public void initedComplete() {	
		
	}

	public String getName() {
		// An empty result from getString is not cached and is computed again on every call.
		if (name.length() == 0) {
			name = getString(nameGr, nameEn, nameFr);
		}
		
		return name;
	}

	public String getIcon() {
		return icon;
	}
	
	public String getKey() {
		return key;
	}

	public String getNameGr() {
		return nameGr;
	}

	public String getNameEn() {
		return nameEn;
	}

	public String getNameFr() {
		return nameFr;
	}
	
	public void validateName() {
		if (tempName != null && tempName.length() != 0) {
			// The backslashes make the regex match a literal dollar sign. "A$B$C" sets nameGr A,
			// nameEn B and nameFr C, while "A$B" leaves nameFr unchanged.
			String[] name = tempName.split("\\$");
			if (name.length > 0) {
				nameGr = name[0];
			}
			if (name.length > 1) {
				nameEn = name[1];
			}
			if (name.length > 2) {
				nameFr = name[2];
			}
			// Clearing tempName makes any further call do nothing.
			tempName = "";
		}
	}
}
