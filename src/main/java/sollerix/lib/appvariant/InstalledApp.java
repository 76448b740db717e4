/*
 * Describes an app by id, tag, type and package name, built either from a region AdventureTag or
 * from a JSON record. The JSON constructor reads each field with a default. For a nonzero id it
 * then prepends a vendor segment and, for the adventures or regions types, a type segment to app.
 * toString returns that package name.
 */
package sollerix.lib.appvariant;

import org.json.JSONObject;

public class InstalledApp {

    private static final String DEF_TYPE_ADVENTURES = "adventures";
    private static final String DEF_TYPE_REGIONS = "regions";
    private static final String DEF_TYPE_UBICARTA = "ubicarta";
    private int id;
    private final String tag;
    private String app;
    private final String type;

    /**
     * Built from a region tag; the package is always "sollerix." plus the tag's app.
     */
    public InstalledApp(AdventureTag region) {
        this.id = region.getId();
        this.tag = region.getTag();
        this.type = "sollerix";
        this.app = "sollerix." + region.getApp();
    }

    public InstalledApp(JSONObject object) {

        // Missing, unreadable or empty values fall back to the default, so type becomes adventures
        // and app becomes the tag.
        this.tag = getString(object, "tag", "");
        this.type = getString(object, "type", DEF_TYPE_ADVENTURES);
        this.app = getString(object, "app", this.tag);

        try {
            if (object.has("id")) {
                this.id = object.getInt("id");
            }
        } catch (Exception ignored) {

        }

        // With a missing or unreadable id, id stays 0 and app is left without any prefix.
        if (this.id == 0) {
            return;
        }

        // Prefix example: type "regions", app "alps" gives "sollerix.regions.alps"; ubicarta with
        // any other type gives "ubicarta.alps".
        String def = this.type.equalsIgnoreCase(DEF_TYPE_UBICARTA) ? DEF_TYPE_UBICARTA : "sollerix";
        def += ".";
        // Any other type, including ubicarta itself, adds no type segment.
        if (type.equalsIgnoreCase(DEF_TYPE_ADVENTURES)) {
            def += DEF_TYPE_ADVENTURES + ".";
        } else if (type.equalsIgnoreCase(DEF_TYPE_REGIONS)) {
            def += DEF_TYPE_REGIONS + ".";
        }

        // build the full package name of the app
        this.app = def + this.app;
    }

    public int getId() {
        return this.id;
    }

    public String getTag() {
        return tag;
    }

    public String getApp() {
        return app;
    }

    public String getType() {
        return type;
    }

    private String getString(JSONObject object, String key, String def) {
        String value = "";
        try {
            if (object.has(key)) {
                value = object.getString(key);
            }
        } catch (Exception ignored) {
        }
        return value.length() == 0 ? def : value;
    }

    @Override
    public String toString() {
        return this.getApp();
    }
}
