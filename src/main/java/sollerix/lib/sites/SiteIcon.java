/*
 * Immutable pairing of a type id with its bitmap, both fixed in the constructor so the bitmap can
 * be looked up by id.
 */
package sollerix.lib.sites;

import org.oscim.android.canvas.AndroidBitmap;

/**
 * A map icon rendered once for a site (or work item) type id.
 */
public class SiteIcon {
    private final int id;
    private final AndroidBitmap bitmap;

    public SiteIcon(int id, AndroidBitmap bitmap) {
        this.id = id;
        this.bitmap = bitmap;
    }

    public int getId() { return id; }

    public AndroidBitmap getBitmap() { return bitmap; }
}
