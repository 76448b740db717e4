/*
 * A list of Poi entries filled from a JSON object or from the pois table of the adventures
 * database, then filtered by name, distance or bounding box, sorted and written back. loadFromDb
 * builds one SQL query from app ids, an optional name filter and either a favorites condition or
 * an app-type condition, and leaves the result sorted by category. save reloads the stored rows
 * before deleting them, so favorite flags survive the delete-and-reinsert. init merges a
 * per-language list into this one by key. The last sort order is remembered so validate can
 * re-sort after names change.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.db.lib.JsonKeys;
import sollerix.lib.download.Version;
import sollerix.lib.search.SearchType;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.Text;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONObject;
import org.oscim.core.BoundingBox;

public class Pois extends ArrayList<Poi> {
    //region serialVersionUID
	private static final long serialVersionUID = -2009183967433626001L;
    //endregion

    //region enumerations
    //region SortOrder enum
    public enum SortOrder {
        Category,
        Name,
        Distance,
        Type;

        /**
         * Type and Distance map directly and every other search sort type falls back to Name, so
         * this never yields Category.
         */
        public static SortOrder fromSearchType(SearchType.SortTypeEnum type) {
            if (type == SearchType.SortTypeEnum.Type) {
                return SortOrder.Type;
            } else {
                return type == SearchType.SortTypeEnum.Distance
                       ? SortOrder.Distance
                       : SortOrder.Name;
            }
        }
    }
    //endregion
    //endregion

    //region constructors
    public Pois() {}

    public Pois(JSONObject obj) {
        if (obj == null) {
            return;
        }

        int i = Poi.defImage;
        int n = 0;
        JSONObject jObj;

        // n counts only the keys whose value is a JSON object, and it still advances when Poi
        // construction throws. So if the second object fails, the third Poi is built with n = 2.
        for (String key : new JsonKeys(obj.keys())) {
            try {
                jObj = obj.getJSONObject(key);
            } catch (Exception e) {
                continue;
            }

            try {
                super.add(new Poi(jObj, key, n));
            } catch (Exception ignore) {

            }
            n++;
        }
    }
    //endregion

    //region Fields
    private SortOrder sortOrder = SortOrder.Category;
    //endregion

    //region public methods
    public Pois filter(String sFilter, TrackPoint point, int maxDistance) {
        // Builds a new list and leaves this one unchanged. A null point turns off the distance
        // check.
        Pois list = new Pois();
        sFilter = Text.capitalize(sFilter);
        // An empty filter keeps every poi that passes the distance check. Otherwise the
        // capitalized filter must appear as a substring of getNameCap.
        boolean isFilter = sFilter.length() > 0;

        for (Poi poi : this) {
            if (point != null && point.distanceTo(poi.getPoint()) > maxDistance) {
                continue;
            }

            if (isFilter) {
                if (poi.getNameCap().contains(sFilter)) {
                    list.add(poi);
                }
            } else {
                list.add(poi);
            }
        }

        return list;
    }

    public static Pois search(String tnId, BoundingBox box) {
        return search(new String[]{tnId}, box);
    }

    /**
     * Loads every poi for the ids and keeps those whose GeoPoint lies inside the box. They stay in
     * the category order that loadFromDb left.
     */
    public static Pois search(String[] tnIds, BoundingBox box) {
        Pois pois = new Pois();
        Pois all = new Pois();
        all.loadFromDb(tnIds);

        for (Poi poi : all) {
            if (box.contains(poi.getGeoPoint())) {
                pois.add(poi);
            }
        }

        return pois;
    }

    /**
     * Keeps only pois whose group is marked visible for this app id in Preferences.
     */
    public static Pois getVisible(String tnId) {
        Pois pois = new Pois();
        Pois all = new Pois();
        all.loadFromDb(tnId);

        for (Poi poi : all) {
            if (Preferences.instance().getVisiblePoiCategory(tnId, poi.getGroupId())) {
                pois.add(poi);
            }
        }

        return pois;
    }

    public void loadFromDb(String tnId) {
        loadFromDb(false, tnId);
    }

    public void loadFromDb(String[] tnIds) {
        loadFromDb(false, tnIds);
    }

    public void loadFromDb(boolean onlyFavorites, String tnId) {
        loadFromDb(onlyFavorites, new String[]{tnId});
    }

    public void loadFromDb(boolean onlyFavorites, String[] tnIds) {
        loadFromDb(onlyFavorites, tnIds, null);
    }

    /**
     * The query ORs one app_id test per id. For {"a","b"} it starts "select * from pois where
     * (app_id = 'a' or app_id = 'b')".
     */
    public void loadFromDb(boolean onlyFavorites, String[] tnIds, String filterString) {
        SqlDatabase db = Database.openAdventuresReadable();

        StringBuilder sb = new StringBuilder("select * from pois where (");
        boolean addOr = false;
        for (String id : tnIds) {
            if (addOr) {
                sb.append(" or ");
            } else {
                addOr = true;
            }

            sb.append("app_id = '").append(id).append("'");
        }
        sb.append(")");

        // The sort-name form of the filter, uppercased, is matched as a substring against either
        // the Greek or the English capitalized name column.
        if (filterString != null && filterString.length() > 0) {
            // quotes are doubled so the user's text stays inside the SQL literal
            filterString = Text.getSortName(filterString).toUpperCase(Locale.ROOT).replace("'", "''");

            sb.append(" and (")
              .append("name_gr_cap like '%").append(filterString).append("%'")
              .append(" or name_en_cap like '%").append(filterString).append("%'")
              .append(")");
        }

        // Favorites mode ignores app type. Otherwise rows are limited to the current app type only
        // when its id is above the largest region id.
        if (onlyFavorites) {
            sb.append(" and (favorite = 1)");
        } else {
            int maxRegionId = Shared.AppType.getMaxRegionId();
            int appTypeId = Shared.getConfig().applicationType().getId();
            if (appTypeId > maxRegionId) {
                sb.append(" and (app_type = ").append(appTypeId).append(")");
            }
        }

        Cursor cu = db.rawQuery(sb.toString(), null);
        while (cu.moveToNext()) {
            // Rows are appended to whatever the list already holds, so loading twice into one list
            // gives duplicates.
            super.add(new Poi(cu));
        }
        cu.close();
        db.close();

        // Leaves the list in category order and records that order in sortOrder.
        sort(SortOrder.Category);
    }

    public void save(String tnId) {
        SqlDatabase db = Database.openAdventuresWriteble();
        // The rows are keyed by the given tnId in the national-parks configuration, and by the
        // application tag otherwise.
        String id = Shared.getConfig().isNationalParks()
                    ? tnId
                    : Version.getApplicationTag();
        // Existing rows are read before the delete so each poi can keep its stored favorite flag,
        // matched by tn id. A poi not found there gets false.
        Pois dbPois = new Pois();
        dbPois.loadFromDb(id);

        db.execSQL("delete from pois where app_id = '" + id + "'");
        for (Poi poi : this) {
            poi.setId(0);
            poi.setFavorite(dbPois.isFavorite(poi.getTnId()));
            poi.save(db, id);
        }
        db.close();
    }

    //region new methods
    public synchronized boolean isFavorite(String tn_id) {
        // The first poi with a matching tn id decides. If none matches, the result is false.
        boolean result = false;

        for (Poi poi : this) {
            if (poi.getTnId().equals(tn_id)) {
                result = poi.isFavorite();
                break;
            }
        }
        return result;
    }

    public synchronized void validate() {
        for (Poi poi : this) {
            poi.validateName();
        }

        // Re-sorts with the last used order, since validateName may change the names the sorter
        // compares.
        sort(sortOrder);
    }
    //endregion

    public synchronized void init(Pois list, String language) {
        // An incoming poi whose key already exists updates the stored one. Otherwise the incoming
        // object itself is added. Calling init with an "en" list and then a "gr" list fills both
        // names on the same entries.
        for (Poi temp : list) {
            boolean isAdd = false;

            Poi poi = getItem(temp.getKey());
            if (poi == null) {
                poi = temp;
                isAdd = true;
            }

            // The temp name goes to "gr", "fr" or "de". Any other language code writes the English
            // name.
            if (language.equals("gr")) {
                poi.setNameGr(temp.getTempName());
            } else {
                if (language.equals("fr")) {
                    poi.setNameFr(temp.getTempName());
                } else if (language.equals("de")) {
                    poi.setNameDe(temp.getTempName());
                } else {
                    poi.setNameEn(temp.getTempName());
                }
            }

            if (isAdd) {
                super.add(poi);
            }
        }
    }

    public static int getCount() {
        String sql;
        int count = 0;

        SqlDatabase db = Database.openAdventuresReadable();

        // When a region is needed, only rows for the current application tag are counted.
        // Otherwise the whole table is counted. The result is 0 if the cursor returns no row.
        if (AppBase.instance().needsRegion()) {
            sql = "select count(_id) from pois where app_id = '" + Shared.getConfig().applicationTag() + "'";
        } else {
            sql = "select count(_id) from pois";
        }

        Cursor cu = db.rawQuery(sql, null);
        if (cu.moveToFirst()) {
            count = cu.getInt(0);
        }

        cu.close();
        db.close();

        return count;
    }

    public void sort(SortOrder order) {
        // Remembered so validate can repeat this order.
        sortOrder = order;
        Collections.sort(this, new Sorter(order));
    }
    //endregion

    //region private methods
    private synchronized Poi getItem(String key) {
        Poi result = null;

        for (Poi poi : this) {
            if (poi.getKey().equals(key)) {
                result = poi;
                break;
            }
        }

        return result;
    }
    //endregion

    //region class Sorter
    private static class Sorter implements Comparator<Poi> {
        //region Fields
        private SortOrder type;
        //endregion

        //region constructor
        Sorter(SortOrder type) {
            this.type = type;
        }
        //endregion

        //region private classed methods
        @Override
        public int compare(Poi o1, Poi o2) {
            // Category compares the category order id, then the category id, then the capitalized
            // name.
            switch (type) {
                case Category:
                    {
                        double diff = o1.getCategory().getOrderId() - o2.getCategory().getOrderId();
                        if (diff < 0) {
                            return -1;
                        } else if (diff > 0) {
                            return 1;
                        }

                        diff = o1.getCategoryId() - o2.getCategoryId();
                        if (diff < 0) {
                            return -1;
                        } else if (diff > 0) {
                            return 1;
                        }

                        return o1.getNameCap().compareTo(o2.getNameCap());
                    }
                case Distance:
                    {
                        // Pois with distance 0 are placed last and ordered by name among
                        // themselves, so unknown distances do not all land first.
                        if (o1.getDistance() == 0 && o2.getDistance() == 0) {
                            return o1.getName().compareToIgnoreCase(o2.getName());
                        } else if (o1.getDistance() == 0) {
                            return 1;
                        } else if (o2.getDistance() == 0) {
                            return -1;
                        } else if (o1.getDistance() < o2.getDistance()) {
                            return -1;
                        } else if (o1.getDistance() > o2.getDistance()) {
                            return 1;
                        } else {
                            // Equal non-zero distances fall back to category order and category
                            // id. For example, distances 3, 0 and 5 sort as 3, 5, 0.
                            double diff = o1.getCategory().getOrderId() - o2.getCategory().getOrderId();
                            if (diff < 0) {
                                return -1;
                            } else if (diff > 0) {
                                return 1;
                            }

                            diff = o1.getCategoryId() - o2.getCategoryId();
                            if (diff < 0) {
                                return -1;
                            } else if (diff > 0) {
                                return 1;
                            }

                            return 0;
                        }
                    }
                case Name:
                    return o1.getName().compareToIgnoreCase(o2.getName());
                // Same keys as Category but with no name tie-break. Pois in the same category keep
                // their relative order, because Collections.sort is stable.
                case Type:
                    {
                        double diff = o1.getCategory().getOrderId() - o2.getCategory().getOrderId();
                        if (diff < 0) {
                            return -1;
                        } else if (diff > 0) {
                            return 1;
                        }

                        diff = o1.getCategoryId() - o2.getCategoryId();
                        if (diff < 0) {
                            return -1;
                        } else if (diff > 0) {
                            return 1;
                        }

                        return 0;
                    }
                default:
                    return 0;
            }
        }
        //endregion
    }
    //endregion
}
