/*
 * Immutable entry of the action bar navigation list, except for the subtitle, which can be changed
 * after creation.
 */
package sollerix.lib.navigation;

import android.graphics.drawable.Drawable;

/**
 * Entry of the action bar navigation list; the subtitle, when set, replaces the description in
 * the collapsed view.
 */
public class ActionbarNavigationItem {
    /**
     * Kept as a long to match list ids, although the constructor takes an int.
     */
    private final long id;
    private final String title;
    private final String description;
    private final Drawable icon;
    private String subtitle;

    public ActionbarNavigationItem(int id, String title, String description, Drawable icon) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.icon = icon;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Null is allowed and leaves the item without a subtitle, as it is after construction.
     */
    public void setSubTitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
