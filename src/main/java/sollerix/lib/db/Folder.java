/*
 * Represents one node of the folder tree stored in the folders table: its name, parent id, child
 * folders, and lazily loaded way points, tracks and counts. Loading by id reads the row, builds
 * the slash-joined full path by walking parent rows, and loads every child folder recursively, so
 * one load reads the whole subtree. Visibility and selection changes run per folder and can
 * recurse into children over one shared open database. The constructor taking tracks and points
 * builds an unsaved tree from their folders' paths, and validateImport then maps that tree onto
 * existing rows, inserting the missing ones.
 */
package sollerix.lib.db;

import sollerix.lib.routing.Route;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.Tracks;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.tracking.WayPoints;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Locale;

public class Folder
{
	/**
	 * Child folders, filled from the database by init or built in memory by Folders.validate
	 * during path distribution.
	 */
	private final Folders folders = new Folders();
	
	private Folder parentFolder;
	private String fullPath;
	private long parent;
	private long id = 0;
	private String name = "";
	private WayPoints points;
	private Tracks tracks;
	private ArrayList<Route> routes = null;
	/**
	 * Counts use -1 as "not yet queried"; each getter queries once and then returns the cached
	 * value.
	 */
	private int pointCount = -1;
	private int pointCountInTrack = -1;
	private int trackCount = -1;
	

	public Folder()
	{
	}
	
	/**
	 * A negative id is stored without touching the database, which is how the marker folders from
	 * getUpFolder are represented; an id of 0 loads the root and its children.
	 */
	public Folder(long id)
	{
		if (id < 0)
		{
			this.id = id;
			return;
		}

		SqlDatabase db = Database.openAdventuresReadable();		
		init(db, id);
		db.close();
	}

	/**
	 * Takes the caller's open database so the recursive child loading in init does not open a new
	 * connection per folder.
	 */
	private Folder(SqlDatabase db, long id)
	{
		init(db, id);
	}
	
	/**
	 * Builds an in-memory folder with id 0 and empty track and point lists, so path distribution
	 * can add items to it without calling loadData.
	 */
	public Folder(String name)
	{
		this.name = name;
		this.tracks = Tracks.empty();
		this.points = WayPoints.empty();
	}

	/**
	 * Since id starts at 0, save inserts a new row, stores the generated id and reloads through
	 * init.
	 */
	public static Folder createFolder(String name, long parent)
	{
		Folder f = new Folder();
		f.name = name;
		f.parent = parent;
		f.save();
		return f;
	}
	
	public static Folder root()
	{
		return new Folder(0);
	}
	
	/**
	 * Builds a marker folder with the negated id and the given name and path, with no database
	 * read; for example, a currentId of 7 gives id -7.
	 */
	public static Folder getUpFolder(long currentId, String currentName, String currentFullPath)
	{
		Folder f = new Folder();
		f.id = -currentId;
		f.name = currentName;
		f.fullPath = currentFullPath;
		return f;
	}
	
	/**
	 * For id 0 the path stays "/" and only children are loaded. Otherwise the path grows leftward
	 * per ancestor: folder B under A under the root gives "/B", then "/A/B". A missing ancestor
	 * row ends the walk, and a missing row for id itself leaves name unchanged.
	 */
	private void init(SqlDatabase db, long id)
	{
		this.id = id;
		this.fullPath = "/";
		
		if (id != 0)
		{
			Cursor c = db.rawQuery("select * from folders where _id = " + id, null);
			if (c.moveToFirst())
			{
				this.name = c.getString(c.getColumnIndex("name"));
				this.parent = c.getLong(c.getColumnIndex("parent"));
			}
			c.close();
			fullPath += this.name;
			
			long parent = this.parent;
			while (parent > 0)
			{
				c = db.rawQuery("select * from folders where _id = " + parent, null);
				if (c.moveToFirst())
				{
					parent = c.getInt(c.getColumnIndex("parent"));
					String name = c.getString(c.getColumnIndex("name"));
					fullPath = "/" + name + fullPath;
				}
				else parent = 0;
				
				c.close();
			}
		}
		
		// Clearing first lets init run again on the same object, after save or loadLastFolder,
		// without duplicating children.
		folders.clear();
		
		Cursor c = db.rawQuery("select * from folders where parent = "+ id, null);
		while(c.moveToNext())
		{
			long folderId = c.getLong(c.getColumnIndex("_id"));
			// Each child runs init itself, so the entire subtree below id is read before this
			// returns.
			Folder folder = new Folder(db, folderId);
			folders.add(folder);
		}
		c.close();
	}
	
	public void save()
	{
		SqlDatabase db = Database.openAdventuresWriteble();
		save(db, true);
		db.close();
	}
	
	/**
	 * Inserts when id is 0 and keeps the generated id; otherwise it updates the row with this id.
	 * Any exception is retried up to five times, 100 ms apart, and after five failures id keeps
	 * its old value. With init false the in-memory children are left as they are.
	 */
	private long save(SqlDatabase db, boolean init)
	{
		ContentValues cv = new ContentValues();
		cv.put(FolderTable.NAME, name);
		cv.put(FolderTable.PARENT, parent);
		
		for(int c = 0; c < 5; c++)
		{
			try
			{
				if (id == 0)
				{
					id = db.insert(FolderTable.TABLE_NAME, null, cv);
					break;
				}

				db.update(FolderTable.TABLE_NAME, cv, "_id=" + id, null);
				break;
			}
			catch(Exception ex) 
			{ 
				try
				{
					Thread.sleep(100);
				}
				catch (Exception ex2) { }
			}
		}
		
		if(init) init(db, id);
		return id;
	}

	public void delete()
	{
		SqlDatabase db = Database.openAdventuresWriteble();
		// Removes only this folder's row; rows of child folders and of items in it are not touched
		// by this statement.
		db.execSQL("delete from folders where _id = " + id);
		db.close();
	}
	
	private final String PREFS_LAST_FOLDER = "last_folder";
	
	/**
	 * Resolves the saved path one segment at a time, keeping the id of the last segment found.
	 * Lookup is by name alone, not by parent, so the first row the query returns for a name wins.
	 * For "/A/B" with no row named B, the folder ends on A's id.
	 */
	public void loadLastFolder()
	{
		Preferences prefs = Preferences.instance();
		String lastFolderPath = prefs.getString(PREFS_LAST_FOLDER, "");
		if(lastFolderPath == null || lastFolderPath.length() == 0) return;
		// Dropping the leading slash keeps split from producing an empty first segment.
		if(lastFolderPath.startsWith("/")) lastFolderPath = lastFolderPath.substring(1);
		if(lastFolderPath.length() == 0) return;

		SqlDatabase db = Database.openAdventuresReadable();
		
		String[] path = lastFolderPath.split("/");
		long newId = -1;
		for(String name : path)
		{
			Cursor cursor = db.rawQuery("select _id from folders where name = ?", new String[] { name });
			if(cursor.moveToFirst()) newId = cursor.getLong(0);
			cursor.close();
		}
		
		if(newId != id) init(db, newId);
		db.close();
	}
	
	/**
	 * Stores the path built by init; loadLastFolder reads it back.
	 */
	public void savelastFolder()
	{
		Preferences prefs = Preferences.instance();
		prefs.setString(PREFS_LAST_FOLDER, fullPath);
	}
	
	/**
	 * Points and tracks are loaded at most once per object, and later calls reuse them. Returns
	 * this for chaining.
	 */
	public Folder loadData()
	{
		if (points == null) points = WayPoints.fromFolder(id);
		if (tracks == null)
		{
			tracks = Tracks.fromFolder(id);
			tracks.initWayPoints();
		}
		
		folders.sort();
		return this;
	}
	
	public WayPoints getPoints()
	{
		return points;
	}

	public Tracks getTracks()
	{
		return tracks;
	}

	public ArrayList<Route> getRoutes()
	{
		return routes;
	}
	
	public void setRoutes(ArrayList<Route> routes)
	{
		this.routes = routes;
	}
	
	/**
	 * Counts only points with track_id 0, meaning points that are not part of a track.
	 */
	public int getPointCount()
	{
		if(pointCount < 0)
		{
			pointCount = 0;
			SqlDatabase db = Database.openAdventuresReadable();
			
			Cursor c = db.rawQuery("select count(_id) from wpoints where folder = " + id + " and track_id = 0", null);
			if(c.moveToFirst()) this.pointCount = c.getInt(0); 
			c.close();
			
			db.close();
		}
		return pointCount;
	}
	
	/**
	 * Counts the points whose track_id is non-zero, meaning points that belong to a track.
	 */
	public int getPointCountInTrack()
	{
		if(pointCountInTrack < 0)
		{
			pointCountInTrack = 0;
			SqlDatabase db = Database.openAdventuresReadable();
			
			Cursor c = db.rawQuery("select count(_id) from wpoints where folder = " + id + " and track_id <> 0", null);
			if(c.moveToFirst()) this.pointCountInTrack = c.getInt(0); 
			c.close();
			
			db.close();
		}
		return pointCountInTrack;
	}
	
	public int getTrackCount()
	{
		if(trackCount < 0)
		{
			trackCount = 0;
			SqlDatabase db = Database.openAdventuresReadable();
			
			Cursor c = db.rawQuery("select count(_id) from tracks where folder = " + id, null);
			if(c.moveToFirst()) this.trackCount = c.getInt(0); 
			c.close();
			
			db.close();
		}
		return trackCount;
	}
	
	public long getId()
	{
		return id;
	}
	
	public void setId(long id)
	{
		this.id = id;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public long getParent()
	{
		return parent;
	}
	
	public void setParent(int parent)
	{
		this.parent = parent;
	}
	
	public Folder getParentFolder()
	{
		return parentFolder;
	}
	
	public void setParentFolder(Folder parentFolder)
	{
		this.parentFolder = parentFolder;
	}
	
	public Folders getFolders()
	{
		return folders;
	}
	
	public String getFullPath()
	{
		return fullPath;
	}
	
	public static enum SelectionTypeEnum { Points, Tracks, All };
		
	/**
	 * Writes the rows for this folder, and for the subtree if asked, then updates the in-memory
	 * flags of this folder's tracks and points whatever selectionType is. tracks and points must
	 * already be set, for example by loadData.
	 */
	public void setVisibility(boolean visible, boolean includeSubFolders, SelectionTypeEnum selectionType)
	{
		SqlDatabase db = Database.openAdventuresWriteble();
		setVisibility(visible, includeSubFolders, selectionType, db);
		db.close();
		
		for(Track t : tracks) t.setVisible(visible);
		for(WayPoint p : points) p.setVisible(visible);
	}
	
	/**
	 * Uses one bulk UPDATE per folder and table. Children share the same database handle, and
	 * their in-memory items are not changed.
	 */
	private void setVisibility(boolean visible, boolean includeSubFolders, SelectionTypeEnum selectionType, SqlDatabase db)
	{
		if(selectionType == SelectionTypeEnum.All || selectionType == SelectionTypeEnum.Points)
		{
			String sqlPoints = "update wpoints set visible = " + (visible ? "1" : "0") + " where folder = " + id;
			db.execSQL(sqlPoints);
		}
		
		if(selectionType == SelectionTypeEnum.All || selectionType == SelectionTypeEnum.Tracks)
		{
			String sqlTracks = "update tracks set visible = " + (visible ? "1" : "0") + " where folder = " + id;
			db.execSQL(sqlTracks);
		}
				
		if(!includeSubFolders) return;
		
		for(Folder f : folders)
			f.setVisibility(visible, includeSubFolders, selectionType, db);
	}

	public void revertVisibility(boolean includeSubFolders, SelectionTypeEnum selectionType)
	{
		SqlDatabase db = Database.openAdventuresWriteble();
		revertVisibility(includeSubFolders, selectionType, db);
		db.close();
	}

	/**
	 * Each item is flipped and saved on its own because its new value depends on its current one.
	 * loadData runs first in every folder visited.
	 */
	private void revertVisibility(boolean includeSubFolders, SelectionTypeEnum selectionType, SqlDatabase db)
	{
		loadData();
		
		if(selectionType == SelectionTypeEnum.All || selectionType == SelectionTypeEnum.Points)
		{
			for(WayPoint p : points)
			{
				p.invertVisibility();
				p.save(db);
			}
		}
		
		if(selectionType == SelectionTypeEnum.All || selectionType == SelectionTypeEnum.Tracks)
		{
			for(Track t : tracks)
			{
				t.invertVisibility();
				t.save(db);
			}
		}
				
		if(!includeSubFolders) return;
		
		for(Folder f : folders)
			f.revertVisibility(includeSubFolders, selectionType, db);
	}
	
	/**
	 * Same flow as setVisibility, applied to the checked column and the items' checked flags.
	 */
	public void setSelection(boolean checked, boolean includeSubFolders, SelectionTypeEnum selectionType)
	{
		SqlDatabase db = Database.openAdventuresWriteble();
		setSelection(checked, includeSubFolders, selectionType, db);
		db.close();
		
		for(Track t : tracks) t.setChecked(checked);
		for(WayPoint p : points) p.setChecked(checked);
	}
	
	private void setSelection(boolean checked, boolean includeSubFolders, SelectionTypeEnum selectionType, SqlDatabase db)
	{
		if(selectionType == SelectionTypeEnum.All || selectionType == SelectionTypeEnum.Points)
		{
			String sqlPoints = "update wpoints set checked = " + (checked ? "1" : "0") + " where folder = " + id;
			db.execSQL(sqlPoints);
		}
		
		if(selectionType == SelectionTypeEnum.All || selectionType == SelectionTypeEnum.Tracks)
		{
			String sqlTracks = "update tracks set checked = " + (checked ? "1" : "0") + " where folder = " + id;
			db.execSQL(sqlTracks);
		}
				
		if(!includeSubFolders) return;
		
		for(Folder f : folders)
			f.setSelection(checked, includeSubFolders, selectionType, db);
	}

	public void revertSelection(boolean includeSubFolders, SelectionTypeEnum selectionType)
	{
		SqlDatabase db = Database.openAdventuresWriteble();
		revertSelection(includeSubFolders, selectionType, db);
		db.close();
	}
	
	/**
	 * Same per-item flip and save as revertVisibility, applied to the checked state.
	 */
	private void revertSelection(boolean includeSubFolders, SelectionTypeEnum selectionType, SqlDatabase db)
	{
		loadData();
		
		if(selectionType == SelectionTypeEnum.All || selectionType == SelectionTypeEnum.Points)
		{
			for(WayPoint p : points)
			{
				p.invertChecked();
				p.save(db);
			}
		}
		
		if(selectionType == SelectionTypeEnum.All || selectionType == SelectionTypeEnum.Tracks)
		{
			for(Track t : tracks)
			{
				t.invertChecked();
				t.save(db);
			}
		}
				
		if(!includeSubFolders) return;
		
		for(Folder f : folders)
			f.revertSelection(includeSubFolders, selectionType, db);
	}
	
	////////////////////////////
	////// Folder distribution in objects
	////////////////////////////

	public Folder (Tracks tracks, WayPoints points, ArrayList<Route> routes)
	{
		// Starts from an unsaved folder named "/" and places each track under the folder that
		// matches its own folder's full path, creating nested in-memory folders as needed. A path
		// equal to "/" keeps the item at the root.
		this("/");
		
		for (Track t : tracks)
		{
			t.initWayPoints();
			String fullPath = t.getFolder().fullPath;
			if(fullPath.equals(this.name)) { this.tracks.add(t); continue; }
			
			Folder validFolder = this.folders.validate(fullPath);
			if(validFolder == null) this.tracks.add(t);
			else validFolder.tracks.add(t);
		}
		
		for (WayPoint p : points)
		{
			// Points that belong to any of the given tracks are skipped, so they are not listed on
			// their own as well.
			if(tracks.containsWayPoint(p.getId())) continue;

			String fullPath = p.getFolder().fullPath;
			if(fullPath.equals(this.name)) { this.points.add(p); continue; }
			
			Folder validFolder = this.folders.validate(fullPath);
			if(validFolder == null) this.points.add(p);
			else validFolder.points.add(p);
		}
		
		
		this.routes = routes;
	}
	
	/**
	 * Opens a writable database and starts the resolution with no parent folder.
	 */
	public void validateImport(String rootName, Tracks tracks, WayPoints points)
	{
		SqlDatabase db = Database.openAdventuresWriteble();
		validateImport(db, rootName, null, tracks, points);
		db.close();
	}
		
	/**
	 * Maps the in-memory tree onto rows. A folder with a positive id is already stored and returns
	 * at once, skipping its subtree. An empty or "root" name stays the root with id 0, unless it
	 * is a top-level folder without children and rootName is given, in which case it takes
	 * rootName. Other folders find or create their row under the parent. Tracks and points whose
	 * folder id is not positive and equals the pre-resolution id are re-pointed to this folder.
	 */
	public void validateImport(SqlDatabase db, String rootName, Folder parentFolder, Tracks tracks, WayPoints points)
	{
		// id before the import resolution, used to match the imported items
		long oldId = id;
		if (oldId > 0) return;
		
		boolean isRoot = name.length() == 0 || name.equals("root");
		if(isRoot && parentFolder == null && folders.size() == 0 && rootName != null) { name = rootName; isRoot = false; }
		
		if (isRoot)
		{
			name = "";
			id = 0;
		}
		else id = getFromPath(db, parentFolder);
			
		for(Track t : tracks) { if(t.getFolder().id > 0) continue; if(t.getFolder().id == oldId) t.setFolder(this); }
		for(WayPoint p : points) { if(p.getFolder().id > 0) continue; if(p.getFolder().id == oldId) p.setFolder(this); }			
		for(Folder f : folders) f.validateImport(db, rootName, this, tracks, points);
	}
	
	/**
	 * Matches the name case-insensitively under the parent's id, or 0 without a parent. When no
	 * row matches, it inserts one with init false, because init would clear the in-memory children
	 * that validateImport still has to recurse into.
	 */
	private long getFromPath(SqlDatabase db, Folder parentFolder)
	{
		long newId = 0;
		long parentId = parentFolder != null ? parentFolder.id : 0;
		Cursor cursor = db.rawQuery("select _id from folders where LOWER(name) = ? and parent = " + parentId, new String[] { name.toLowerCase(Locale.ROOT) });
		if(cursor.moveToFirst()) newId = cursor.getInt(0); 
		cursor.close();
	
		if (newId == 0)
		{
			id = 0;
			parent = parentId;
			newId = save(db, false);
		}
		
		return newId;
	}
	
	@Override
	public String toString()
	{
		return id + ": " + this.name;
	}
}
