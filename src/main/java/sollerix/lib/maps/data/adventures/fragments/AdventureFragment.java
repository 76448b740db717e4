package sollerix.lib.maps.data.adventures.fragments;

import androidx.fragment.app.Fragment;

/**
 * A fragment of a selected adventure, identified by a tag.
 */
public class AdventureFragment extends Fragment 
{
	private final String tag;
	
	public AdventureFragment()
	{
		this(null);
	}
	
	/**
	 * The tag is fixed at construction.
	 */
	public AdventureFragment(String tag)
	{
		this.tag = tag;
	}
}
