/*
 * Keeps the ordered list of selected adventure tags, most recently added first, and saves it to
 * preferences as a separator-joined string of keys. It also keeps a list of Version objects with
 * one per tag, and map boundaries for the selection in MapInfo. load() rebuilds the list from
 * preferences, or from a single default tag in Adventures mode, then calls check() and
 * re-initialises MapInfo from tags(). add() moves a tag to the front, trims the list to the areas
 * limit, optionally saves, and loads the tag's icon. Many accessors call check() first, so an
 * empty list is refilled with the default tag.
 */
package sollerix.lib.appvariant;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.download.Boundary;
import sollerix.lib.download.Version;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.photos.Photo;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.Text;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class SelectedTags {

    /**
     * Static, so it is shared by every instance and reassigned on each load(); check() and
     * remove() use it to refill an empty list.
     */
    private static AdventureTag defaultTag;

    /**
     * Index 0 is the primary selection read by applicationTag(), applicationUniqueId() and
     * applicationText().
     */
    private ArrayList<SelectedTag> items;

    public static final String PREFS_APPLICATION_TAGS = "prefs_application_tags";
    /**
     * Used both to join keys in save() and to split them in load().
     */
    public static final String sep = ";";

    /**
     * Holds at most one Version per tag, because addVersion() drops an existing entry with the
     * same tag before appending.
     */
    private final ArrayList<Version> versions = new ArrayList<>();

    private String selectedTag;

    /**
     * One-shot value: takeAdventureToDownload() returns it and clears it.
     */
    private String adventureToDownload = null;

    private final MapInfo mapInfo;
    public MapInfo mapInfo() {return this.mapInfo;}

    /**
     * mapInfo must exist before load() runs, because load() ends by calling mapInfo.init().
     */
    public SelectedTags() {
        this.mapInfo = new MapInfo();
        this.load();
    }

    public void load() {
        if (items == null)
            items = new ArrayList<>();
        else
            items.clear();
        AdventureTags tags = AppBase.instance().getAppImplementation().getTags(AppBase.context(),true);
        if (Shared.getConfig().applicationType() == Shared.AppType.Adventures) {
            // at minimum add default tag
            defaultTag = new AdventureTag(Shared.getConfig().applicationTag(), AppBase.context().getString(R.string.app_name),1,false,false,null);
            // In Adventures mode the stored selection is ignored; add() also saves, overwriting
            // the preference with this single key.
            add(defaultTag);
        }
        else {
            defaultTag = tags.get(Shared.getConfig().applicationStaticTag());
            // Without a stored value this falls back to the static config tag.
            String[] adventuretags = Preferences.instance().getString(PREFS_APPLICATION_TAGS, Shared.getConfig().applicationStaticTag()).split(sep);
            // Walks backwards because each add inserts at index 0: stored "a;b;c" adds c, then b,
            // then a, which restores [a,b,c]. Passing false avoids writing back while loading, and
            // keys with no matching tag are skipped.
            for (int i = adventuretags.length - 1; i >= 0; i--) {
                String adventuretag = adventuretags[i];
                if (adventuretag == null || adventuretag.length() == 0) {
                    continue;
                }
                AdventureTag adventureTag = tags.get(adventuretag);
                if (adventureTag != null)
                    add(adventureTag,false);
            }
        }
        // If no stored key resolved, check() adds defaultTag, which saves.
        check();
        mapInfo.init(tags());
    }

    public boolean hasSelection() {
        return items.size() > 0;
    }

    public boolean contains(String tag) {
        for (SelectedTag sitem : items) {
            if (sitem.key().equals(tag))
                return true;
        }
        return false;
    }

    public String applicationTag() {
        // When regions are unsupported the static config tag is returned whatever the list holds;
        // otherwise the front item's tag is used, or null when the list is empty.
        if (Shared.getConfig().supportsRegion() == false)
            // return the default application tag value
            return Shared.getConfig().applicationStaticTag();
        if (items.size() == 0)
            return null;
        check();
        return items.get(0).applicationTag();
    }

    public int applicationUniqueId() {
        if (items.size() == 0)
            return Shared.getConfig().applicationUniqueId();
        check();
        return items.get(0).applicationId();
    }

    public void save() {
        // Keys are written in list order, so [a,b] becomes "a;b". Boundaries are then recomputed
        // so MapInfo follows each saved change.
        check();
        StringBuilder tags = new StringBuilder();
        for (SelectedTag item : items) {
            if (tags.length() > 0)
                tags.append(sep);
            tags.append(item.key());
        }
        Preferences.instance().setString(PREFS_APPLICATION_TAGS,tags.toString());
        mapInfo.init(tags());
    }

    public void setApplicationTag(AdventureTag adventureTag) {
        add(adventureTag);
    }

    public void validateCount() {
        int limit = Preferences.getAreasLimit();
        // Drops from the end, i.e. the oldest selections; a limit of zero or less empties the
        // list.
        while (items.size() > limit) {
            items.remove(items.size() - 1);
        }
    }

    public void add(String tag) {
        AdventureTag adventureTag = AppBase.instance().getAppImplementation().getTags(AppBase.context(),true).get(tag);
        if (adventureTag == null)
            return;
        add(adventureTag);
    }

    public void add(AdventureTag adventureTag) {
        add(adventureTag, true);
    }

    public void add(AdventureTag adventureTag, boolean doSave) {
        if (adventureTag == null)
            return;
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).key().equals(adventureTag.getTag())) {
                index = i;
                break;
            }
        }
        // The tag is already the only item, so the method returns with no save and no icon load.
        if (index == 0 && items.size() == 1)
            // nothing to change
            return;
        if (index >= 0)
            items.remove(index);
        SelectedTag newitem = new SelectedTag(adventureTag);
        items.add(0,newitem);
        validateCount();
        if (doSave)
            this.save();
        // In the national parks variant, a tag that already has an icon skips loading it again.
        if (Shared.getConfig().isNationalParks() && adventureTag.getIcon() != null)
            return;
        // Runs after save(), so the icon lookup never delays persisting the selection.
        loadPhoto(adventureTag);
    }

    public void remove(String tag) {
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).key().equals(tag)) {
                index = i;
                break;
            }
        }
        if (index < 0)
            return;
        items.remove(index);
        // Removing the last item re-adds defaultTag, which saves, and save() then runs again; an
        // unknown tag changes and saves nothing.
        if (items.size() == 0) {
            add(defaultTag);
        }
        save();
    }

    public void remove(AdventureTag adventureTag) {
        remove(adventureTag.getTag());
    }

    public void reset(String tag) {
        // If the tag is unknown the list stays empty and nothing is saved until the next check()
        // refills the default.
        items.clear();
        add(tag);
    }

    public synchronized AdventureTag next() {
        // Returns the item after the one whose key matches the current version tag: with [a,b,c]
        // and current b it returns c. If the current tag is c or absent it returns null, and if
        // the current tag is empty it returns the front item.
        String currentChecked = Version.getApplicationTag();
        if (currentChecked == null || currentChecked.length() == 0) {
            if (items.size() > 0)
                return items.get(0).tag();
        }
        boolean doNext = false;
        for (SelectedTag item : items) {
            if (currentChecked.equals(item.key())) {
                doNext = true;
                continue;
            }
            if (doNext)
                return item.tag();
        }
        return null;
    }

    private void check() {
        // If defaultTag is null, add() returns at once and the list stays empty.
        if (items == null)
            this.load();
        if (items.size() > 0)
            return;
        add(defaultTag);
    }

    public ArrayList<SelectedTag> items() {
        check();
        return items;
    }

    public AdventureTag[] tags() {
        check();
        AdventureTag[] tags = new AdventureTag[items.size()];
        for (int i = 0; i < items.size(); i++) {
            tags[i] = items.get(i).tag();
        }
        return tags;
    }

    public AdventureTag[] tags(boolean sort) {
        AdventureTag[] items = tags();
        // Sorts a fresh array built by tags(), so the list order is untouched; names are compared
        // through Text.getSortName.
        if (sort) {
            Arrays.sort(items, new Comparator<AdventureTag>() {
                @Override
                public int compare(AdventureTag o1, AdventureTag o2) {
                    String name1 = Text.getSortName(o1.getName());
                    String name2 = Text.getSortName(o2.getName());
                    return name1.compareTo(name2);
                }
            });
        }
        return items;
    }

    public String applicationText() {
        if (items.size() == 0)
            return null;
        check();
        return items.get(0).applicationText();
    }

    public String applicationText(String key) {
        check();
        for (SelectedTag tag : items) {
            if (key.equals(tag.key()))
                return tag.applicationText();
        }
        // An unknown key gives an empty string rather than null; applicationShortText(key) does
        // the same and applicationId(key) gives 0.
        return "";
    }

    public String applicationShortText() {
        if (items.size() == 0)
            return null;
        check();
        return items.get(0).applicationShortText();
    }

    public String applicationShortText(String key) {
        check();
        for (SelectedTag tag : items) {
            if (key.equals(tag.key()))
                return tag.applicationShortText();
        }
        return "";
    }

    public int applicationId(String key) {
        check();
        for (SelectedTag tag : items) {
            if (key.equals(tag.key()))
                return tag.tag().getId();
        }
        return 0;
    }

    public synchronized void addVersion(Version version) {
        if (version == null)
            return;
        synchronized (versions) {
            int index = -1;
            for (int i = 0; i < versions.size(); i++)  {
                if (versions.get(i).getTag().equals(version.getTag())) {
                    index = i;
                    break;
                }
            }
            // Replacing rather than updating moves the entry with this tag to the end of the list.
            if (index >= 0)
                versions.remove(index);
            versions.add(version);
        }
    }

    public synchronized void removeVersion() {
        String tag = Version.getApplicationTag();
        removeVersion(tag);
    }

    public synchronized void removeVersion(Version version) {
        if (version == null)
            return;
        String tag = version.getTag();
        removeVersion(tag);
    }

    public synchronized void removeVersion(String tag) {
        synchronized (versions) {
            // A null or empty tag leaves the list unchanged.
            if (tag == null || tag.length() == 0)
                return;
            int index = -1;
            for (int i = 0; i < versions.size(); i++) {
                if (versions.get(i).getTag().equals(tag)) {
                    index = i;
                    break;
                }
            }
            if (index >= 0)
                versions.remove(index);
        }
    }

    public Version getVersion() {
        // Uses applicationTag(), so configs without regions look up the static tag; null when no
        // version matches.
        String tag = applicationTag();
        return getVersion(tag);
    }

    public Version getVersion(String tag) {
        for (Version version : versions) {
            if (version.getTag().equals(tag))
                return version;
        }
        return null;
    }

    /// Load map display icon
    ///

    private void loadPhoto(final AdventureTag adventureTag) {

        final Resources resources = AppBase.context().getResources();
        final String name = adventureTag.getTag();

        // An icon key longer than four characters and starting with "http" is treated as a remote
        // icon, read as SVG only if it ends with ".svg"; otherwise a generic SVG named after the
        // tag is used.
        String photostr = adventureTag.getIconKey();

        // Returns early only when both the tag and the icon key are empty.
        if (name.length() == 0 && photostr.length() == 0)
            return;

        Photo photo = null;

        boolean isSvg = false;
        if (photostr != null && photostr.length() > 4 && photostr.startsWith("http")) {
            // icon from remote url
            photo = new Photo(name, photostr);
            if (photostr.endsWith(".svg")) {
                isSvg = true;
            }
        }
        else {
            // default generic icon
            photo = new Photo(name + ".svg", "https://maps.example/topoguide_apps/app_mapping/icons/");
            isSvg = true;
        }

        Bitmap bitmap = null;
        ByteArrayInputStream is = null;

        File photofile = new File(photo.getFileName());
        // Only a file already present at photo.getFileName() is read here; a missing file leaves
        // bitmap null.
        if (photofile.exists()) {
            byte[] bytes = Photo.loadPhoto(photofile);
            if (bytes != null) {
                if (isSvg) {
                    is = new ByteArrayInputStream(bytes);
                    bitmap = SvgBitmap.createAndroidBitmap(is, SvgBitmap.ViewType.Small);
                }
                else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Requests a mutable bitmap from the decoder.
                    options.inMutable = true;
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                }
                // The stream is non-null only in the SVG branch; failures on close are ignored.
                if (is != null) {
                    try {
                        is.close();
                    }
                    catch (Exception e) {}
                }
            }
        }

        // load from asset if no image cached
        if (bitmap == null) {
            // Falls back to the bundled "adventures/app" image drawn as RoundMap; the icon is set
            // only if some bitmap was produced.
            try {
                bitmap = SvgBitmap.createAdventureAndroidBitmap("adventures/app", SvgBitmap.ViewType.RoundMap);
            } catch (Exception e) {
                Log.e("createAdventureBitmap", e.getMessage());
            }
        }
        if (bitmap != null)
            adventureTag.setIcon(new BitmapDrawable(resources, bitmap));
    }

    /**
     * Unlike items() and tags(), this skips check(), so an empty list gives an empty array.
     */
    public int[] getIds() {
        int[] ids = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            ids[i] = items.get(i).tag().getId();
        }
        return ids;
    }

    public String[] getTags() {
        String[] tags = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            tags[i] = items.get(i).tag().getTag();
        }
        return tags;
    }

    public AdventureTag getTag() {
        return getTag(getSelectedTag());
    }

    public AdventureTag getTag(String appTag) {
        for (SelectedTag tag : items) {
            // Matching ignores case, unlike contains(), which compares keys exactly.
            if (tag.tag().getTag().equalsIgnoreCase(appTag))
                return tag.tag();
        }
        return null;
    }

    public String getAppTag(int id) {
        for (SelectedTag tag : items) {
            if (tag.tag().getId() == id)
                return tag.tag().getTag();
        }
        return "";
    }

    public String getAppTag(int[] ids) {
        if (ids == null || ids.length == 0)
            return "";
        return getAppTag(ids[0]);
    }

    public String getAppTag(long app_id) {
        // The cast keeps only the low 32 bits of the id.
        int id = (int)app_id;
        return getAppTag(id);
    }

    public String getSelectedTag() {
        // Read lazily from preferences, then kept only while some item's application tag contains
        // it as a substring. Otherwise it is cleared in memory, not in preferences, and the front
        // item's tag is returned without being stored.
        if (selectedTag == null)
            selectedTag = Preferences.instance().geSelectedTag();
        if (selectedTag != null) {
            for (SelectedTag item : items) {
                if (item.applicationTag().contains(selectedTag))
                    // keep this selected tag
                    return selectedTag;
            }
            selectedTag = null;
        }
        if (selectedTag == null && items.size() > 0)
            return items.get(0).applicationTag();
        return selectedTag;
    }

    public void setSelectedTag(String tag) {
        this.selectedTag = tag;
        Preferences.instance().setSelectedTag(tag);
    }

    public String takeAdventureToDownload() {
        String valueOld = adventureToDownload;
        adventureToDownload = null;
        return valueOld;
    }

    public void setAdventureToDownload(String adventure) {
        adventureToDownload = adventure;
    }

    /**
     * Holds the map boundaries of the selected local tags, rebuilt whenever the selection is
     * loaded or saved.
     */
    public static class MapInfo {

        private ArrayList<Boundary> selectedBounaries;

        public MapInfo() {
            selectedBounaries = new ArrayList<>();
        }

        void init(AdventureTag[] tags) {
            // update adventures boundaries
            initSelectedBoundaries(tags);
        }

        public ArrayList<Boundary> getSelectedBounaries() {
            return selectedBounaries;
        }

        /// Init boundaries for local adventures
        ///

        private void initSelectedBoundaries(AdventureTag[] tags) {
            // Builds a new list, so a list returned earlier by getSelectedBounaries() keeps its
            // old contents.
            selectedBounaries = new ArrayList<>();
            for (AdventureTag tag : tags) {
                if (!tag.isLocal())
                    continue;
                // The static tag gets one boundary per adventure, widened by 0.3; any other tag
                // gets a single union of all its adventures, widened by 0.1 and added only if
                // valid.
                if (tag.getTag().equalsIgnoreCase(Shared.getConfig().applicationStaticTag())) {
                    Adventures adventures = new Adventures(tag.getId());
                    for (Adventure adventure : adventures) {
                        Boundary boundary = adventure.getBoundary().extendPercent(0.3);
                        selectedBounaries.add(boundary);
                    }
                }
                else {
                    Boundary boundary = null;
                    Adventures adventures = new Adventures(tag.getId());
                    for (Adventure adventure : adventures) {
                        boundary = Boundary.addAdventure(boundary, adventure);
                    }
                    if (boundary != null) {
                        if (boundary.isValid())
                            selectedBounaries.add(boundary.extendPercent(0.1));
                    }
                }
            }
        }

        /// Get maximum rounded distance to previous max point
        ///

        public int calculateMaxKm(TrackPoint previousMaxPoint) {
            // Returns 99 when there is no point, and also when no boundaries exist, since maxKm
            // then goes from 0 to -1.
            if (previousMaxPoint == null)
                return 99;
            int maxKm = 0;
            for (Boundary boundary : selectedBounaries) {
                if (boundary == null)
                    continue;
                double maxDistance = boundary.maxDistanceTo(previousMaxPoint);
                maxDistance /= 1000.0;
                // For positive distances this is floor plus one, with a minimum of 5: 12.4 km
                // gives 13 and 3 km gives 5. The largest value is then reduced by one, so 13
                // returns 12.
                int diffround = (int)(maxDistance - maxDistance % 1) + 1;
                if (diffround < 5)
                    diffround = 5;
                if (maxKm < diffround)
                    maxKm = diffround;
            }
            maxKm--;
            if (maxKm <= 0) {
                maxKm = 99;
            }
            return maxKm;
        }
    }
}
