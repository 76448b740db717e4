/*
 * Mutable row model whose only fixed value is the index given at construction. Text starts empty
 * and the colour starts at 0 until a separator row sets them.
 */
package sollerix.lib.maps.data.adventures;

/**
 * One row of a POI list: a POI, or a category separator with its text and colour.
 */
public class PoiListItem {
    /**
     * Cannot change after construction, unlike every other field of the row.
     */
    private final int index;
    private Poi poi;
    private boolean separator;
    private String text = "";
    private int color;

    public PoiListItem(int index) { this.index = index; }

    public int getIndex() { return index; }

    public Poi getPoi() { return poi; }

    public void setPoi(Poi poi) { this.poi = poi; }

    public boolean getSeparator() { return separator; }

    public void setSeparator(boolean separator) { this.separator = separator; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public int getColor() { return color; }

    public void setColor(int color) { this.color = color; }
}
