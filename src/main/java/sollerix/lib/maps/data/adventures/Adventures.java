/*
 * Holds Adventure records loaded from the adventures database or from a JSON file, together with
 * the app ids the list was built for, and offers filtering, in-place sorting, aggregate queries
 * and saving. Five of the constructors pass their arguments to the five-argument constructor. That
 * constructor builds one SELECT over the given app ids, narrows it by visibility, favorite flag or
 * search text, and records a shared boundary in Preferences on non-favorite loads. The filter
 * methods return a new list carrying the same appIds, or this very instance when there is nothing
 * to filter. save writes the current list order back as each adventure's sort index.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.Shared;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.download.Boundary;
import sollerix.lib.maps.data.adventures.Adventure.ActivityType;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingActivity;

import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

// Collection of Adventure items
public class Adventures extends ArrayList<Adventure> {
    private static final long serialVersionUID = 2705593919592307225L;

    /**
     * App ids the list was queried for. The array starts empty, and the filter methods pass it on
     * so that derived lists keep the same ids.
     */
    private int appIds[] = new int[0];

    public int[] getAppIds() {
        return appIds;
    }

    /**
     * A null argument is ignored, so appIds never becomes null and keeps its earlier value.
     */
    private void setAppIds(int ids[]) {
        if (ids == null)
            return;

        appIds = ids;
    }

    /**
     * Each selected tag is loaded with issearch set, which returns visible rows already narrowed
     * to the tag's selected types, and then filtered again by the same preference types. The
     * results are appended in tag order with no sorting. The list starts from empty(), so its
     * appIds are {0}.
     */
    public static Adventures fromMap() {
        Adventures adventures = Adventures.empty();

        for (AdventureTag tag : Shared.getConfig().selectedTags().tags()) {
            int id[] = { tag.getId() };
            Adventures elements = new Adventures(false, false, true, id, null);

            Preferences pereferences = Preferences.instance();
            Adventure.ActivityType[] types = pereferences.getSelectedTypes(tag.getTag());
            elements = elements.filter(types);

            for (Adventure adventure : elements)
                adventures.add(adventure);
        }

        return adventures;
    }

    // Creates an empty list
    public Adventures() {
    }

    // Creates list of adventures by app id
    public Adventures(int id) {
        // Runs an unsorted query for the single id with no favorite or search restriction. With id
        // 0 outside the Adventures application type, this returns an empty list without touching
        // the database.
        this(false, false, new int[] { id });
    }

    // Creates list of adventures for the selected tags
    public Adventures(boolean sort) {
        this(sort, false);
    }

    // Creates list of adventures for the selected tags
    public Adventures(boolean sort, boolean onlyFavorite) {
        // The ids of the currently selected tags are read from the shared config at construction
        // time.
        this(sort, onlyFavorite, Shared.getConfig().selectedTags().getIds());
    }

    // Creates list of adventures by app id
    public Adventures(boolean sort, boolean onlyFavorite, int ids[]) {
        this(sort, onlyFavorite, false, ids, null);
    }

    // Creates list of adventures by search text
    public Adventures(boolean sort, boolean onlyFavorite, int ids[], String search) {
        this(sort, onlyFavorite, false, ids, search);
    }

    // Creates list of adventures from the "advs" object of a json file
    public Adventures(File file) {
        // Each value under "advs" becomes an Adventure built against one readable connection, and
        // entries that fail to parse are skipped. When the object is absent, the list stays empty
        // and no database is opened. appIds remains the empty array.
        JSONObject json = JsonDataObject.getJson(file, "advs");
        if (json == null)
            return;

        SqlDatabase db = Database.openAdventuresReadable();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            try {
                super.add(new Adventure(db, (JSONObject) json.get(keys.next())));
            } catch (Exception e) {
                // Skip invalid entries
            }
        }
        db.close();
        // The keys are read in JSONObject iteration order, so the list is reordered afterwards by
        // the stored sort index.
        sortDefault();
    }

    public Adventures(ArrayList<Adventure> data) {
        for (Adventure adventure : data) {
            super.add(adventure);
        }
    }

    /**
     * The result is ordered with not-done adventures first, then favorites, then ascending
     * distance to location.
     */
    public Adventures(ArrayList<Adventure> data, TrackPoint location) {
        for (Adventure adventure : data) {
            super.add(adventure);
        }
        Collections.sort(this, new AdventuresNearSorter(location));
    }

    /**
     * Creates an empty list that only carries the ids, and it never reads the database. filter
     * uses it as its target.
     */
    public Adventures(int[] ids) {
        setAppIds(ids);
    }

    /**
     * Each name is matched against web_path with its single quotes doubled so it stays inside the
     * SQL literal. Only the first matching row is used, names without a row are skipped, and rows
     * whose type has no relation are dropped. String.valueOf turns a null element into the text
     * "null".
     */
    public Adventures(String[] names) {
        if (names == null || names.length == 0)
            return;

        SqlDatabase db = Database.openAdventuresReadable();

        for (String name : names) {
            String sql = "SELECT * FROM adventures where web_path = '"
                    + String.valueOf(name).replace("'", "''") + "'";
            Cursor c = db.rawQuery(sql, null);
            if (c.moveToFirst()) {
                Adventure adventure = new Adventure(c);
                if (adventure.getType().hasRelation())
                    super.add(adventure);
            }
            c.close();
        }
        db.close();
    }

    // Creates list of adventures by search text
    public Adventures(boolean sort, boolean onlyFavorite, boolean issearch, int ids[],
            String search) {
        // ids must be non-null because its length is read right after. An empty array yields an
        // empty, unsorted list without opening the database.
        setAppIds(ids);
        if (ids.length == 0)
            return;

        // Adventure selection only for adventures application
        if (Shared.getConfig().applicationType() != Shared.AppType.Adventures) {
            // Outside the Adventures application type, the single id 0 means nothing is selected.
            // In the Adventures type, it is queried like any other id.
            if (ids.length == 1 && ids[0] == 0)
                return;
        }

        SqlDatabase db = Database.openAdventuresReadable();

        StringBuilder query = new StringBuilder();
        // The loop joins one clause per id with OR before every id except the first. For example,
        // {3, 7} gives "(app_id = 3 OR app_id = 7)".
        query.append("SELECT * FROM adventures WHERE (");
        boolean OR = false;
        for (int app_id : ids) {
            if (OR)
                query.append(" OR ");
            query.append("app_id = ");
            query.append(app_id);
            OR = true;
        }
        query.append(")");

        // The three restrictions are exclusive: issearch wins over onlyFavorite, which wins over
        // the search text. A search that is empty adds no clause.
        if (issearch) {
            query.append(" AND (visible = 1)");
        } else if (onlyFavorite) {
            query.append(" AND (favorite = 1)");
        } else if (search != null) {
            // The text is lowercased with Locale.ROOT and its quotes are doubled. It is then
            // matched as a substring against the Greek and English name and subregion columns.
            String searchLC = search.toLowerCase(Locale.ROOT).replace("'", "''");
            if (searchLC.length() > 0) {
                query.append(" AND (LOWER(name_gr) like '%" + searchLC + "%'");
                query.append(" OR LOWER(name_en) like '%" + searchLC + "%'");
                query.append(" OR LOWER(subregion_gr) like '%" + searchLC + "%'");
                query.append(" OR LOWER(subregion_en) like '%" + searchLC + "%')");
            }
        }

        Cursor c = db.rawQuery(query.toString(), null);

        while (c.moveToNext()) {
            Adventure adventure = new Adventure(c);

            // Keep only the activity types selected for the adventure's tag
            if (issearch) {
                Preferences pereferences = Preferences.instance();
                ActivityType[] types = pereferences.getSelectedTypes(Shared.getConfig()
                        .selectedTags().getAppTag(adventure.getAppId()));
                // When no types are selected for the tag, every row is kept. Otherwise a row is
                // dropped unless its type appears in the selection.
                if (types.length > 0) {
                    boolean found = false;
                    for (ActivityType type : types) {
                        if (adventure.getType() == type) {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                        continue;
                }
            }

            super.add(adventure);
        }
        c.close();

        db.close();

        // Favorite-only loads are skipped so they do not set the boundary.
        if (!onlyFavorite)
            checkBoundary();

        if (sort)
            sortDefault();
    }

    /**
     * The boundary is computed only while none is stored, so the first qualifying load fixes it
     * and later loads leave it unchanged. It is folded from null through Boundary.addAdventure for
     * each adventure. An empty list passes null to setAdventureBoundary.
     */
    private void checkBoundary() {
        Boundary boundary = Preferences.instance().getAdventureBoundary();
        if (boundary != null)
            return;

        for (Adventure adv : this) {
            boundary = Boundary.addAdventure(boundary, adv);
        }
        Preferences.instance().setAdventureBoundary(boundary);
    }

    /**
     * Linear membership test, used by getOpenAdventures for each row.
     */
    private static boolean filterApp(long id, long[] apps) {
        for (long appId : apps) {
            if (appId == id)
                return true;
        }
        return false;
    }

    // Returns adventures of this application that have never been updated
    public static Adventures getOpenAdventures() {
        // Returns rows with last_update 0 whose tn_id belongs to this application. When the
        // application id is 0, the id list is empty, so the result is empty. save(false) writes
        // last_update 0, which puts those rows back into this set.
        Adventures adventures = new Adventures(new int[0]);
        SqlDatabase db = Database.openAdventuresReadable();

        long[] tndIds = getAdventuresIDs();

        String sql = "select * from adventures where last_update = 0";
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            long id = c.getLong(c.getColumnIndex("tn_id"));

            if (!filterApp(id, tndIds))
                continue;

            Adventure a = new Adventure(c);
            adventures.add(a);
        }
        c.close();
        db.close();

        return adventures;
    }

    /**
     * Collects tn_id for every row whose app_id equals the config's unique id. The array is sized
     * from the cursor count before it is filled, so the two always match. Id 0 returns an empty
     * array without opening the database.
     */
    public static long[] getAdventuresIDs() {
        int app_id = Shared.getConfig().applicationUniqueId();
        if (app_id == 0)
            return new long[0];

        long[] ids;
        SqlDatabase db = Database.openAdventuresReadable();
        String sql = "SELECT * FROM adventures where app_id = " + app_id;

        Cursor c = db.rawQuery(sql, null);
        ids = new long[c.getCount()];

        int i = 0;
        int idx = c.getColumnIndex("tn_id");
        while (c.moveToNext()) {
            ids[i] = c.getLong(idx);
            i++;
        }
        c.close();
        db.close();

        return ids;
    }

    public int getCountByType(ActivityType type) {
        int c = 0;
        for (Adventure adventure : this) {
            if (adventure.getType() == type)
                c++;
        }
        return c;
    }

    public static Adventures empty() {
        return new Adventures(0);
    }

    public long[] getIds() {
        int count = super.size();
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = super.get(i).getId();
        }
        return ids;
    }

    /**
     * A null or empty type array returns this same instance, not a copy. Otherwise a new list is
     * built with matching adventures in their current order, and each adventure is added at most
     * once.
     */
    public Adventures filter(ActivityType[] types) {
        if (types == null || types.length == 0)
            return this;

        Adventures adventures = new Adventures(appIds);
        for (Adventure adventure : this) {
            for (ActivityType type : types) {
                if (type == adventure.getType()) {
                    adventures.add(adventure);
                    break;
                }
            }
        }
        return adventures;
    }

    public boolean hasKids() {
        for (Adventure adventure : this) {
            if (adventure.getChildren())
                return true;
        }
        return false;
    }

    public boolean hasSwim() {
        for (Adventure adventure : this) {
            if (adventure.getSwim())
                return true;
        }
        return false;
    }

    public boolean hasDone() {
        for (Adventure adventure : this) {
            if (adventure.isDone())
                return true;
        }
        return false;
    }

    /**
     * An adventure passes when it matches any requested flag. For example, with kids and swim both
     * true, child-friendly adventures and swimming ones are both kept. When both flags are false,
     * this same instance is returned.
     */
    public Adventures filter(boolean kids, boolean swim) {
        if (!kids && !swim) {
            return this;
        }

        Adventures adventures = new Adventures(appIds);
        for (Adventure adventure : this) {
            boolean found = false;
            if (kids && adventure.getChildren())
                found = true;
            if (swim && adventure.getSwim())
                found = true;

            if (found) {
                adventures.add(adventure);
            }
        }
        return adventures;
    }

    /**
     * Returns the distinct types present, in ascending order of their int values. The duplicate
     * check is a linear scan, so an adventure type appears once however many adventures share it.
     */
    public ActivityType[] getTypes() {
        ArrayList<ActivityType> types = new ArrayList<ActivityType>();
        for (Adventure adventure : this) {
            ActivityType type = adventure.getType();

            boolean found = false;
            for (ActivityType act : types) {
                if (act == type) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                types.add(type);
            }
        }

        int size = types.size();
        ActivityType[] data = new ActivityType[size];
        for (int i = 0; i < size; i++) {
            data[i] = types.get(i);
        }
        Arrays.sort(data, new AdventureActivitySorter());
        return data;
    }

    /**
     * Each adventure type is mapped to its tracking type, and duplicates are removed on the mapped
     * value. The result is then sorted ascending by that value.
     */
    public TrackingActivity.ActivityType[] filterTypes() {
        ArrayList<TrackingActivity.ActivityType> types = new ArrayList<TrackingActivity.ActivityType>();
        for (Adventure adventure : this) {
            ActivityType type = adventure.getType();
            TrackingActivity.ActivityType track = TrackingActivity.ActivityType.getValue(type);

            boolean found = false;
            for (TrackingActivity.ActivityType act : types) {
                if (act == track) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                types.add(track);
            }
        }

        int size = types.size();
        TrackingActivity.ActivityType[] data = new TrackingActivity.ActivityType[size];
        for (int i = 0; i < size; i++) {
            data[i] = types.get(i);
        }
        Arrays.sort(data, new ActivitySorter());
        return data;
    }

    /**
     * Sums getLength over adventures of exactly this type, and returns 0 when none match.
     */
    public double getDistance(ActivityType type) {
        double distance = 0;
        for (Adventure adventure : this) {
            if (adventure.getType() == type) {
                distance += adventure.getLength();
            }
        }
        return distance;
    }

    // Returns the adventure with the given id
    public Adventure getItem(long id) {
        for (Adventure adventure : this) {
            if (adventure.getId() == id)
                return adventure;
        }
        return null;
    }

    public void save() {
        save(true);
    }

    /**
     * With updateTimestamp set, the timestamp is in seconds since the epoch, otherwise 0. Sort
     * indices run from 1 to n in the current list order. In a demo config, only the first
     * adventure gets appPurchase false and every later one gets true. Every record is written
     * through one writable connection.
     */
    public void save(boolean updateTimestamp) {
        SqlDatabase db = Database.openAdventuresWriteble();
        long last_update = 0;
        if (updateTimestamp)
            last_update = new Date().getTime() / 1000;

        int count = 0;
        boolean af = Shared.getConfig().isDemo();
        boolean appPurchase = false;
        for (Adventure adventure : this) {
            count++;
            adventure.setSort(count);
            adventure.setAppPurchase(appPurchase);
            adventure.save(db, last_update);
            if (af)
                appPurchase = true;
        }
        db.close();
    }

    public void sortByLength() {
        Collections.sort(this, new LengthSorter());
    }

    /**
     * Package-private so that AdventuresSubRegion can reorder its list.
     */
    void sortDefault() {
        Collections.sort(this, new IdSorter());
    }

    public void sortByName() {
        Collections.sort(this, new NameSorter());
    }

    public void sortByType() {
        Collections.sort(this, new TypeSorter());
    }

    public void sortByDifficulty() {
        Collections.sort(this, new DifficultySorter());
    }

    public void sortByDistance(TrackPoint location) {
        Collections.sort(this, new DistanceSorter(location, null));
    }

    /**
     * Regroups the list by the preferred activity order from Adventure.getSort. Adventures are
     * taken type by type in that order, keeping their relative order, and any whose type is not in
     * the order are appended at the end. For example, the order {3, 1} turns types [1, 2, 3] into
     * [3, 1, 2]. The shallow clone is taken before clear, so it still holds every element.
     */
    public void sort() {
        @SuppressWarnings("unchecked")
        Adventures clone = (Adventures) super.clone();
        int[] sort = Adventure.getSort(Preferences.instance().getActivityType());

        super.clear();
        for (int element : sort) {
            for (Adventure adventure : clone) {
                if (adventure.getType().getIntValue() == element)
                    super.add(adventure);
            }
        }

        for (Adventure adventure : clone) {
            boolean sorted = false;
            for (int element : sort) {
                if (adventure.getType().getIntValue() == element) {
                    sorted = true;
                    break;
                }
            }
            if (!sorted)
                super.add(adventure);
        }
    }

    private static class DifficultySorter implements Comparator<Adventure> {
        @Override
        public int compare(Adventure lhs, Adventure rhs) {
            // Only the sign of the difference is returned, giving ascending difficulty.
            int diff = lhs.getDifficulty() - rhs.getDifficulty();
            if (diff == 0)
                return 0;
            return diff > 0 ? 1 : -1;
        }
    }

    private static class TypeSorter implements Comparator<Adventure> {
        @Override
        public int compare(Adventure lhs, Adventure rhs) {
            return Integer.compare(lhs.getType().getIntValue(), rhs.getType().getIntValue());
        }
    }

    private static class IdSorter implements Comparator<Adventure> {
        @Override
        public int compare(Adventure lhs, Adventure rhs) {
            // Orders by the stored sort index, so an adventure with index 0 comes before any with
            // a positive index. Names are compared only when both indices are 0, and only if the
            // config marks adventures as sorted. Otherwise such entries tie and keep their order,
            // because Collections.sort is stable.
            int l = lhs.getSort();
            int r = rhs.getSort();

            if (l == 0 && r == 0) {
                if (Shared.getConfig().adventuresSorted())
                    return lhs.getName().compareTo(rhs.getName());
                return 0;
            }
            return Integer.compare(l, r);
        }
    }

    private static class AdventureActivitySorter implements Comparator<ActivityType> {
        @Override
        public int compare(ActivityType lhs, ActivityType rhs) {
            // The difference is computed on ints and then widened, and only its sign is used,
            // giving ascending int value.
            long diff = lhs.getIntValue() - rhs.getIntValue();
            if (diff < 0) {
                return -1;
            } else if (diff > 0) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private static class ActivitySorter implements Comparator<TrackingActivity.ActivityType> {
        @Override
        public int compare(TrackingActivity.ActivityType lhs, TrackingActivity.ActivityType rhs) {
            // Same sign-only comparison, on the tracking type's value.
            long diff = lhs.getValue() - rhs.getValue();
            if (diff < 0) {
                return -1;
            } else if (diff > 0) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private static class LengthSorter implements Comparator<Adventure> {
        @Override
        public int compare(Adventure lhs, Adventure rhs) {
            // Ascending by length, with equal lengths treated as ties.
            long diff = lhs.getLength() - rhs.getLength();
            if (diff < 0) {
                return -1;
            } else if (diff > 0) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private static class NameSorter implements Comparator<Adventure> {
        @Override
        public int compare(Adventure lhs, Adventure rhs) {
            // Case-insensitive, so "alpha" and "Alpha" tie.
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }

    private static class DistanceSorter implements Comparator<Adventure> {
        private final TrackPoint location;
        private final Adventure.ActivityType favType;

        DistanceSorter(TrackPoint location, Adventure.ActivityType favType) {
            this.location = location;
            this.favType = favType;
        }

        @Override
        public int compare(Adventure lhs, Adventure rhs) {
            // With a null favType entries sort by distance to the location whatever their type.
            if (lhs.getType() == favType && rhs.getType() == favType) {
                return Double.compare(lhs.distaceToPoint(location), rhs.distaceToPoint(location));
            } else if (favType == null) {
                return Double.compare(lhs.distaceToPoint(location), rhs.distaceToPoint(location));
            } else if (lhs.getType() == favType) {
                return -1;
            } else if (rhs.getType() == favType) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private static class AdventuresNearSorter implements Comparator<Adventure> {
        private final TrackPoint location;

        public AdventuresNearSorter(TrackPoint location) {
            this.location = location;
        }

        @Override
        public int compare(Adventure lhs, Adventure rhs) {
            // Not-done adventures come before done ones. Within the same done state, favorites
            // come first, and remaining ties fall back to ascending distance from location.
            if (lhs.isDone() == rhs.isDone()) {
                if (lhs.isFavorite() == rhs.isFavorite()) {
                    return Double.compare(lhs.distaceToPoint(location),
                            rhs.distaceToPoint(location));
                } else if (lhs.isFavorite() && !rhs.isFavorite()) {
                    return -1;
                } else {
                    return 1;
                }
            } else if (lhs.isDone() == false && rhs.isDone() == true) {
                return -1;
            } else {
                return 1;
            }
        }
    }

}
