/*
 * Keeps a process-wide list of bitmaps keyed by integer id behind the static instance, which
 * Site.getAndroidBitmap reads before it falls back to rendering SVGs.
 */
package sollerix.lib.sites;

import java.util.ArrayList;

import org.oscim.android.canvas.AndroidBitmap;

public class SiteIcons extends ArrayList<SiteIcon> {
    public static SiteIcons instance = new SiteIcons();
    public static SiteIcons empty() { return new SiteIcons(); }
    private SiteIcons() {}
    public static void addIcon(int id, AndroidBitmap bitmap) { instance.add(new SiteIcon(id, bitmap)); }
    /**
     * Removes only the first match; addIcon does not check for duplicates, so getIcon returns the
     * icon added earliest for an id.
     */
    public static void removeIcon(int id) {
        int index = -1;
        for( int i = 0; i < instance.size(); i++)
            if( instance.get(i).getId() == id) { index = i; break; }
        if( index < 0) return;
        instance.remove(index);
    }
    public static AndroidBitmap getBitmap(int id) { return instance.getIcon(id); }
    public static void clearAll() { instance.clear(); }

    public AndroidBitmap getIcon(int id) {
        for( SiteIcon icon : this) if( icon.getId() == id) return icon.getBitmap();
        return null;
    }
}
