/*
 * Parses a length pair written as two integers separated by '#', and writes it back in the same
 * form.
 */
package sollerix.lib.maps.data.adventures;

import android.text.TextUtils;

public class AdventureLength {
	// Parsed from "x#y"
	public int x;
	public int y;
	
	public AdventureLength() {
		
	}
	
	public AdventureLength(String input) {
		// Empty input or input without '#' leaves both values at 0.
		if (TextUtils.isEmpty(input)) {
			return;
		}
		int ix = input.indexOf("#");
		if (ix < 0) {
			return;
		}
		this.x = paseInt(input.substring(0, ix));
		this.y = paseInt(input.substring(ix + 1));
	}	
	
	
	
	/**
	 * A part that does not parse becomes 0, for example "12#abc" gives x 12 and y 0.
	 */
	private int paseInt(String input) {
		try {
			return Integer.parseInt(input);
		}catch(Exception e) {
			
		}
		return 0;
	}



	@Override
	public String toString() {
		return "" + x + "#" + y;
	}

}
