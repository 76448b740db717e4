/*
 * Holds one region with Greek and English names and its sites, and writes itself and those sites
 * to a database. getName picks one of the two names through MultiLanguage.getString. The button
 * drawable comes from the region's first site, while the plain drawable is set by callers.
 */
package sollerix.lib.sites;

import sollerix.lib.MultiLanguage;
import sollerix.lib.db.SqlDatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

public class Region extends MultiLanguage{
	
	private long id;
	private String nameGr, nameEn;
	private final Sites sites = new Sites();
	private Drawable drawable;
	
	public Region(){
		
	}
	
	/**
	 * The id comes from the dbid column; sites and drawable stay empty here and are filled by the
	 * caller.
	 */
	public Region( Cursor c ){
		id = c.getLong(c.getColumnIndex("dbid"));
		nameGr = c.getString(c.getColumnIndex("name_gr"));
		nameEn = c.getString(c.getColumnIndex("name_en"));
	}
	
	public void save( SqlDatabase db ){
		if ( db == null )
			return;
		
		final ContentValues values = new ContentValues();
		values.put("dbid", id);
		values.put("name_gr", nameGr);
		values.put("name_en", nameEn);
		// region_gr is always written as 0.
		values.put("region_gr", 0);
		
		// Retry the insert a few times, pausing between attempts
		int loops = 0;
		// Up to five attempts with a 100 ms pause after each failure, so about half a second at
		// worst; if all fail, the region row is not written and no error is raised.
		while( loops < 5 ){
			try {
				db.insert("regions", null, values);
				break;
			}catch ( Exception ex) {
				try{
					Thread.sleep(100);
				}catch( Exception isx ){					
				}
			}
			loops++;
		}
		
		// Sites are saved even when the region insert failed.
		for( Site site : sites )
			site.save(db);
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getNameGr() {
		return nameGr;
	}
	public void setNameGr(String nameGr) {
		this.nameGr = nameGr;
	}
	public String getNameEn() {
		return nameEn;
	}
	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}
	
	public String getName(){				
		return super.getString(nameGr, nameEn);
	}
	
	public Sites getSites(){
		return sites;
	}

	public Drawable getButtonDrawable(){
		// Returns null for a region with no sites.
		if ( sites.size() == 0 )
			return null;
		return sites.get(0).getButtonDrawable();
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}
}
