/*
 * Enumerates the kinds of track work, each pairing a numeric id with a string resource and a
 * drawable resource. Whether each kind is shown is kept as a boolean preference whose key is a
 * fixed prefix plus the id. None, with id 0, is a placeholder: fromId falls back to it, it is
 * never visible, its visibility is never stored, and all() leaves it out. visible() filters every
 * constant through isVisible, so it reads the preferences on each call.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.settings.Preferences;

import java.util.ArrayList;

public enum TrackWorkType
{
	None( 0, 0, R.string.label_null ),

	Bush( 1, R.string.track_work_bush, R.drawable.ic_path_work_1 ),
	Prunning( 2, R.string.track_work_pruning, R.drawable.ic_path_work_2 ),
	Broaching( 3, R.string.track_work_broaching, R.drawable.ic_path_work_3 ),
	Widening( 4, R.string.track_work_widening, R.drawable.ic_path_work_4 ),
	Leveling( 5, R.string.track_work_leveling, R.drawable.ic_path_work_5 ),
	Formation( 6, R.string.track_work_formation, R.drawable.ic_path_work_6 ),
	Cobble( 7, R.string.track_work_cobble, R.drawable.ic_path_work_7 );

	/**
	 * The full key appends the id, so Broaching (id 3) is stored under
	 * "track_work_type_visibility_3".
	 */
	private static final String PREFS_KEY = "track_work_type_visibility_";

	private int id;
	private int icon;
	private int text;

	private TrackWorkType( int id, int text, int icon )
	{
		this.id = id;
		this.text = text;
		this.icon = icon;
	}

	public int getId()
	{
		return id;
	}

	public int getText()
	{
		return text;
	}

	public int getIcon()
	{
		return icon;
	}

	public static TrackWorkType fromId( int id )
	{
		TrackWorkType[] values = TrackWorkType.values();
		for( TrackWorkType item : values )
		{
			if( item.id == id )
				return item;
		}
		// An id with no constant, such as 9, yields None rather than null, so callers can always
		// call methods on the result.
		return None;
	}

	public boolean isVisible()
	{
		// This check is what keeps None out of the visible() result.
		if( id == 0 )
			return false;

		// A type whose preference was never written counts as visible, so every real type starts
		// out shown.
		return Preferences.instance().getBoolean( PREFS_KEY + id, true );
	}

	public void setVisibility( boolean visible )
	{
		// None has no preference entry, so hiding or showing it has no effect.
		if( id == 0 )
			return;

		Preferences.instance().setBoolean( PREFS_KEY + id, visible );
	}

	public static TrackWorkType[] all()
	{
		ArrayList<TrackWorkType> list = new ArrayList<>();

		for( TrackWorkType type : TrackWorkType.values() )
		{
			if( type.id != 0 )
				list.add( type );
		}

		// Copying in list order keeps declaration order, so all() returns seven entries, Bush
		// through Cobble.
		TrackWorkType[] result = new TrackWorkType[list.size()];

		for( int i = 0; i < result.length; i++ )
			result[i] = list.get( i );

		return result;
	}


	public static TrackWorkType[] visible()
	{
		ArrayList<TrackWorkType> list = new ArrayList<>();

		for( TrackWorkType type : TrackWorkType.values() )
		{
			if( type.isVisible() )
				list.add( type );
		}

		TrackWorkType[] result = new TrackWorkType[list.size()];

		for( int i = 0; i < result.length; i++ )
			result[i] = list.get( i );

		return result;
	}
}
