/*
 * Keeps an ordered list of adventure entries with an optional header. Filters return new lists
 * that hold the same entry objects, not copies. Lookups return the first match or null. Sorting
 * puts the configured static tag first, and validateChecks resets each entry's checked flag from
 * the configured selected tags.
 */
package sollerix.lib.appvariant;

import sollerix.lib.Shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AdventureTags extends ArrayList<AdventureTag> {
    private final String header;

    public AdventureTags() {
        header = "";
    }

    public AdventureTags(String header) {
        this.header = header;
    }

    public String getHeader() {
        return header;
    }


    /**
     * Orders the list in place with Sorter: the application's static tag comes first and the rest
     * follow by name.
     */
    public void sort() {
        Collections.sort(this, new Sorter());
    }


    /**
     * Each entry is unchecked first, then checked if its tag equals a selected tag exactly, which
     * is case-sensitive unlike get(String).
     */
    public void validateChecks() {
        for (AdventureTag p : this) {
            p.setChecked(false);
            AdventureTag[] s = Shared.getConfig().selectedTags().tags();
            for (AdventureTag pb : s) {
                if (p.getTag().equals(pb.getTag())) {
                    p.setChecked(true);
                }
            }
        }
    }

    public AdventureTags onlyWithInfo() {
        AdventureTags list = new AdventureTags();
        for (AdventureTag p : this) {
            if (p.hasInfo()) {
                list.add(p);
            }
        }
        return list;
    }

    /**
     * Compares against stored ids, which for JSON entries are already multiplied by 100.
     */
    public AdventureTag byId(int id) {
        for (AdventureTag p : this) {
            if (p.getId() == id) {
                return p;
            }
        }
        return null;
    }

    public AdventureTags downloaded() {
        AdventureTags ret = new AdventureTags();
        for (AdventureTag p : this) {
            if (p.downloaded()) {
                ret.add(p);
            }
        }
        return ret;
    }

    /**
     * Matches tags without regard to case.
     */
    public AdventureTag get(String tag) {
        for (AdventureTag p : this) {
            if (p.getTag().equalsIgnoreCase(tag)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Same purchase and free test as isLocal, but without its debug check, so debug entries are
     * kept here even outside debug mode.
     */
    public AdventureTags getLocal() {
        AdventureTags l = new AdventureTags();
        for (AdventureTag t : this) {
            if (t.getPurchaseType() == AdventureTag.STATE_INSTALLED
                    || t.getPurchaseType() == AdventureTag.STATE_PURCHASED
                    || t.getPlayStatus() == AdventureTag.PlayStatusEnum.Free) {
                l.add(t);
            }
        }
        return l;
    }

    public AdventureTags getNew() {
        AdventureTags l = new AdventureTags();
        for (AdventureTag t : this) {
            if (t.isNew()) {
                l.add(t);
            }
        }
        return l;
    }

    private static class Sorter implements Comparator<AdventureTag> {
        @Override
        public int compare(AdventureTag o1, AdventureTag o2) {
            // Application's own static tag first, the rest by name
            if (o1.getTag().equals(Shared.getConfig().applicationStaticTag())) {
                return -1;
            }
            if (o2.getTag().equals(Shared.getConfig().applicationStaticTag())) {
                return 1;
            }
            // Plain String ordering of display names, which is case-sensitive and not
            // locale-aware.
            return o1.getName().compareTo(o2.getName());
        }
    }

}
