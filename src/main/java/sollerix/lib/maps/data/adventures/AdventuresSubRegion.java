/*
 * Groups the adventures of one subregion under a display name and a normalized key, and derives an
 * icon, a summary label, a sort order and a visibility flag. Callers fill the list through
 * getAdventures, which returns the final list created from Adventures.empty(). validate must run
 * after the list is filled, because it appends the adventure count and total length to name in
 * place, and each call appends again. added and sortIndex are plain state for the caller.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.LocaleUtils;
import sollerix.lib.utils.ResourceImage;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;

public class AdventuresSubRegion {
    private String name = "";
    private final Adventures adventures = Adventures.empty();
    private String key;
    private boolean visible;
    private boolean added;
    private int sortIndex = -1;
    private int appIds[];

    /**
     * A null name becomes "" and is trimmed. A null or empty key falls back to that trimmed name,
     * and the key is then lowercased with the app locale. For example, a null key with the name "
     * Foo " gives the key "foo".
     */
    public AdventuresSubRegion(int ids[], String name, String key) {
        appIds = ids;
        this.name = name == null ? "" : name;
        this.name = this.name.trim();
        this.key = key == null || key.length() == 0 ? this.name : key;
        this.key = this.key.toLowerCase(LocaleUtils.getLocale());
        // Keys containing "spay" (Greek or Latin) are merged into one key
        if (this.key.contains("σπαυ") || this.key.contains("spay"))
            this.key = "spay";
    }

    /**
     * The icon is chosen in this order. A group whose types all lie in the nature range gets the
     * nature icon, and then the geology range gets the geology icon. Next comes the single icon
     * shared by all adventures, and last the trail-sign bitmap for the key. An empty group
     * satisfies contains, so it gets the nature icon.
     */
    public Bitmap getIcon() {
        String img = null;
        if (isNature())
            img = "ic_nature";
        else if (isGeology())
            img = "ic_geology";

        // Try to get one icon for all adventures in group
        if (img == null) {
            Integer id = getAllIcon();
            // 0 means the adventures share no single icon.
            if (id != null && id != 0) {
                return SvgBitmap.createAdventureAndroidBitmap(id, 1, SvgBitmap.ViewType.Medium);
            }
        }

        // Cannot find one icon for all adventures in group
        if (img == null) {
            return getPathBitmap();
        }

        return SvgBitmap.createAdventureAndroidBitmap("types/" + img, SvgBitmap.ViewType.Medium);
    }

    private Bitmap getPathBitmap() {
        AssetManager assetManager = AppBase.instance().getAssets();

        InputStream istr = null;
        Bitmap bitmap = null;
        try {
            // try to find bitmap from trail names
            istr = assetManager.open("trailsigns/simansi_" + key + ".png");
            if (istr != null)
                bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
            // Fall back to the default image
        } finally {
            if (istr != null)
                try {
                    istr.close();
                } catch (IOException e) {
                    // Ignore close failure
                }
        }
        return bitmap == null ? ResourceImage.getBitmap(AppBase.context()) : bitmap;
    }

    public boolean isNature() {
        return contains(91, 99);
    }

    public boolean isGeology() {
        return contains(71, 79);
    }

    /**
     * Returns true only when every adventure's type value lies in the inclusive range first to
     * last. An empty list returns true.
     */
    public boolean contains(int first, int last) {
        for (Adventure adventure : this.adventures) {
            int id = adventure.getType().getIntValue();
            if (id < first || id > last) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns 999 when every adventure is child-friendly and the list is not empty. Otherwise it
     * returns the common non-zero type value, or 0 when two values differ. Type 0 is skipped, so
     * types 5, 0, 5 give 5, while 5, 6 give 0. An empty list gives 0.
     */
    public int getAllIcon() {
        boolean child = false;
        for (Adventure adventure : this.adventures) {
            if (!adventure.getChildren()) {
                child = false;
                break;
            } else {
                child = true;
            }
        }
        if (child) // Children icon
            return 999;

        int activity = 0;
        for (Adventure adventure : this.adventures) {
            int id = adventure.getType().getIntValue();
            if (id == 0)
                continue;

            if (id != activity & activity != 0) {
                return 0;
            }
            activity = id;
        }
        return activity;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Adventures getAdventures() {
        return adventures;
    }

    /**
     * Sums the lengths and, for a non-empty name, appends the count with a singular or plural
     * label. When the total is positive, it also appends the total divided by 1000 with exactly
     * one decimal and the distance unit. For example, lengths 5000 and 7500 show as 12.5.
     */
    public void validate(Adventure.SortType sort) {
        if (adventures == null)
            return;

        double distance = 0;
        for (Adventure adventure : adventures) {
            distance += adventure.getLength();
        }

        if (name != null && name.length() > 0) {
            name = name + " (" + adventures.size() + " ";
            name += AppBase.context().getString(
                    adventures.size() == 1 ? R.string.label_advetures_one
                            : R.string.label_advetures_many);

            if (distance > 0) {
                name += ", ";
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMinimumFractionDigits(1);
                nf.setMaximumFractionDigits(1);
                name += nf.format(distance / 1000) + TrackingData.getDistanceStringK();
            }
            name += ")";
        }

        // Region and Difficulty both use the stored sort index, and Distance and Length both sort
        // by length. Any other value leaves the order unchanged.
        switch (sort) {
        case Region:
            adventures.sortDefault();
            break;
        case RegionName:
            adventures.sortByName();
            break;
        case Difficulty:
            adventures.sortDefault();
            break;
        case Distance:
        case Length:
            adventures.sortByLength();
            break;
        default:
            break;

        }

        // The filter is read for the tag of this group's app ids. An empty filter makes the group
        // visible; otherwise the group is visible only when the filter string ends with this key.
        String filter = Preferences.instance().getAdventureRegionFilter(
                Shared.getConfig().selectedTags().getAppTag(appIds));
        visible = true;
        if (!filter.equals("")) {
            visible = filter.endsWith(key);
        }
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
