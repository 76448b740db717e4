/*
 * Loads WorkItem rows from the workitems table into a list: top-level items with parent_id 0
 * (optionally only visible ones), the children of one parent, or one project's items selected by
 * item_type. Constructors without a database argument open the second database read-only, load
 * from it and close it. Those that take a database use it and leave it open for the caller. If the
 * database cannot be opened the list stays empty, and rows for which WorkItem.create returns null
 * are skipped.
 */
package sollerix.lib.signs.work;

import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;

import android.database.Cursor;

import java.util.ArrayList;

public class WorkItems extends ArrayList<WorkItem>{
	
	public static WorkItems empty(){
		return new WorkItems(0);
	}
	
	public static WorkItems fromProject(long id, boolean sionImages, boolean repairStatuses ){
		final WorkItems workItems = WorkItems.empty();
		final SqlDatabase db = Database.openSecondReadable();
		if ( db == null )
			return workItems;
		
		// The item_type condition is completed below: sionImages selects exactly 2, otherwise
		// repairStatuses selects above 50, otherwise 3 through 50; sionImages wins when both flags
		// are set.
		String sql = "select * from workitems where project_id = " + id + " and item_type";
		if ( sionImages )
			sql += " = 2";
		else if ( repairStatuses )
			sql += " > 50";
		else
			sql += " > 2 and item_type < 51";
		
		Cursor c = db.rawQuery(sql, null);
		while( c.moveToNext() ){
			final WorkItem workItem = WorkItem.create(c);
			if ( workItem == null )
				continue;
			
			workItems.add(workItem);
		}
		c.close();
		
		db.close();
		
		return workItems;
	}
	
	// Creates an empty list without touching the database
	private WorkItems( int unused ){
		
	}
	
	public WorkItems(){
		this(true);
	}
	
	public WorkItems( boolean getOnlyVisible ){
		final SqlDatabase db = Database.openSecondReadable();
		if ( db == null )
			return;

		load(db, getOnlyVisible);
		db.close();
	}
	
	/**
	 * The caller's database is read but not closed here.
	 */
	public WorkItems( SqlDatabase db, boolean getOnlyVisible ){
		load(db, getOnlyVisible);
	}
	
	private void load( SqlDatabase db, boolean getOnlyVisible ){
		// Only root rows (parent_id 0) are read; without getOnlyVisible hidden rows are included
		// too.
		String sql = "select * from workitems where parent_id = 0";
		if ( getOnlyVisible )
			sql += " and visible = 1";
		
		Cursor c = db.rawQuery(sql, null);
		while( c.moveToNext() ){
			final WorkItem workItem = WorkItem.create(c);
			if ( workItem == null )
				continue;
			
			super.add(workItem);
		}
		c.close();
	}
	
	public WorkItems( long parentid ){
		final SqlDatabase db = Database.openSecondReadable();
		if ( db == null )
			return;

		load(parentid, db);
		db.close();
	}
	
	public WorkItems( long parentid, SqlDatabase db ){
		load(parentid, db);
	}
	
	private void load( long parentid, SqlDatabase db ){
		// A parentid of 0 returns the same root rows as load(db, false), with no visibility
		// filter.
		final String sql = "select * from workitems where parent_id = " + parentid;
		final Cursor c = db.rawQuery(sql, null);
		while( c.moveToNext() ){
			final WorkItem workItem = WorkItem.create(c);
			if ( workItem == null )
				continue;
			
			super.add(workItem);
		}
		c.close();
	}
}
