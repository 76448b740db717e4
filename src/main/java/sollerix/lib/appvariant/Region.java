/*
 * Holds one region of the adventure catalogue: its id, tag, position, icon key and names in three
 * languages, plus the AdventureTags that Regions.addToRegion attaches to it. The fields are filled
 * either from JSON through the annotated fields or by RegionScanner's setters. The count methods
 * walk the attached tags to decide whether the region belongs in the store or local lists, and
 * they keep the counts for later reads.
 */
package sollerix.lib.appvariant;

import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;
import sollerix.lib.store.data.Sku;
import sollerix.lib.store.data.Skus;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

public class Region extends JsonDataObject {

    /**
     * These hold the counts left by the latest hasStoreItems and hasLocalItems calls, and they
     * stay 0 until those methods run; neither carries a JsonProperty annotation.
     */
    private int availableForBuy;
    private int availableLocal;

    @JsonProperty(Name = "id")
    private int id;

    @JsonProperty(Name = "tag")
    private String tag;

    @JsonProperty(Name = "pos")
    private String pos;

    @JsonProperty(Name = "icon")
    private String iconKey;

    @JsonProperty(Name = "nameGr")
    private String nameGr;

    @JsonProperty(Name = "nameEn")
    private String nameEn;

    @JsonProperty(Name = "nameFr")
    private String nameFr;

    private String name;
    private Drawable drawable;
    /**
     * Final and created in both constructors, so getTags never returns null; a region gains tags
     * only through additions to this list.
     */
    private final AdventureTags tags;

    @Override
    public void initedComplete() {

    }

    public Region(JSONObject jsonObject) {

        this.tags = new AdventureTags();
        // tags is assigned first; init then fills the JsonProperty fields from jsonObject.
        super.init(jsonObject);
    }

    public Region() {

        this.tags = new AdventureTags();
    }

    /**
     * Counts the Paid tags with purchase type 0 whose product has an available SKU in skus; a tag
     * with no SKU or an unavailable one is skipped. The count is reset first, so repeated calls
     * don't accumulate. Example: one Paid type 0 tag with an available SKU, one Paid type 3 tag
     * and one Free tag give availableForBuy 1 and true.
     */
    public boolean hasStoreItems(Skus skus) {

        availableForBuy = 0;

        for (final AdventureTag tag : tags) {

            final Sku sku = skus.getByProduct(tag.getTag());
            if (sku == null || !sku.avaiiable()) {
                continue;
            }
            if (tag.getPlayStatus() == AdventureTag.PlayStatusEnum.Paid && tag.getPurchaseType() == 0) {
                availableForBuy++;
            }
        }

        return availableForBuy > 0;
    }

    /**
     * Counts the tags that report isLocal and keeps the count in availableLocal; it is reset
     * first, like availableForBuy.
     */
    public boolean hasLocalItems(Skus skus) {

        availableLocal = 0;

        for (final AdventureTag tag : tags) {

            if (tag.isLocal()) {
                availableLocal++;
            }
        }

        return availableLocal > 0;
    }

    /**
     * Returns how many tags are marked new, filtered by purchase type: with purchasablesOnly every
     * type except 2 counts, otherwise only types 1 and 3 do. Example: new tags of types 0, 2 and 3
     * give 2 for true and 1 for false.
     */
    public int hasNew(boolean purchasablesOnly) {

        int i = 0;

        for (final AdventureTag adventure : tags) {
            if (purchasablesOnly) {
                if (adventure.getPurchaseType() == 2) {
                    continue;
                }
            } else if (adventure.getPurchaseType() != 1 && adventure.getPurchaseType() != 3) {
                continue;
            }
            if (adventure.isNew()) {
                i++;
            }
        }
        return i;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * RegionScanner calls this with XML text; a value that isn't a whole number leaves the current
     * id unchanged, which is 0 for a new Region.
     */
    public void setId(String id) {

        try {
            this.id = Integer.parseInt(id);
        } catch (Exception ignored) {
        }
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public String getIconKey() {
        return iconKey;
    }

    public void setIcon(String iconKey) {
        this.iconKey = iconKey;
    }

    /**
     * Picks among nameGr, nameEn and nameFr through the base class's getString, so the result
     * follows that method's choice.
     */
    public String getName() {
        return super.getString(nameGr, nameEn, nameFr);
    }

    public String getNameGr() {
        return nameGr;
    }

    public void setNameGr(String nameGr) {
        this.nameGr = nameGr;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getNameFr() {
        return nameFr;
    }

    public void setNameFr(String nameFr) {
        this.nameFr = nameFr;
    }

    public AdventureTags getTags() {
        return tags;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    /**
     * Both getters return the value from the most recent hasStoreItems or hasLocalItems call, or 0
     * before either has run.
     */
    public int getAvailableForBuy() {
        return availableForBuy;
    }

    public int getAvailableLocal() {
        return availableLocal;
    }

    @Override
    public String toString() {
        // The text form is the same name that Regions.Sorter orders by.
        return getName();
    }

}
