/*
 * Immutable description of one filter button, with the name resolved from its resource on each
 * getName call.
 */
package sollerix.lib.sites;

import sollerix.lib.AppBase;

import android.graphics.drawable.Drawable;

/**
 * A type of site shown in the sites filter: its id, the string resource of its name and its button
 * image.
 */
public class SiteType {
    private final int id;
    private final int textId;
    private final Drawable drawable;

    public SiteType(int id, int textId, Drawable drawable) {
        this.id = id;
        this.textId = textId;
        this.drawable = drawable;
    }

    public int getId() { return id; }

    public String getName() {
        // A textId of 0 gives an empty name instead of a resource lookup.
        return textId == 0 ? "" : AppBase.context().getString(textId);
    }

    public Drawable getDrawable() { return drawable; }
}
