/*
 * Turns the text of a KML line style into a colour and a width the app can use. Each setter parses
 * on its own and keeps the old value when the text is bad or null.
 */
package sollerix.lib.exchange.kml;

/**
 * A KML LineStyle read back into the app's units: the colour as ARGB and the width doubled, the
 * reverse of what KmlFile writes (aabbggrr hex and half the stored width).
 */
public class LineStyleType {

    /**
     * Opaque black until a colour is parsed. The width stays 0 until a width is parsed.
     */
    private int color = 0xFF000000;
    private float width;

    /**
     * KML writes aabbggrr, so red and blue are swapped after parsing; text that is not hex keeps
     * the previous colour.
     */
    public void setColor(String text) {
        try {
            // The text is parsed as a long because eight hex digits with a high alpha byte do not
            // fit in an int. The cast keeps the low 32 bits.
            int abgr = (int) Long.parseLong(text.trim(), 16);
            // For example, "ff0000ff" parses to 0xFF0000FF, and swapping the low byte with the
            // third byte gives 0xFFFF0000.
            color = abgr & 0xFF00FF00 | (abgr & 0x000000FF) << 16 | (abgr & 0x00FF0000) >> 16;
        } catch (Exception ignore) {
        }
    }

    public void setWidth(String text) {
        try {
            // A stored width of 1.5 becomes 3.0.
            width = Float.parseFloat(text.trim()) * 2;
        } catch (Exception ignore) {
        }
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
