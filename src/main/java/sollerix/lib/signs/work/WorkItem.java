/*
 * Base class for work items placed at a geographic point. Each has a numeric type code, a
 * location, dimensions, sub and third types, and project and parent links, all stored as one row
 * of the workitems table. Static create methods turn a type code into the matching subclass, or
 * rebuild an item from a cursor row or a row id. save inserts when the row id is below 1 and
 * updates otherwise. Subclasses declare which measurements apply through the abstract has flags.
 * Map icons are built from an image path derived from the type code and kept in a static cache
 * shared by every instance.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.signs.Project;
import sollerix.lib.sites.SiteIcon;
import sollerix.lib.sites.SiteIcons;
import sollerix.lib.tracking.TrackPoint;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.ViewStub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

import org.oscim.android.canvas.AndroidBitmap;
import org.xmlpull.v1.XmlSerializer;

public abstract class WorkItem extends BaseWorkItem
{
	/**
	 * setIconType appends the icon type code, so a stair (7) uses "signs/work_item_7".
	 */
	private static final String MAIN_IMAGE_PATH = "signs/work_item_";

	/** Object types */

	public static final int WORKITEM_SIGN_CENTRAL = 91;	// + sub type
	/**
	 * Codes 91 to 96 encode a sign whose subType is the code minus 91: 93 gives a Sign with
	 * subType 2, and getIconType turns a sign's subType back into the same code.
	 */
	public static final int WORKITEM_SIGN_AREA = 92;	// + sub type
	public static final int WORKITEM_SIGN_TRACK = 93;	// + sub type
	public static final int WORKITEM_SIGN_DIRECTION = 94;	// + sub type
	public static final int WORKITEM_SIGN_LABEL = 95;	// + sub type
	public static final int WORKITEM_SIGN_ENV = 96;	// + sub type


	public static final int WORKITEM_MARK = 1;
	public static final int WORKITEM_SIGN = 2;
	public static final int WORKITEM_RECREATION = 3;
	public static final int WORKITEM_WALL = 4;
	public static final int WORKITEM_RETAINING_WALL = 5;
	public static final int WORKITEM_RAMP = 6;
	public static final int WORKITEM_STAIR = 7;
	public static final int WORKITEM_PAVING = 8;
	public static final int WORKITEM_SEAT = 9;
	public static final int WORKITEM_KIOSK = 10;
	public static final int WORKITEM_PROTECTION = 11;
	public static final int WORKITEM_FOUNTAIN = 12;
	public static final int WORKITEM_BRIDGE = 13;
	public static final int WORKITEM_REFUGE = 14;
	public static final int WORKITEM_DOOR = 15;

	/**
	 * repairs() walks exactly this range, so each code from 51 to 53 must have a case in create.
	 */
	public static final int WORKITEM_FALLEN_TREE = 51;
	public static final int WORKITEM_FALLEN_ROCK = 52;
	public static final int WORKITEM_LANDSLIDE = 53;

	/**
	 * workItems calls methods on every item it creates without a null check, so each code in this
	 * range needs a case in create; codes 1 to 15 all have one.
	 */
	private static final int MIN_ID = WORKITEM_MARK;
	private static final int MAX_ID = WORKITEM_DOOR;


	/**
	 * Source-only marker for int values that hold object type codes; it has no effect at run time.
	 */
	@Retention( RetentionPolicy.SOURCE )
	public @interface ObjectType {

	}

	/**
	 * Static, so one icon cache serves every instance; addIcon creates it on first use.
	 */
	private static SiteIcons icons;

	/**
	 * -1 marks an item with no row yet; save treats any value below 1 as new and inserts.
	 */
	protected long rowId = -1;
	protected long parent;
	protected long project;

	protected String name = ""; // user name
	protected String comments = ""; // comment
	protected String photo = "";
	private @ObjectType int type;
	protected int subType;
	protected int thirdType;

	protected WorkItemTypes subTypes;
	protected WorkItemTypes thirdTypes;

	protected double latitude; // latitude
	protected double longitude; // longitude
	protected double altitude; // altitude
	/**
	 * Becomes 1 through setParent when a parent is set and no size is recorded yet.
	 */
	protected int parentSize;

	protected String imagePath = "";

	protected int length;
	protected int width;
	protected int height;
	protected int depth;
	protected int slope;
	protected int size;
	protected boolean rail;

	protected boolean visible;
	protected WorkItems children;

	private String progress = "";
	/**
	 * setPriority keeps this between 1 and 3.
	 */
	private int priority = 1;

	/**
	 * The point may be null, as workItems and repairs pass, in which case the coordinates stay 0.
	 * Codes without a case here go to createSign.
	 */
	public static WorkItem create( int type, TrackPoint point )
	{
		switch( type )
		{
			case WORKITEM_MARK:
				return new Mark( point );
			case WORKITEM_BRIDGE:
				return new Bridge( point );
			case WORKITEM_DOOR:
				return new Door( point );
			case WORKITEM_REFUGE:
				return new Reguge( point );
			case WORKITEM_RECREATION:
				return new Recreation( point );
			case WORKITEM_PROTECTION:
				return new Protection( point );
			case WORKITEM_SIGN:
				return new Sign( point );
			case WORKITEM_SEAT:
				return new Seat( point );
			case WORKITEM_RAMP:
				return new Ramp( point );
			case WORKITEM_WALL:
				return new Wall( point );
			case WORKITEM_PAVING:
				return new Paving( point );
			case WORKITEM_RETAINING_WALL:
				return new RetainingWall( point );
			case WORKITEM_STAIR:
				return new Stair( point );
			case WORKITEM_FALLEN_TREE:
				return new FallenTree( point );
			case WORKITEM_FALLEN_ROCK:
				return new FallenRock( point );
			case WORKITEM_LANDSLIDE:
				return new Landslide( point );
			case WORKITEM_KIOSK:
				return new Kiosk( point );
			case WORKITEM_FOUNTAIN:
				return new Fountain( point );

			default:
				return createSign( type, point );
		}
	}

	private static WorkItem createSign( int type, TrackPoint point )
	{
		// Any other code yields null, and create(Cursor) then also returns null for that row.
		if ( type >= WORKITEM_SIGN_CENTRAL && type <= WORKITEM_SIGN_ENV )
		{
			WorkItem item = new Sign( point );
			item.setSubType( type - WORKITEM_SIGN_CENTRAL );
			return item;
		}

		return null;
	}

	/**
	 * Returns null if the second database cannot be opened or no row has this id. The cursor is
	 * closed before its database.
	 */
	public static WorkItem create( long id )
	{
		SqlDatabase database = Database.openSecondReadable();
		if ( database == null )
			return null;

		Cursor cursor = database.rawQuery( "select * from workitems where _id = " + id, null );
		WorkItem work = null;
		if ( cursor.moveToFirst() )
			work = create( cursor );

		cursor.close();
		database.close();

		if ( work != null )
			work.setIconType();

		return work;
	}

	/**
	 * Reads the cursor's current row using the column names that save writes. setParent runs
	 * before setParentSize, so the stored parent_size wins over the 1 that setParent may assign.
	 * setSubType runs before setThirdType because a changed sub-type resets the third type to 0.
	 */
	public static WorkItem create( Cursor cursor )
	{
		int type = cursor.getInt( cursor.getColumnIndex( "item_type" ) );
		TrackPoint point = new TrackPoint( cursor.getDouble( cursor.getColumnIndex( "lat" ) ),
				cursor.getDouble( cursor.getColumnIndex( "lon" ) ) );

		point.setAltitude( cursor.getDouble( cursor.getColumnIndex( "alt" ) ) );

		WorkItem work = create( type, point );

		if ( work == null )
			return null;

		work.setId( cursor.getLong( cursor.getColumnIndex( "_id" ) ) );
		work.setParent( cursor.getLong( cursor.getColumnIndex( "parent_id" ) ) );
		work.setParentSize( cursor.getInt( cursor.getColumnIndex( "parent_size" ) ) );
		work.setName( cursor.getString( cursor.getColumnIndex( "name" ) ) );
		work.setLength( cursor.getInt( cursor.getColumnIndex( "length" ) ) );
		work.setWidth( cursor.getInt( cursor.getColumnIndex( "width" ) ) );
		work.setHeight( cursor.getInt( cursor.getColumnIndex( "height" ) ) );
		work.setDepth( cursor.getInt( cursor.getColumnIndex( "depth" ) ) );
		work.setSlope( cursor.getInt( cursor.getColumnIndex( "slope" ) ) );
		work.setSize( cursor.getInt( cursor.getColumnIndex( "size" ) ) );
		work.setRail( cursor.getInt( cursor.getColumnIndex( "rail" ) ) != 0 );
		work.setSubType( cursor.getInt( cursor.getColumnIndex( "sub_type" ) ) );
		work.setThirdType( cursor.getInt( cursor.getColumnIndex( "third_type" ) ) );
		work.setVisible( cursor.getInt( cursor.getColumnIndex( "visible" ) ) != 0 );
		work.setComments( cursor.getString( cursor.getColumnIndex( "comments" ) ) );
		work.setProject( cursor.getLong( cursor.getColumnIndex( "project_id" ) ) );
		work.setPhoto( cursor.getString( cursor.getColumnIndex( "photo" ) ) );
		work.setProgress( cursor.getString( cursor.getColumnIndex( "progress" ) ) );
		work.setPriority( cursor.getInt( cursor.getColumnIndex( "priority" ) ) );
		work.setSavedData( cursor.getString( cursor.getColumnIndex( "add_data" ) ) );
		// Must follow setSubType, since a sign's icon path depends on its sub-type and the
		// constructor built it with sub-type 0.
		work.setIconType();

		return work;
	}


	/**
	 * Creates one sample item, without a point, for each base code from MIN_ID to MAX_ID, skipping
	 * items hidden from the browser and, if asked, containers.
	 */
	public static ArrayList<WorkItem> workItems( boolean withoutContainers )
	{
		ArrayList<WorkItem> items = new ArrayList<>();

		for( int k = MIN_ID; k <= MAX_ID; k++ )
		{
			WorkItem item = WorkItem.create( k, null );

			if( !item.isVisibleInBrowser() )
				continue;

			if( withoutContainers && item.isContainer() )
				continue;

			items.add( item );
		}

		return items;
	}

	/**
	 * Same idea as workItems for the repair codes 51 to 53; containers are not filtered.
	 */
	public static ArrayList<WorkItem> repairs()
	{
		ArrayList<WorkItem> items = new ArrayList<>();

		for ( int k = WORKITEM_FALLEN_TREE; k <= WORKITEM_LANDSLIDE; k++ )
		{
			WorkItem item = WorkItem.create( k, null );

			if( item.isVisibleInBrowser() )
				items.add( item );
		}

		return items;
	}


	protected WorkItem()
	{
	}

	/**
	 * The icon path is set here from the type with sub-type 0, and items start visible.
	 */
	protected WorkItem( int type, TrackPoint point )
	{
		this.type = type;
		setIconType();
		this.visible = true;

		if( point == null )
			return;

		latitude = point.getLatitude();
		longitude = point.getLongitude();
		altitude = point.getAltitude();
	}

	public abstract int getTextId();

	@Override
	public int getExportType()
	{
		return type;
	}

	/**
	 * Opens the second writable database for this one save and closes it afterwards, then returns
	 * the row id.
	 */
	public long save()
	{
		SqlDatabase database = Database.openSecondWriteble();
		save( database );
		database.close();
		return rowId;
	}

	public long save( SqlDatabase database )
	{
		ContentValues value = new ContentValues();

		// Only a new item with no project is given the selected project; an update keeps the
		// stored project, even when it is 0.
		if ( rowId < 1 )
		{
			if ( project == 0 )
				project = Project.getSelectedId();
		}

		// The photo field is replaced by what savePhoto returns before it is written to the row.
		photo = super.savePhoto( project, photo, latitude, longitude );

		value.put( "parent_id", parent );
		value.put( "parent_size", parentSize );
		value.put( "name", name );
		value.put( "item_type", type );
		value.put( "lat", latitude );
		value.put( "lon", longitude );
		value.put( "alt", altitude );
		value.put( "length", length );
		value.put( "width", width );
		value.put( "height", height );
		value.put( "depth", depth );
		value.put( "slope", slope );
		value.put( "size", size );
		value.put( "rail", rail ? 1 : 0 );
		value.put( "sub_type", subType );
		value.put( "third_type", thirdType );
		value.put( "visible", visible ? 1 : 0 );
		value.put( "comments", comments );
		value.put( "project_id", project );
		value.put( "photo", photo );
		value.put( "progress", progress );
		value.put( "priority", priority );
		value.put( "add_data", getSavedData() );

		// The insert result becomes rowId, so a second save of the same object updates that row
		// instead of inserting again.
		if ( rowId < 1 )
			rowId = database.insert( "workitems", null, value );
		else
			database.update( "workitems", value, "_id=" + rowId, null );

		return rowId;
	}

	/**
	 * Replaces any children list with one read through the given database; getChildren builds its
	 * list from rowId alone when none is loaded.
	 */
	public void loadChildren( SqlDatabase database )
	{
		children = new WorkItems( rowId, database );
	}

	// Returns the text id of the size label.
	public int getSizeTextId() { return R.string.label_meters; }

	public int getSubTypeTextId() { return R.string.label_type; }

	// Returns possible child types or zero length array.
	public int[] getChildTypes()
	{
		return new int[0];
	}

	public int getType()
	{
		return type;
	}

	public long getId()
	{
		return rowId;
	}

	public void setId( long id )
	{
		rowId = id;
	}

	public long getProject()
	{
		return project;
	}

	public void setProject( long id )
	{
		project = id;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength( int length )
	{
		this.length = length;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth( int width )
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight( int height )
	{
		this.height = height;
	}

	public int getDepth()
	{
		return depth;
	}

	public void setDepth( int depth )
	{
		this.depth = depth;
	}

	public int getSlope()
	{
		return slope;
	}

	public void setSlope( int slope )
	{
		this.slope = slope;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize( int size )
	{
		this.size = size;
	}

	public boolean getRail()
	{
		return rail;
	}

	public void setRail( boolean hasRail )
	{
		rail = hasRail;
	}

	public long getParent()
	{
		return parent;
	}

	/**
	 * A parent id of 0 means no parent and leaves parentSize alone; otherwise a size of 0 becomes
	 * 1.
	 */
	public void setParent( long parent )
	{
		this.parent = parent;
		if ( parent == 0 )
			return;

		if ( parentSize == 0 )
			parentSize = 1;
	}

	public String getPhoto()
	{
		return photo;
	}

	public void setPhoto( String photo )
	{
		// Null becomes an empty string so the photo field is never null.
		if ( photo == null )
			photo = "";

		this.photo = photo;
	}

	public int getParentSize()
	{
		return parentSize;
	}

	public void setParentSize( int size )
	{
		this.parentSize = size;
	}

	public boolean isParent()
	{
		return false;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getComments()
	{
		return comments;
	}

	public void setComments( String comments )
	{
		this.comments = comments;
	}

	public int getSubType()
	{
		return subType;
	}

	/**
	 * Setting the same value does nothing; a new value drops the third-type list and resets the
	 * third type to 0.
	 */
	public void setSubType( int type )
	{
		if ( type == subType )
			return;

		subType = type;

		thirdTypes = null;
		thirdType = 0;
	}

	public int getThirdType()
	{
		return thirdType;
	}

	public void setThirdType( int type )
	{
		thirdType = type;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public void setLatitude( double latitude )
	{
		this.latitude = latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public void setLongitude( double longitude )
	{
		this.longitude = longitude;
	}

	public double getAltitude()
	{
		return altitude;
	}

	public void setAltitude( double altitude )
	{
		this.altitude = altitude;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible( boolean visible )
	{
		this.visible = visible;
	}

	public String getProgress()
	{
		return progress;
	}

	public void setProgress( String progress )
	{
		this.progress = progress;
	}


	public WorkItems getChildren()
	{
		if ( children == null )
			children = new WorkItems( rowId );

		return children;
	}

	public TrackPoint getPoint()
	{
		TrackPoint point = new TrackPoint( latitude, longitude );
		point.setAltitude( altitude );
		return point;
	}

	/**
	 * Without a list set by the subclass, an empty one is built once and reused.
	 */
	public WorkItemTypes getSubTypes( Context context )
	{
		if ( subTypes == null )
			subTypes = new WorkItemTypes( context, WorkItemTypes.Items.create() );

		return subTypes;
	}

	public WorkItemTypes getThirdTypes( Context context )
	{
		if ( thirdTypes == null )
			thirdTypes = new WorkItemTypes( context, WorkItemTypes.Items.create() );

		return thirdTypes;
	}

	public int getPriority()
	{
		return priority;
	}

	/**
	 * Out-of-range values are clamped: 0 becomes 1 and 5 becomes 3.
	 */
	public void setPriority( int newPriority )
	{
		if ( newPriority < 1 )
			newPriority = 1;
		else if ( newPriority > 3 )
			newPriority = 3;

		priority = newPriority;
	}

	public abstract boolean isContainer();

	public abstract boolean hasLength();
	public abstract boolean hasWidth();
	public abstract boolean hasHeight();
	public abstract boolean hasDepth();
	public abstract boolean hasSlope();
	public abstract boolean hasSize();
	public abstract boolean hasRail();
	public abstract boolean supportsThirdTypes();

	public abstract boolean isVisibleInBrowser();

	/**
	 * Renders the round map bitmap to PNG bytes and decodes them into a Drawable; returns null
	 * when no bitmap could be produced.
	 */
	public Drawable getDrawable()
	{
		AndroidBitmap bitmap = getAndroidBitmap( SvgBitmap.ViewType.RoundMap );
		if ( bitmap == null )
			return null;

		byte[] data = bitmap.getPngEncodedData();

		return Drawable.createFromStream( new ByteArrayInputStream(data), "articleImage");
	}

	private void setIconType()
	{
		imagePath = MAIN_IMAGE_PATH + getIconType();
	}

	/**
	 * A sign maps to its variant code, so a sign with subType 2 gives 93; every other item uses
	 * its own type code.
	 */
	private int getIconType()
	{
		int icon = type;
		if ( type == WORKITEM_SIGN )
			icon = WORKITEM_SIGN_CENTRAL + subType;

		return icon;
	}


	/**
	 * Looks up the shared cache first. On a miss, a mark asked for the round map view is drawn in
	 * the small view instead, and the new bitmap is stored under this item's type code.
	 */
	public AndroidBitmap getAndroidBitmap( SvgBitmap.ViewType type )
	{
		AndroidBitmap bitmap = getIcon( getIconType() );

		if ( bitmap == null )
		{
			if ( this.type == WORKITEM_MARK && type == SvgBitmap.ViewType.RoundMap )
				type = SvgBitmap.ViewType.Small;

			bitmap = SvgBitmap.createMapBitmap( getImagePath(), type );
			addIcon( this.type, bitmap);
		}

		return bitmap;
	}


	/**
	 * Fills, by position, only the fields that are still 0, so saved values win: "3,120" on a
	 * fresh item sets subType 3 and length 120 and leaves the rest. subType is assigned directly,
	 * so thirdType is not reset and the icon path is not rebuilt.
	 */
	public void setSpecs( String specs )
	{
		if ( specs == null || specs.length() == 0 )
			return;

		String[] items = specs.split( "," );

		if ( subType == 0 )
			subType = getSpec( items, 0 );

		if ( length == 0 )
			length = getSpec( items, 1 );

		if ( width == 0 )
			width = getSpec( items, 2 );

		if ( height == 0 )
			height = getSpec( items, 3 );

		if ( depth == 0 )
			depth = getSpec( items, 4 );

		if ( slope == 0 )
			slope = getSpec( items, 5 );

		if ( size == 0 )
			size = getSpec( items, 6 );

		if ( parentSize == 0 )
			parentSize = getSpec( items, 7 );

		if ( thirdType == 0 )
			thirdType = getSpec( items, 8 );
	}


	/**
	 * A missing position or text that is not a plain integer gives 0; " 5" with a leading space
	 * fails to parse and also gives 0.
	 */
	private int getSpec( String[] items, int index )
	{
		if ( index < 0 || index >= items.length )
			return 0;

		try
		{
			return Integer.parseInt( items[index] );
		}
		catch ( Exception e )
		{
			return 0;
		}
	}

	/**
	 * Writes the nine fields in the same order setSpecs reads them back.
	 */
	public String getSpecs()
	{
		return getSpec( subType ) + "," + getSpec( length ) + "," + getSpec( width ) + "," +
			getSpec( height ) + "," + getSpec( depth ) + "," + getSpec( slope ) + "," +
					getSpec( size ) + "," + getSpec( parentSize )+ "," + getSpec( thirdType );
	}

	/**
	 * Nine zeros, one for each position in getSpecs.
	 */
	public static String getEmptySpecs()
	{
		return "0,0,0,0,0,0,0,0,0";
	}

	private String getSpec( int value )
	{
		try
		{
			return Integer.toString( value );
		}
		catch ( Exception e )
		{
			return "0";
		}
	}


	/**
	 * Null bitmaps are not cached, so a failed render is tried again on the next request.
	 */
	private void addIcon( int type, AndroidBitmap bitmap )
	{
		if ( bitmap == null )
			return;

		if ( icons == null )
			icons = SiteIcons.empty();

		icons.add( new SiteIcon( type, bitmap ) );
	}

	private AndroidBitmap getIcon( int type )
	{
		if ( icons == null )
			return null;

		return icons.getIcon( type );
	}


	public boolean showCustomData()
	{
		return true;
	}

	public boolean saveCustomData()
	{
		return true;
	}

	/**
	 * Subclasses override this pair to keep extra data in the add_data column; by default nothing
	 * is written and what is read is ignored.
	 */
	protected String getSavedData()
	{
		return "";
	}
	protected void setSavedData( String data )
	{
	}

	/**
	 * Null becomes an empty element, and any other value is trimmed before it is written.
	 */
	protected void writeTag( XmlSerializer xml, String tag, String value ) throws IllegalArgumentException,
			IllegalStateException, IOException
	{
		if ( value == null )
			value = "";
		else
			value = value.trim();

		xml.startTag( null, tag );
		xml.text( value );
		xml.endTag( null, tag );
	}

	/**
	 * Hooks for subclasses; by default no XML is written and the layout is left as it is.
	 */
	public void export( XmlSerializer xml )
	{
	}

	public void finishLayout( ViewStub view )
	{
	}
}
