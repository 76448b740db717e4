/*
 * Builds the list of site types from the sites of all loaded regions. It sorts that list by name
 * and puts ids of 1001 or more after the lower ones.
 */
package sollerix.lib.sites;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SiteTypes extends ArrayList<SiteType> {
    /**
     * Rebuilds from scratch with one entry per distinct int type, in first-seen order across
     * regions. Each entry is labelled with the plural text id, or the singular one when the plural
     * is 0. With no sites at all the list stays empty.
     */
    public void validate(Regions regions) {
        this.clear();

        Site defSite = null;

        for(Region r : regions) {
            for(Site p : r.getSites()) {
                if (defSite == null) defSite = p;

                boolean found = false;

                int iType = p.getIntType();

                for(SiteType t : this) {
                    if (t.getId() == iType) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    int tid = p.getTypeTextIdPlural();

                    if (tid == 0) {
                        tid = p.getTypeTextId();
                    }

                    super.add(new SiteType(iType, tid, p.getButtonDrawable()));
                }
            }
        }

        if (defSite == null) {
            return;
        }

        //Add all region types

        super.add(defSite.getSiteType(1002));
    }

    public void sort() {
        Collections.sort(this, new NameSorter());
    }

    private class NameSorter implements Comparator<SiteType> {
        @Override
        public int compare(SiteType s1, SiteType s2) {
            // Ids below 1001 are ordered by name and come before any id of 1001 or more.
            if (s1.getId() < 1001 && s2.getId() < 1001) {
                return s1.getName().compareTo(s2.getName());
            }

            if (s1.getId() < 1001)
                return -1;

            return 1;
        }
    }
}
