/*
 * Loads sites from the sites database into a list and orders them by name or by distance. Each
 * loader opens a readable database and builds one Site per row through AppBase.createSite and
 * Site.load. It closes the database before returning. loadVisible takes its filters from saved
 * preferences, while the other loaders take an id or a favorites flag from the caller.
 */
package sollerix.lib.sites;

import sollerix.lib.AppBase;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Site list loaded from the sites database; Site.COMMAND_ALL stands for "all" in the region and type filters.
 */
public class Sites extends ArrayList<Site> {
    public static Sites loadVisible() {
        SqlDatabase db = Database.openSitesReadable();
        Sites sites = new Sites();
        long regionId;
        long typeId;
        Site site;
        Cursor c;
        String q;

        Preferences p = Preferences.instance();

        // Missing preferences default to Site.COMMAND_ALL, so an unset filter loads every site.
        regionId = p.getLong("prefs_site_visible_region", Site.COMMAND_ALL);
        typeId = p.getLong("prefs_site_visible_type", Site.COMMAND_ALL);

        // If either filter is Site.COMMAND_ALL every site is loaded; region 0 filters by type only, and any
        // other region filters by region and ignores the type.
        if (regionId == Site.COMMAND_ALL || typeId == Site.COMMAND_ALL) {
            q = "select * from sites";
        }
        else if (regionId == 0) {
            q = "select * from sites where sub_type = " + typeId;
        }
        else {
            q = "select * from sites where region_id = " + regionId;
        }

        c = db.rawQuery(q, null);

        while (c.moveToNext()) {
            site = AppBase.instance().createSite();
            site.load(c);

            // Rows of int type 890 are left out of this list.
            if (site.getIntType() == 890)
                continue;

            sites.add(site);
        }

        db.close();

        return sites;
    }

    /**
     * Site.COMMAND_ALL loads every row and any other id selects that region's rows; type 890 is
     * skipped in both cases.
     */
    public static Sites loadRegion(long id) {
        SqlDatabase db = Database.openSitesReadable();
        Sites sites = new Sites();
        Site site;
        Cursor c;
        String q;

        if (id == Site.COMMAND_ALL) {
            q = "select * from sites";
        }
        else {
            q = "select * from sites where region_id = " + id;
        }

        c = db.rawQuery(q, null);

        while (c.moveToNext()) {
            site = AppBase.instance().createSite();
            site.load(c);

            if (site.getIntType() == 890)
                continue;

            sites.add(site);
        }

        db.close();

        return sites;
    }

    /**
     * Unlike loadVisible and loadRegion, this drops type 890 only when loading all types, so
     * asking for type 890 directly returns those rows.
     */
    public static Sites loadType(int id) {
        SqlDatabase db = Database.openSitesReadable();
        Sites sites = new Sites();
        Site site;
        Cursor c;
        String q;

        if (id == Site.COMMAND_ALL) {
            q = "select * from sites";
        }
        else {
            q = "select * from sites where sub_type = " + id;
        }


        c = db.rawQuery(q, null);

        while (c.moveToNext()) {
            site = AppBase.instance().createSite();
            site.load(c);

            if (id == Site.COMMAND_ALL && site.getIntType() == 890)
                continue;

            sites.add(site);
        }

        db.close();

        return sites;
    }

    /**
     * Loads either every row or only rows with favorite = 1. No type is excluded here, so type-890
     * rows are included.
     */
    public static Sites loadFromDb(boolean favorites) {
        SqlDatabase db = Database.openSitesReadable();
        Sites sites = new Sites();
        Site site;
        Cursor c;
        String sql;

        sql = favorites ? "select * from sites where favorite = 1" : "select * from sites";

        c = db.rawQuery(sql, null);

        while (c.moveToNext()) {
            site = AppBase.instance().createSite();
            site.load(c);
            sites.add(site);
        }

        db.close();

        return sites;
    }

    /**
     * Passes the same point to each site in turn; an empty list does nothing.
     */
    public void initBearing(TrackPoint point) {
        for (Site site : this) {
            site.initBearing(point);
        }
    }

    public void sort(Pois.SortOrder order) {
        Collections.sort(this, new NameSorter(order));
    }

    /**
     * Name order uses case-sensitive comparison.
     */
    public void sort() {
        Collections.sort(this, new NameSorter(Pois.SortOrder.Name));
    }

    private static class NameSorter implements Comparator<Site> {
        private final Pois.SortOrder type;

        NameSorter(Pois.SortOrder type) {
            this.type = type;
        }

        @Override
        public int compare(Site p1, Site p2) {
            // Any order other than Name is treated as a distance order.
            if (this.type == Pois.SortOrder.Name) {
                return p1.getName().compareTo(p2.getName());
            }
            else {
                // A distance of 0 is taken as not yet known and sorts after known ones; pairs of
                // unknown distances fall back to comparing names without case.
                if (p1.getDistance() == 0 || p2.getDistance() == 0) {
                    if (p1.getDistance() != 0) {
                        return -1;
                    }
                    if (p2.getDistance() != 0) {
                        return 1;
                    }
                    return p1.getName().compareToIgnoreCase(p2.getName());
                }

                // Known distances sort ascending; for example distances 40, 0 and 120 come out as
                // 40, 120, then 0.
                if (p1.getDistance() < p2.getDistance()) {
                    return -1;
                }

                if (p1.getDistance() > p2.getDistance()) {
                    return 1;
                }

                return 0;
            }
        }
    }
}
