/*
 * A store region read from JSON: names in Greek, English and French, a tag, a position string and
 * an icon key, bound to fields through JsonProperty. The constructor hands the JSONObject to the
 * base class. Besides the JSON fields, it holds a drawable and a tag list filled by callers.
 * hasLocalItems and hasStoreItems compute counts and cache them for getAvailableLocal and
 * getAvailableForBuy.
 */
package sollerix.topoguide.greece.store;

import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.appvariant.AdventureTagList;
import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;
import sollerix.store.data.Sku;
import sollerix.store.data.SkuCatalog;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

public class Region extends JsonDataObject {

    @JsonProperty(Name = "nameEn")
    private String nameEn;
    @JsonProperty(Name = "nameGr")
    private String nameGr;
    @JsonProperty(Name = "nameFr")
    private String nameFr;
    @JsonProperty(Name = "tag")
    private String tag;
    @JsonProperty(Name = "pos")
    private String pos;
    @JsonProperty(Name = "icon")
    private String icon;

    /**
     * Not part of the JSON; set only through setDrawable.
     */
    private Drawable drawable;
    /**
     * Starts empty and is never replaced; callers fill it through getTags.
     */
    private final AdventureTagList tags = new AdventureTagList();
    /**
     * Both counts stay 0 until the matching has* method runs, and reflect only its latest call.
     */
    private int availableLocal;
    private int availableForBuy;

    public Region(JSONObject joRegion) {
        super.l(joRegion);
    }

    @Override
    public void initedComplete() {

    }

    public int getAvailableForBuy() {
        return availableForBuy;
    }

    public int getAvailableLocal() {
        return availableLocal;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public String getIconKey() {
        return icon;
    }

    public String getName() {
        // Passes the names in the order Greek, English, French; the base getString decides which
        // one is returned.
        return super.getString(nameGr, nameEn, nameFr);
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getNameFr() {
        return nameFr;
    }

    public String getNameGr() {
        return nameGr;
    }

    public String getPos() {
        return pos;
    }

    public String getTag() {
        return tag;
    }

    public AdventureTagList getTags() {
        return tags;
    }

    /**
     * Counts the tags flagged local. For example, 3 tags with 2 local give availableLocal=2 and
     * return true. The catalog argument plays no part in the count.
     */
    public boolean hasLocalItems(SkuCatalog catalog) {
        availableLocal = 0;
        for (AdventureTag t : tags) {
            if (t.isLocal()) {
                availableLocal++;
            }
        }
        return availableLocal > 0;
    }

    /**
     * A tag counts only if the catalog has an available sku for its tag, its play status is Paid
     * and its purchase type is 0. For example, with tags A (Paid, type 0, available), B (Paid,
     * type 0, no sku) and C (Free), availableForBuy is 1.
     */
    public boolean hasStoreItems(SkuCatalog catalog) {
        availableForBuy = 0;
        for (AdventureTag t : tags) {
            Sku sku = catalog.getSku(t.getTag());
            if (sku == null || !sku.isAvailable()) continue;
            if (t.getPlayStatus() == AdventureTag.PlayStatusEnum.Paid && t.getPurchaseType() == 0) {
                availableForBuy++;
            }
        }
        return availableForBuy > 0;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }
}
