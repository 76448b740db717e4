/*
 * Mutable row model. Text starts empty rather than null, and the adventure stays null until set.
 * The separator flag decides which of the two a row uses.
 */
package sollerix.lib.maps.data.adventures;

/**
 * One row of an adventure list: an adventure, or a separator with the name of a sub-region.
 */
public class AdventureListItem {
    private Adventure adventure;
    private boolean separator;
    private String text = "";

    public Adventure getAdventure() { return adventure; }

    public void setAdventure(Adventure adventure) { this.adventure = adventure; }

    public boolean getSeparator() { return separator; }

    public void setSeparator(boolean separator) { this.separator = separator; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }
}
