/*
 * Holds one way point category: its id, display name and list of icons. It is built either from a
 * saved JSON object, whose pois entries each become a WayPointIcon tagged with the category name,
 * or from resources, where the icons come from WayPointIcons for the id.
 */
package sollerix.lib.tracking;

import sollerix.lib.db.lib.JsonObject;
import sollerix.lib.net.WebClient;

import android.content.Context;
import android.content.res.Resources;

public class WayPointCategory {

    private final int id;
    private String name;

    private final WayPointIcons wayPointIcons;

    public WayPointCategory(JsonObject json) {
        this.id = json.getInt("id");
        this.name = WebClient.decode(json.getString("name"));
        this.wayPointIcons = new WayPointIcons();
        for (JsonObject data : json.getArray("pois"))
            this.wayPointIcons.add(new WayPointIcon(name, data));

    }

    public WayPointCategory(Context context, int id) {
        this(context, id, false);
    }

    public WayPointCategory(Context context, int id, boolean poiFavourities) {
        this.id = id;
        Resources res = context.getResources();

        String key = "way_point_categories_" + id;
        // For id 3 the key is way_point_categories_3. A missing resource gives identifier 0;
        // getString then throws, and the name falls back to empty.
        int resourceId = res.getIdentifier(key , "string", context.getPackageName());

        try {
            this.name = res.getString(resourceId);
        } catch (Exception e) {
            this.name = "";
        }

        this.wayPointIcons = new WayPointIcons(context, id, this.name, poiFavourities);
    }

    /**
     * True when every icon's enabled state equals b, and also for a category with no icons.
     */
    public boolean allEnabled(boolean b) {
        for (WayPointIcon poi : this.wayPointIcons) {
            if (poi.isEnabled() != b)
                return false;
        }
        return true;
    }


    /**
     * Removes disabled icons in place, restarting the scan after each removal. The list is the
     * same object that getWayPointIcons returns.
     */
    public void clearDisabled() {
        while (true) {
            int remove = -1;
            for (int cc = 0; cc < wayPointIcons.size(); cc++) {
                if (!wayPointIcons.get(cc).isEnabled()) {
                    remove = cc;
                    break;
                }
            }
            if (remove < 0)
                return;

            wayPointIcons.remove(remove);
        }
    }

    public void setAllEnabled(boolean enabled) {
        for (WayPointIcon poi : this.wayPointIcons) {
            poi.setEnabled(enabled);
        }
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public WayPointIcons getWayPointIcons() {
        return this.wayPointIcons;
    }

    @Override
    public String toString() {
        return this.name;
    }

}
