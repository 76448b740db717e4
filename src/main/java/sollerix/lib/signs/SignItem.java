/*
 * Holds one row of the sign_items table, tied to a parent sign through sign_id and carrying a
 * direction, names, comment, icon id, paths text and sort position. It is filled from a cursor
 * row, which is either given or fetched by id from the second database. The save methods write it
 * back, inserting while the id is still 0 and updating that row afterwards.
 */
package sollerix.lib.signs;

import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;

import android.content.ContentValues;
import android.database.Cursor;

public class SignItem {
	private long id;
	private long parentId;
	private Sign.Direction direction;
	private String name = "";
	private String nameEn = "";
	private String comment = "";
	private String paths = "";
	private int icon;
	/**
	 * Kept only in memory, since init does not read it and save does not write it.
	 */
	private boolean deleted;
	private int sort;

	public SignItem() {

	}
	
	/**
	 * If no row has this id, the fields keep their defaults and id stays 0, so a later save
	 * inserts a new row.
	 */
	public SignItem(int signItemId) {
		SqlDatabase db = Database.openSecondReadable();
		Cursor cursor = db.rawQuery("select * from sign_items where _id = " + signItemId, null);
		if (cursor.moveToFirst()) {
			this.init(cursor);
		}
		cursor.close();
		db.close();
	}	

	public SignItem(Cursor values) {
		this.init(values);
	}

	/**
	 * Expects the cursor to sit on a sign_items row; a null cursor leaves every field unchanged.
	 */
	public void init(Cursor values) {
		if (values == null) {
			return;
		}

		this.id = values.getLong(values.getColumnIndex("_id"));
		this.parentId = values.getLong(values.getColumnIndex("sign_id"));
		this.direction = Sign.Direction.fromInt(values.getInt(values.getColumnIndex("direction")));
		this.name = values.getString(values.getColumnIndex("name_nat"));
		this.nameEn = values.getString(values.getColumnIndex("name_en"));
		this.comment = values.getString(values.getColumnIndex("comment"));
		this.icon = values.getInt(values.getColumnIndex("icon"));
		this.paths = values.getString(values.getColumnIndex("paths"));
		this.sort = values.getInt(values.getColumnIndex("sort_pos"));
	}

	/**
	 * Opens its own writable connection for one save, closes it, and returns the row id.
	 */
	public long save()
	{
		SqlDatabase db = Database.openSecondWriteble();
		this.save(db);
		db.close();
		return this.id;
	}

	/**
	 * Direction must be set first, since its id is written. While id is 0 the row is inserted and
	 * the returned row id is kept, so an item saved twice is inserted once and then updated in
	 * place.
	 */
	public long save(SqlDatabase db) {
		ContentValues values = new ContentValues();
		values.put("sign_id", this.parentId);
		values.put("direction", this.direction.getId());
		values.put("name_nat", this.name);
		values.put("name_en", this.nameEn);
		values.put("comment", this.comment);
		values.put("icon", this.icon);
		values.put("paths", this.paths);
		values.put("sort_pos", this.sort);

		if (id == 0){
			this.id = db.insert("sign_items", null, values);
		}
		else {
			db.update("sign_items", values, "_id=" + this.id, null);
		}

		return this.id;
	}

	public SignItem(Sign.Direction direction){
		this.direction = direction;
	}

    public Sign.Direction getDirection(){
        return this.direction;
    }

    public void setDirection(Sign.Direction dir){
        this.direction = dir;
    }

	public long getId() {
		return id;
	}
	
	public int getIcon() {
		return this.icon;
	}
	public void setIcon(int icon) {
		this.icon = icon;
	}
	
	public long getParentId() {
		return parentId;
	}
	public void setParentId(long parentId) {
		this.parentId = parentId;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String getNameEn() {
		return nameEn;
	}
	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}
	
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getPaths() {
		return paths;
	}
	public void setPaths(String paths) {
		this.paths = paths;
	}

	public boolean getDeleted() {
		return this.deleted;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	
	public int getSort() {
		return sort;
	}
	public void setSort(int sort) {
		this.sort = sort;
	}
}
