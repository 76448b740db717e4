/*
 * List of length pairs parsed from comma-separated "x#y" entries, such as "1#2,3#4" giving two
 * entries, and joined back the same way.
 */
package sollerix.lib.maps.data.adventures;

import android.text.TextUtils;

import java.util.ArrayList;

public class AdventureLengths extends ArrayList<AdventureLength>
{
	private static final long serialVersionUID = -400657092465639828L;

	public AdventureLengths() {
		super();
	}
	
	public AdventureLengths(String input) {
		
		if (TextUtils.isEmpty(input)) {
			return;
		}
		String[] str = input.split(",");
		for (String el : str ) {
			super.add(new AdventureLength(el));
		}
	}
	
	
	@Override
	public String toString() {
		String ret = "";
		for (AdventureLength len : this) {
			ret += len.toString() + ",";
		}
		// Drops the trailing comma; an empty list gives an empty string.
		return ret.length() > 0 ? ret.substring(0, ret.length() - 1) : ret;
	}
	
	
}
