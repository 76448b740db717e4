/*
 * Turns a color string into an ARGB int. The string may be "#RRGGBB", "#AARRGGBB" or a name from a
 * static lookup table. Every successful parse passes through checkColor, which raises the HSL
 * saturation to at least 0.75 and puts the original alpha back. A null, empty, malformed or
 * unknown string yields the caller's default instead. The table is filled once when the class
 * loads and is only read after that.
 */
package sollerix.lib.utils;

import androidx.core.graphics.ColorUtils;

import java.util.HashMap;
import java.util.Locale;

public class Colors
{
    /**
     * Keys are all lowercase, so parseColor lowercases a name before the lookup. A name not in the
     * table, such as the spelling "grey", falls back to the default color.
     */
    private static final HashMap<String,Integer> colorNameMap = new HashMap<String,Integer>();


    /**
     * Runs once at class load, before any parseColor call can read the map.
     */
    static
    {
    	// This is the only entry whose alpha byte is zero. checkColor restores the input alpha, so
    	// "transparent" stays fully transparent after its saturation is adjusted.
    	colorNameMap.put("transparent", 0x00FFFFFF);
        colorNameMap.put("aliceblue", 0xfff0f8ff);
        colorNameMap.put("antiquewhite", 0xffFAEBD7);
        // "aqua" and "cyan" hold the same value, as do "fuchsia" and "magenta" further down.
        // Either name gives the same color.
        colorNameMap.put("aqua", 0xff00ffff);
        colorNameMap.put("aquamarine", 0xff7FFFD4);
        colorNameMap.put("azure", 0xfff0ffff);
        colorNameMap.put("beige", 0xfff5f5dc);
        colorNameMap.put("bisque", 0xffffe4c4);
        colorNameMap.put("black", 0xff000000);
        colorNameMap.put("blanchedalmond", 0xffffebcd);
        colorNameMap.put("blue", 0xff0000ff);
        colorNameMap.put("blueviolet", 0xff8A2BE2);
        colorNameMap.put("brown", 0xffA52A2A);
        colorNameMap.put("burlywood", 0xffDEB887);
        colorNameMap.put("cadetblue", 0xff5F9EA0);
        colorNameMap.put("chartreuse", 0xff7FFF00);
        colorNameMap.put("chocolate", 0xffD2691E);
        colorNameMap.put("coral", 0xffFF7F50);
        colorNameMap.put("cornflowerblue", 0xff6495ED);
        colorNameMap.put("cornsilk", 0xfffff8dc);
        colorNameMap.put("crimson", 0xffDC143C);
        colorNameMap.put("cyan", 0xff00ffff);
        colorNameMap.put("darkblue", 0xff00008b);
        colorNameMap.put("darkcyan", 0xff008b8b);
        colorNameMap.put("darkgoldenrod", 0xffB8860B);
        colorNameMap.put("darkgray", 0xffA9A9A9);
        colorNameMap.put("darkgreen", 0xff006400);
        colorNameMap.put("darkkhaki", 0xffBDB76B);
        colorNameMap.put("darkmagenta", 0xff8B008B);
        colorNameMap.put("darkolivegreen", 0xff556B2F);
        colorNameMap.put("darkorange", 0xffFF8C00);
        colorNameMap.put("darkorchid", 0xff9932CC);
        colorNameMap.put("darkred", 0xff8B0000);
        colorNameMap.put("darksalmon", 0xffE9967A);
        colorNameMap.put("darkseagreen", 0xff8FBC8B);
        colorNameMap.put("darkslateblue", 0xff483D8B);
        colorNameMap.put("darkslategray", 0xff2F4F4F);
        colorNameMap.put("darkturquoise", 0xff00CED1);
        colorNameMap.put("darkviolet", 0xff9400D3);
        colorNameMap.put("deeppink", 0xffFF1493);
        colorNameMap.put("deepskyblue", 0xff00BFFF);
        colorNameMap.put("dimgray", 0xff696969);
        colorNameMap.put("dodgerblue", 0xff1E90FF);
        colorNameMap.put("firebrick", 0xffB22222);
        colorNameMap.put("floralwhite", 0xffFFFAF0);
        colorNameMap.put("forestgreen", 0xff228B22);
        colorNameMap.put("fuchsia", 0xffff00ff);
        colorNameMap.put("gainsboro", 0xffDCDCDC);
        colorNameMap.put("ghostwhite", 0xfff8f8ff);
        colorNameMap.put("gold", 0xffFFD700);
        colorNameMap.put("goldenrod", 0xffDAA520);
        colorNameMap.put("gray", 0xff808080);
        colorNameMap.put("green", 0xff008000);
        colorNameMap.put("greenyellow", 0xffADFF2F);
        colorNameMap.put("honeydew", 0xfff0fff0);
        colorNameMap.put("hotpink", 0xffFF69B4);
        colorNameMap.put("indianred", 0xffCD5C5C);
        colorNameMap.put("indigo", 0xff4B0082);
        colorNameMap.put("ivory", 0xfffffff0);
        colorNameMap.put("khaki", 0xffF0E68C);
        colorNameMap.put("lavender", 0xffE6E6FA);
        colorNameMap.put("lavenderblush", 0xfffff0f5);
        colorNameMap.put("lawngreen", 0xff7CFC00);
        colorNameMap.put("lemonchiffon", 0xfffffacd);
        colorNameMap.put("lightblue", 0xffADD8E6);
        colorNameMap.put("lightcoral", 0xffF08080);
        colorNameMap.put("lightcyan", 0xffE0FFFF);
        colorNameMap.put("lightgoldenrodyellow", 0xffFAFAD2);
        colorNameMap.put("lightgreen", 0xff90EE90);
        colorNameMap.put("lightgray", 0xffD3D3D3);
        colorNameMap.put("lightpink", 0xffFFB6C1);
        colorNameMap.put("lightsalmon", 0xffFFA07A);
        colorNameMap.put("lightseagreen", 0xff20B2AA);
        colorNameMap.put("lightskyblue", 0xff87CEFA);
        colorNameMap.put("lightslategray", 0xff778899);
        colorNameMap.put("lightsteelblue", 0xffB0C4DE);
        colorNameMap.put("lightyellow", 0xffffffe0);
        colorNameMap.put("lime", 0xff00ff00);
        colorNameMap.put("limegreen", 0xff32CD32);
        colorNameMap.put("linen", 0xfffaf0e6);
        colorNameMap.put("magenta", 0xffff00ff);
        colorNameMap.put("maroon", 0xff800000);
        colorNameMap.put("mediumaquamarine", 0xff66CDAA);
        colorNameMap.put("mediumblue", 0xff0000CD);
        colorNameMap.put("mediumorchid", 0xffBA55D3);
        colorNameMap.put("mediumpurple", 0xff9370DB);
        colorNameMap.put("mediumseagreen", 0xff3CB371);
        colorNameMap.put("mediumslateblue", 0xff7B68EE);
        colorNameMap.put("mediumspringgreen", 0xff00FA9A);
        colorNameMap.put("mediumturquoise", 0xff48D1CC);
        colorNameMap.put("mediumvioletred", 0xffC71585);
        colorNameMap.put("midnightblue", 0xff191970);
        colorNameMap.put("mintcream", 0xfff5fffa);
        colorNameMap.put("mistyrose", 0xffffe4e1);
        colorNameMap.put("moccasin", 0xffffe4b5);
        colorNameMap.put("navajowhite", 0xffffdead);
        colorNameMap.put("navy", 0xff000080);
        colorNameMap.put("oldlace", 0xfffdf5e6);
        colorNameMap.put("olive", 0xff808000);
        colorNameMap.put("olivedrab", 0xff6B8E23);
        colorNameMap.put("orange", 0xffFFA500);
        colorNameMap.put("orangered", 0xffFF4500);
        colorNameMap.put("orchid", 0xffDA70D6);
        colorNameMap.put("palegoldenrod", 0xffEEE8AA);
        colorNameMap.put("palegreen", 0xff98FB98);
        colorNameMap.put("paleturquoise", 0xffAFEEEE);
        colorNameMap.put("palevioletred", 0xffDB7093);
        colorNameMap.put("papayawhip", 0xffffefd5);
        colorNameMap.put("peachpuff", 0xffffdab9);
        colorNameMap.put("peru", 0xffCD853F);
        colorNameMap.put("pink", 0xffFFC0CB);
        colorNameMap.put("plum", 0xffDDA0DD);
        colorNameMap.put("powderblue", 0xffB0E0E6);
        colorNameMap.put("purple", 0xff800080);
        colorNameMap.put("red", 0xffff0000);
        colorNameMap.put("rosybrown", 0xffBC8F8F);
        colorNameMap.put("royalblue", 0xff4169E1);
        colorNameMap.put("saddlebrown", 0xff8B4513);
        colorNameMap.put("salmon", 0xffFA8072);
        colorNameMap.put("sandybrown", 0xffF4A460);
        colorNameMap.put("seagreen", 0xff2E8B57);
        colorNameMap.put("seashell", 0xffffF5EE);
        colorNameMap.put("sienna", 0xffA0522D);
        colorNameMap.put("silver", 0xffC0C0C0);
        colorNameMap.put("skyblue", 0xff87CEEB);
        colorNameMap.put("slateblue", 0xff6A5ACD);
        colorNameMap.put("slategray", 0xff708090);
        colorNameMap.put("snow", 0xffffFAFA);
        colorNameMap.put("springgreen", 0xff00FF7F);
        colorNameMap.put("steelblue", 0xff4682B4);
        colorNameMap.put("tan", 0xffD2B48C);
        colorNameMap.put("teal", 0xff008080);
        colorNameMap.put("thistle", 0xffD8BFD8);
        colorNameMap.put("tomato", 0xffFF6347);
        colorNameMap.put("turquoise", 0xff40E0D0);
        colorNameMap.put("violet", 0xffEE82EE);
        colorNameMap.put("wheat", 0xffF5DEB3);
        colorNameMap.put("white", 0xffffffff);
        colorNameMap.put("whitesmoke", 0xfff5f5f5);
        colorNameMap.put("yellow", 0xffffff00);
        colorNameMap.put("yellowgreen", 0xff9ACD32);
    }
    
    
    /**
     * Parses a color string, falling back to black.
     */
    public static int parseColor(String color)
    {
    	// Black is the fallback here. An unparsable string therefore still yields an opaque color,
    	// never a transparent one.
    	return parseColor(color, 0xff000000);
    }
    
    
    /**
     * Parses {@link String} and returns a color integer.
     *
     * Supported formats:
     * #RRGGBB
     * #AARRGGBB
     * the color names in colorNameMap
     *
     * The saturation of the parsed color is raised to at least 0.75.
     *
     * @param color A String representing a color, may be null.
     * @param defaultColor The colour to be returned if color cannot be parsed.
     * @return An int representing the parsed color.
     */
    public static int parseColor(String color, int defaultColor)
    {
 	   // Null and empty input return the default before any character is read, so charAt(0) below
 	   // cannot throw for these cases.
 	   if (color == null)
 		   return defaultColor;

 	   int length = color.length();
 	   if (length == 0)
 		   return defaultColor;

 	   try
 	   {
		   // If first character is '#', parse the hexadecimal string
 	       if (color.charAt(0) == '#')
 	       {
 	    	   // Truncate the '#'
 	           color = color.substring(1);
 	           // length must stay equal to the length of the string without '#', because the 6 and
 	           // 8 checks below count only hex digits.
 	           --length;

 	           // Rejects anything shorter than six digits before parsing. For example, "#" alone
 	           // leaves length 0, and "#FFF" leaves length 3.
 	           if (length < 6)
 	   		    return defaultColor;

 	           // Parse as long since Integer does not handle values > 2^31-1
 	           long parsedColor = Long.parseLong(color, 16);

 	           // A six-digit value has no alpha, so it is made opaque. For example, "#FF0000"
 	           // parses to 0xFF0000 and becomes 0xFFFF0000. Seven digits, or nine or more, reach
 	           // the default-color return even though they parsed.
 	           if (length == 6)
 	        	   parsedColor |= 0xFF000000L;
 	           else if (length != 8)
 	        	   return defaultColor;

 	           // The cast to int keeps the low 32 bits, so 0xFFFF0000L becomes a negative int with
 	           // the same bit pattern. That is the usual form of an opaque ARGB color.
 	           return checkColor((int)parsedColor);
 	       }
 		 
 		 // Return the color matching the name
 	     Integer clrInt = colorNameMap.get(color.toLowerCase(Locale.ROOT));
 	     // The name is lowercased with Locale.ROOT, so a device locale cannot change which key is
 	     // looked up. For example, "Red" finds "red". A bare hex string without '#', such as
 	     // "FF0000", is not a key and yields the default.
 	     if (clrInt != null)
 	    	 	return checkColor(clrInt);
 	   }
 	   catch (Exception e)
 	   {}
 	  
 	   // Reached for unknown names and for non-hex digits. Long.parseLong throws
 	   // NumberFormatException on those, the empty catch swallows it, and control falls through to
 	   // this default return.
 	   return defaultColor;
    }
    
    
    /**
     * Checks that the color is not too washed out.
     * 
     * @param color
     * @return the color with a saturation of at least 0.75
     */
    private static int checkColor(int color)
	{
		// The initial values are overwritten by colorToHSL. The array only needs three slots: hue,
		// saturation and lightness.
		float[] hsl = new float[]{1,1,1};
		
		ColorUtils.colorToHSL(color, hsl);
		// Only saturation is raised; hue and lightness are kept as computed. A gray with
		// saturation 0 therefore comes back tinted at 0.75 saturation, while pure red, already at
		// 1, is unchanged.
		if (hsl[1] < 0.75F)
			hsl[1] = 0.75F;
		
		// HSLToColor yields an opaque color, so the input's alpha is put back. color >>> 24 is an
		// unsigned shift, so 0x80... gives alpha 128 instead of a negative value.
		return ColorUtils.setAlphaComponent(ColorUtils.HSLToColor(hsl), color >>> 24);
	}
}
