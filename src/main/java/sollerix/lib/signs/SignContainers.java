/*
 * Creates one SignContainer per ContainerType, then scans every top-level sign (parent 0) and
 * groups the signs. A sign with an adventure id goes under Adventure; otherwise one with a track
 * id goes under Track; the rest share a single Alone entry. The first sign seen per adventure or
 * track creates an item named from the adventures database, taking that sign's visible and
 * selected flags. Later signs for the same id only raise that item's count. Empty containers are
 * removed at the end, so get may return null.
 */
package sollerix.lib.signs;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.db.AdventuresTable;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.signs.SignContainer.ContainerType;

import android.database.Cursor;

import java.util.ArrayList;

public class SignContainers extends ArrayList<SignContainer> {
	
	private static final long serialVersionUID = -7086835537755371404L;

	public SignContainers(){
		for(final ContainerType type : ContainerType.values())
			super.add(new SignContainer(type));
		SqlDatabase sdb = Database.openSecondReadable();
		SqlDatabase adb = Database.openAdventuresReadable();
		String advNameField = AdventuresTable.getNameField();
		ArrayList<Long> advIds = new ArrayList<Long>();
		ArrayList<Long> trackIds = new ArrayList<Long>();
		Cursor cursor = sdb.rawQuery("select * from signs where parent = 0", null);
		while(cursor.moveToNext()){
			SignContainerItem item = new SignContainerItem();
			long advId = cursor.getLong(cursor.getColumnIndex("adv_id"));
			// An adventure id takes precedence; the track id is read only when the adventure id is
			// not positive.
			if(advId > 0){
				boolean exists = false;
				for(final long id : advIds)
					if(id==advId){
						exists = true;
						break;		
					}
				// An id already seen only adds to the existing item's count; no second item is
				// created.
				if(exists){ 
					this.get(ContainerType.Adventure).get(advId).addCount();
					continue;
				}
				advIds.add(advId);
				item.setId(advId);
				item.setVisible(cursor.getInt(cursor.getColumnIndex("visible")) != 0);
				item.setSelected(cursor.getInt(cursor.getColumnIndex("selected")) != 0);
				item.setType(ContainerType.Adventure);
				item.setName(this.getName(adb, "adventures", advNameField, "tn_id", advId));
			}else{
				long trackId = cursor.getLong(cursor.getColumnIndex("track_id"));
				if(trackId > 0){
					boolean exists = false;
					for(final long id : trackIds)
						if(id==trackId){
							exists = true;
							break;		
						}
					if(exists){ 
						this.get(ContainerType.Track).get(trackId).addCount();
						continue;
					}
					trackIds.add(trackId);
					item.setId(trackId);
					item.setVisible(cursor.getInt(cursor.getColumnIndex("visible")) != 0);
					item.setSelected(cursor.getInt(cursor.getColumnIndex("selected")) != 0);
					item.setType(ContainerType.Track);
					item.setName(this.getName(adb, "tracks", "name", "_id", trackId));
				}
			}
			SignContainer container = this.get(item.getType());
			// Only one Alone entry is ever added. The first such sign creates it as visible,
			// unselected and with a fixed label; later ones only add to its count.
			if(item.getType()==ContainerType.Alone){
				if(container.size()==0){  
					item.setVisible(true);
					item.setSelected(false);
					item.setName(AppBase.context().getString(R.string.signs_type_alone_text));
					container.add(item);
				}else
					this.get(ContainerType.Alone).get(0).addCount();
			}else{
				container.add(item);
			}
		}
		cursor.close();
		sdb.close();
		adb.close();
		this.validate();
	}
	
	/**
	 * Returns the first column of the first matching row, or "" when no row matches.
	 */
	private String getName(SqlDatabase db, String table, String nameField, String idField, long id){
		Cursor cursor =db.rawQuery("select " + nameField + " from " + table + " where " + idField + " = " + id, null);
		String name = cursor.moveToFirst() ? cursor.getString(0) : "";
		cursor.close();
		return name;
	}
	
	/**
	 * The scan restarts after each removal, because removing from the list inside a for-each loop
	 * would throw ConcurrentModificationException.
	 */
	private void validate(){
		boolean repeat = false;
		do {
			repeat = false;
			for(final SignContainer container : this){
				if(container.size()==0){
					super.remove(container);
					repeat = true;
					break;
				}
			}
		} while(repeat);
	}
	
	/**
	 * Returns null when no container of that type is present, including one dropped by validate.
	 */
	public SignContainer get(ContainerType type){
		for(final SignContainer container : this)
			if(type==container.getType())
				return container;
		return null;
	}
}
