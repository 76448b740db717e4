/*
 * Shared color constants; AstroGraphControl uses colorFishingSun for the sun outline and mirrors
 * the five colorsDayGradient entries into a nine-stop sun gradient.
 */
package sollerix.lib.utils.astro;

import android.graphics.Color;

public class Colors {
	public static int colorFishingSun = Color.argb(0xFF,0xFF,0xC8,0x00);
	public static int colorFishingMoon = Color.argb(0xFF,0xDB,0xD7,0xBE);
	public static int colorFishingBoth = Color.argb(0xFF,0x70,0xA7,0x65);
	
	public static int[] colorsDayGradient = new int[] {
		Color.argb(0xFF,0xFC,0x97,0x00)
		,Color.argb(0xFF,0xFF,0xC8,0x00)
		,Color.argb(0xFF,0xBC,0xE0,0xEC)
		,Color.argb(0xFF,0x62,0xCA,0xEC)
		,Color.argb(0xFF,0x5E,0xC2,0xE3)
	};
	
	public static float[] pointsDayGradient;
}
