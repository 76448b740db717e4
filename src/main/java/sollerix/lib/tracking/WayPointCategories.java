/*
 * Builds the list of way point categories named in the way_point_categories integer resource,
 * dropping any category with no icons, and offers filtered and flattened views of it. While the
 * constructor runs, it publishes a shared WayPointIconShare.Assets through assets(), which returns
 * null at other times. The list can also be written to and read from pois_settings.json in the
 * export path.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.lib.JsonObject;
import sollerix.lib.net.WebClient;
import sollerix.lib.storage.Storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class WayPointCategories extends ArrayList<WayPointCategory> {
    /**
     * Set to the current app version code on construction, or to the file's version field when
     * loaded.
     */
    private int version;


    private static WayPointIconShare.Assets assets;
    public static WayPointIconShare.Assets assets() {
        return assets;
    }

    /**
     * Flattens the icons of every non-empty category into one list, keeping category order.
     */
    public static WayPointIcons all(Context context, boolean includeParkingPoi) {
        WayPointCategories categories = create(context, includeParkingPoi);

        WayPointIcons list = WayPointIcons.empty();
        for (WayPointCategory category : categories) {
            WayPointIcons categoryIcons = category.getWayPointIcons();
            for (WayPointIcon icon : categoryIcons)
                list.add(icon);
        }
        return list;
    }


    public static WayPointCategories create(Context context) {
        return create(context, false);
    }
    public static WayPointCategories create(Context context, boolean includeParkingPoi) {
        return new WayPointCategories(context, includeParkingPoi);
    }

    /**
     * Works on a newly built list from create, so removing icons and categories does not touch any
     * other list.
     */
    public static WayPointCategories enabled(Context context, boolean parking) {
        WayPointCategories categories = WayPointCategories.create(context, parking);
        for (WayPointCategory category : categories)
            category.clearDisabled();

        // Restarts the scan after each removal so indices stay valid. Icon counts of [3,0,0,2]
        // after clearing give [3,2] after two removals at index 1.
        while (true) {
            int remove = -1;
            for (int cc = 0; cc < categories.size(); cc++) {
                if (categories.get(cc).getWayPointIcons().size() == 0) {
                    remove = cc;
                    break;
                }
            }

            if (remove < 0)
                break;

            categories.remove(remove);
        }
        return categories;
    }

    /**
     * Used by load: an empty list with version 0.
     */
    private WayPointCategories() {

    }

    private WayPointCategories(Context context) {
        this(context, false);
    }
    private WayPointCategories(Context context, boolean includeParkingPoi) {
        this.version = Shared.getConfig().versionCode();
        // The assets must be set before the categories are built, and they are cleared once that
        // is done.
        assets = new WayPointIconShare.Assets(context);

        for (int id : context.getResources().getIntArray(R.array.way_point_categories)) {
            WayPointCategory category = new WayPointCategory(context, id, includeParkingPoi);
            if (category.getWayPointIcons().size() == 0)
                continue;
            super.add(category);
        }

        assets = null;
    }

    @SuppressWarnings("unused")
    private WayPointIcon getFromId(int poiId) {
        for (WayPointCategory category : this) {
            for (WayPointIcon icon : category.getWayPointIcons()) {
                if (icon.getId() == poiId)
                    return icon;
            }
        }
        return null;
    }

    /**
     * A missing file gives an empty list. Any read or parse error is printed, and the categories
     * parsed so far are kept.
     */
    @SuppressWarnings("unused")
    private static WayPointCategories load() {
        WayPointCategories categories = new WayPointCategories();
        File file = getFile();
        if (!file.exists())
            return categories;

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            StringBuilder sb = new StringBuilder("");
            byte[] buffer = new byte[1024];
            int n;
            while ((n = fis.read(buffer)) != -1)
                sb.append(new String(buffer, 0, n));

            JsonObject json = new JsonObject(sb.toString());

            categories.version = json.getInt("version");
            // The caterories key must match the one save writes.
            for (JsonObject data : json.getArray("caterories"))
                categories.add(new WayPointCategory(data));

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (fis != null)
                    fis.close();

            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return categories;
    }

    /**
     * Deletes the old file first and writes nothing if that fails. The JSON is built by hand:
     * names go through WebClient.encode, matching the decode in WayPointCategory. The version
     * written is the current version code, not the list's own field.
     */
    public static void save(WayPointCategories categories) {
        if (categories == null)
            return;

        File file = getFile();
        if (file.exists() && !file.delete())
            return;

        StringBuilder json = new StringBuilder("{\"version\":");
        json.append(Shared.getConfig().versionCode());
        json.append(",\"caterories\":[");

        int index = 0;
        for (WayPointCategory category : categories) {
            // Categories with id 0 are not written. index counts only the written ones, so for ids
            // [0,5,7] category 5 gets no leading comma and category 7 does.
            if (category.getId() == 0)
                continue;

            if (index != 0)
                json.append(",");

            json.append("{\"name\":\"");
            json.append(WebClient.encode(category.getName()));
            json.append("\",\"id\":");
            json.append(category.getId());
            json.append(",\"pois\":[");

            int icon = 0;

            for (WayPointIcon item : category.getWayPointIcons()) {
                if (icon != 0)
                    json.append(",");

                json.append(item.toJsonString());
                icon++;
            }

            json.append("]}");
            index++;
        }
        json.append("]}");

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
            fos.write(json.toString().getBytes());

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (fos != null)
                    fos.close();

            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Removes the saved file, if any, without checking the result.
     */
    public static void reset() {
        File file = getFile();
        if (file.exists())
            file.delete();
    }

    private static File getFile() {
        return new File(Storage.getExportPath() + "/pois_settings.json");
    }

}
