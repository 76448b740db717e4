/*
 * Models one store item identified by a key of the form type_product, such as operation_maps or
 * region_alps, and keeps its display and purchase state in Preferences. Each constructor goes
 * through init. init normalizes the key and derives the SkuType, the OperationType for operation
 * items, the product and the icon. It then overlays any values stored under sku_setting_ plus the
 * key. saveToSettings writes text, description, price, purchased, installed and app type as one ~
 * separated string, and loadFromSettings splits it back in the same order.
 */
package sollerix.lib.store.data;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.LocaleUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class Sku {

    /**
     * Preference key prefix; the full key is this prefix followed by the normalized sku key.
     */
    private final String SETTINGS_KEY = "sku_setting_";

    /**
     * Type named by the text before the first underscore of a key; textId and icon are resource
     * ids, and an icon of 0 means the type has none.
     */
    public enum SkuType {
        None("", R.string.label_null, 0),
        Operations("operation", R.string.sku_type_operations, 0),
        Site("site", R.string.sku_type_sections, R.drawable.ic_store_site),
        Region("region", R.string.sku_type_regions, R.drawable.ic_store_region);

        private final String key;
        private final int textId;
        private final int icon;

        SkuType(String skey, int stextId, int sicon) {
            this.key = skey;
            this.textId = stextId;
            this.icon = sicon;
        }

        public String getKey() {
            return key;
        }

        public int getTextId() {
            return textId;
        }

        public int getIcon() {
            return icon;
        }

        /**
         * Null, empty and unknown keys all map to None, which init treats as an invalid item
         * rather than an error.
         */
        public static SkuType formString(String skey) {
            if (skey == null)
                return None;
            if (skey.length() == 0)
                return None;
            for (SkuType t : values()) {
                if (t.key.equals(skey))
                    return t;
            }
            return None;
        }
    }

    /**
     * Operation named by the text after operation_ in a key, for example maps in operation_maps.
     */
    public enum OperationType {
        None("", R.string.label_null, 0),
        Maps("maps", R.string.sku_operation_maps, R.drawable.ic_store_map),
        Search("search", R.string.sku_operation_search, R.drawable.ic_store_search),
        Navigation("navigation", R.string.sku_operation_navigation, R.drawable.ic_store_navigation);

        private final String key;
        private final int textId;
        private final int icon;

        OperationType(String skey, int stextId, int sicon) {
            this.key = skey;
            this.textId = stextId;
            this.icon = sicon;
        }

        public String getKey() {
            return key;
        }

        public int getTextId() {
            return textId;
        }

        public int getIcon() {
            return icon;
        }

        public static OperationType formString(String skey) {
            if (skey == null)
                return None;
            if (skey.length() == 0)
                return None;
            for (OperationType t : values()) {
                if (t.key.equals(skey))
                    return t;
            }
            return None;
        }
    }

    private SkuType skuType = SkuType.None;
    private OperationType operationType = OperationType.None;
    private String product = "";
    private String key = "";
    private String text = "";
    private String description = "";
    private String price = "";
    /**
     * Taken from the type tables and left 0 when there is none; SkuAdapter then shows a
     * placeholder image.
     */
    private int icon;
    private String iconUrl;
    private Drawable drawable;
    private boolean _new;
    private boolean purchased = false;
    private boolean installed;
    private AdventureTag.AppTypeEnum appType = AdventureTag.AppTypeEnum.Mountains;
    private String info = "";
    private String url = "";

    Sku(String skey) {
        init(AppBase.context(), skey, "", "");
    }

    Sku(Context context, String skey) {
        init(context, skey, "", "");
    }

    public Sku(Context context, String skey, String stext, String sdescription) {
        init(context, skey, stext, sdescription);
    }

    /**
     * A null key leaves every field at its default, giving type None and an empty key.
     */
    private void init(Context context, String skey, String stext, String sdescription) {
        if (skey == null)
            return;
        // Keys lacking a known type prefix get "region_", so "alps" becomes "region_alps" while
        // "operation_maps" stays an operation.
        String key = skey.toLowerCase(LocaleUtils.getLocale());
        if (key.indexOf("_") < 0 || SkuType.formString(key.substring(0, key.indexOf("_"))) == SkuType.None)
            key = "region_" + key;
        this.key = key;
        // After the prefixing above the key always contains an underscore, and pos marks the end
        // of its type prefix.
        int pos = key.indexOf("_");
        if (pos < 0)
            return;

        // region_alps gives Region with product alps; the split is at the first underscore, so
        // site_x_y gives Site with product x_y.
        this.skuType = SkuType.formString(key.substring(0, pos));
        if (this.skuType == SkuType.None)
            return;
        String sproduct = key.substring(pos + 1);
        // An unknown operation name stops init here: operation_foo keeps type Operations but has
        // operationType None, an empty product and nothing loaded from settings.
        if (this.skuType == SkuType.Operations) {
            this.operationType = OperationType.formString(sproduct);
            if (this.operationType == OperationType.None)
                return;
            this.icon = operationType.getIcon();
            this.text = context.getString(this.operationType.getTextId());
        } else
            this.icon = skuType.getIcon();

        this.product = sproduct;
        this.text = stext;

        this.description = sdescription;
        // Stored values are applied last, so a saved entry overrides stext and sdescription.
        this.loadFromSettings();
    }

    /**
     * Missing trailing fields read as empty, so shorter stored strings still load; an entry
     * without a price leaves price empty and isValid false.
     */
    private String getValue(String[] args, int idx) {
        if ((idx >= 0) && (idx < args.length))
            return args[idx];
        return "";
    }

    private final String SPLITTER = "~";

    private void loadFromSettings() {
        String value = Preferences.instance().getString(SETTINGS_KEY + key, "");
        if (value.length() == 0)
            return;
        // String.split drops trailing empty fields, and a value made only of separators yields an
        // empty array, which leaves the defaults untouched.
        String[] args = value.split(SPLITTER);
        if (args.length == 0)
            return;
        this.text = this.getValue(args, 0);
        this.description = this.getValue(args, 1);
        this.price = this.getValue(args, 2);
        // Flags are stored as 1 or 0; any other text reads as false.
        this.purchased = this.getValue(args, 3).equals("1");
        this.installed = this.getValue(args, 4).equals("1");
        this.appType = AdventureTag.AppTypeEnum.fromId(this.getValue(args, 5));
    }

    /**
     * Fields must not contain ~, because loadFromSettings splits on it and later fields would
     * shift.
     */
    public void saveToSettings() {
        String value = this.text;
        value += SPLITTER;
        value += this.description;
        value += SPLITTER;
        value += this.price;
        value += SPLITTER;
        value += this.purchased ? "1" : "0";
        value += SPLITTER;
        value += this.installed ? "1" : "0";
        value += SPLITTER;
        value += this.appType.getId();
        Preferences.instance().setString(SETTINGS_KEY + key, value);
    }


    public SkuType getSkuType() {
        return skuType;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public String getProduct() {
        return product;
    }

    /**
     * Valid once a non-empty price has been set or loaded.
     */
    public boolean isValid() {
        return (this.price != null) && (this.price.length() > 0);
    }

    public String getKey() {
        return key;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        this.text = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String sprice) {
        this.price = sprice;
    }

    public boolean isNew() {
        return _new;
    }

    public void setNew(boolean snew) {
        this._new = snew;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean spurchased) {
        this.purchased = spurchased;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean sinstalled) {
        this.installed = sinstalled;
    }

    public int getIcon() {
        return icon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String siconUrl) {
        this.iconUrl = siconUrl;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable sdrawable) {
        this.drawable = sdrawable;
    }

    public AdventureTag.AppTypeEnum getAppType() {
        return appType;
    }

    public void setAppType(AdventureTag.AppTypeEnum value) {
        appType = value;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String value) {
        info = value;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        url = value;
    }


    /**
     * Offered for sale only when neither installed nor purchased and a price is present.
     */
    public boolean avaiiable() {
        return !this.installed && !this.purchased && this.price.length() > 0;
    }

    @Override
    public String toString() {
        // Shows only product and purchase state, for example "alps - Purchased: NO".
        return this.product + " - Purchased: " + (this.purchased ? "YES" : "NO");
    }
}
