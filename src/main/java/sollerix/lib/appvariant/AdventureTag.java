/*
 * Holds one adventure entry, built from JSON or in code: its tag, numeric id, type, play status,
 * purchase state, and Greek, English and French names, descriptions, info and URLs. Fields marked
 * with JsonProperty are filled by the base class init, and the initedComplete override then
 * rescales the id and lowercases the icon key. Localised getters pass their three language
 * variants to the base getString. Whether an entry is usable comes from purchaseType and
 * playStatus together, and a debug flag hides entries outside debug mode. The icon drawable is
 * built on first request and then cached.
 */
package sollerix.lib.appvariant;

import sollerix.lib.AppBase;
import sollerix.lib.Debug;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.photos.Photo;
import sollerix.lib.utils.LocaleUtils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONObject;

public class AdventureTag extends JsonDataObject {
    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchasedType {
    }
    /**
     * Values for purchaseType; only STATE_INSTALLED and STATE_PURCHASED make an entry local in
     * isLocal and AdventureTags.getLocal.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_BUY = 1;
    public static final int STATE_PURCHASED = 2;
    public static final int STATE_INSTALLED = 3;
    @JsonProperty(Name = "tag")
    private String tag = "";
    @JsonProperty(Name = "id")
    private int id;
    @JsonProperty(Name = "app")
    private String app;
    @JsonProperty(Name = "type")
    private Shared.AppType type = Shared.AppType.None;
    @JsonProperty(Name = "playStatus")
    private String playStatusString;
    /**
     * Not a JSON property; it is set only through setPlayStatus, and its default None never counts
     * as free.
     */
    private PlayStatusEnum playStatus = PlayStatusEnum.None;
    @JsonProperty(Name = "pos")
    private String pos = "";
    /**
     * Not read from JSON, so a parsed entry stays STATE_NONE until setPurchaseType is called.
     */
    private int purchaseType = STATE_NONE;
    private boolean downloaded;
    @JsonProperty(Name = "region")
    private String region = "";
    /**
     * Set only by code, never from JSON; when it is non-null it overrides the localised names in
     * getName.
     */
    private String name;
    @JsonProperty(Name = "nameGr")
    private String nameGr = "";
    @JsonProperty(Name = "nameEn")
    private String nameEn = "";
    @JsonProperty(Name = "nameFr")
    private String nameFr = "";
    @JsonProperty(Name = "descrGr")
    private String descriptionGr = "";
    @JsonProperty(Name = "descrEn")
    private String descriptionEn = "";
    @JsonProperty(Name = "descrFr")
    private String descriptionFr = "";
    @JsonProperty(Name = "infoGr")
    private String infoGr = "";
    @JsonProperty(Name = "infoEn")
    private String infoEn = "";
    @JsonProperty(Name = "infoFr")
    private String infoFr = "";
    @JsonProperty(Name = "urlGr")
    private String urlGr = "";
    @JsonProperty(Name = "urlEn")
    private String urlEn = "";
    @JsonProperty(Name = "urlFr")
    private String urlFr = "";
    @JsonProperty(Name = "icon")
    private String iconKey = "";
    /**
     * Cache for getIcon; once it is set, getIcon returns it and never rebuilds it.
     */
    private Drawable icon;
    private boolean hasInfo;
    private boolean debug;
    /**
     * Raw flag; isNew can still report false for the entry once its tag has been selected.
     */
    private boolean _New;
    private AppTypeEnum appType = AppTypeEnum.Mountains;
    private boolean checked;

    /**
     * Builds an entry in code; hasInfo can only be set here, so entries made from JSON always
     * report no info.
     */
    public AdventureTag(String tag, String name, int id, boolean downloaded, boolean info, Drawable icon) {
        this.tag = tag;
        this.name = name;
        setId(id);
        this.downloaded = downloaded;
        hasInfo = info;
        this.icon = icon;
    }

    /**
     * Field population is left entirely to the base class init.
     */
    public AdventureTag(JSONObject json) {
        super.init(json);
    }

    public AdventureTag() {
    }

    /**
     * The App gets the display name, which may be the override or the localised one.
     */
    public App getApplication() {
        return new App(getName(), getTag());
    }

    // GETTERS
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Input that will not parse, such as "12a" or null, is ignored and keeps the previous id.
     */
    public void setId(String id) {
        try {
            int v = Integer.parseInt(id);
            setId(v);
        } catch (Exception e) {
        }
    }

    public boolean isLocal() {
        // Debug-only tags are never local outside debug mode
        if (debug && !Debug.enabled()) {
            return false;
        }
        // Example: with STATE_BUY and Paid the result is false, and with STATE_BUY and Free it is
        // true.
        boolean r;
        if (purchaseType == STATE_INSTALLED || purchaseType == STATE_PURCHASED) {
            r = true;
        } else {
            r = (playStatus == PlayStatusEnum.Free);
        }
        return r;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public Shared.AppType getType() {
        return type;
    }

    public void setType(Shared.AppType type) {
        this.type = type;
    }

    public PlayStatusEnum getPlayStatus() {
        return playStatus;
    }

    /**
     * Matching is case-insensitive, and every other value, including an empty string, becomes
     * Paid, so this never yields None; a null argument throws NullPointerException.
     */
    public void setPlayStatus(String playStatus) {
        if (playStatus.equalsIgnoreCase("free")) {
            this.playStatus = PlayStatusEnum.Free;
        } else {
            this.playStatus = PlayStatusEnum.Paid;
        }
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public String getName() {
        if (name != null) {
            return name;
        }
        // No override is set, so the base getString chooses among the Greek, English and French
        // names.
        return super.getString(nameGr, nameEn, nameFr);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return super.getString(descriptionGr, descriptionEn, descriptionFr);
    }

    public String getInfo() {
        return super.getString(infoGr, infoEn, infoFr);
    }

    public String getUrl() {
        return super.getString(urlGr, urlEn, urlFr);
    }

    public boolean downloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    /**
     * Lazy build on the first call: a local SVG named after the tag, at the path Photo gives, is
     * rendered at Small size if it exists; otherwise a generic adventure bitmap in RoundMap view
     * is used.
     */
    public Drawable getIcon() {
        if (icon == null) {
            Photo photo = new Photo(tag + ".svg", "https://apps.example/topoguide_apps/app_mapping/icons/");
            File f = new File(photo.getFileName());

            Bitmap bitmap = null;
            if (f.exists()) {
                byte[] data = Photo.loadPhoto(f);
                // The loaded bytes are wrapped as a stream for the SVG renderer, and any failure
                // on close is ignored.
                InputStream ins = new ByteArrayInputStream(data);
                bitmap = SvgBitmap.createAndroidBitmap(ins, SvgBitmap.ViewType.Small);
                try {
                    ins.close();
                } catch (Exception e) {
                }
            } else {
                bitmap = SvgBitmap.createAdventureAndroidBitmap("adventures/app", SvgBitmap.ViewType.RoundMap);
            }
            // Needs the application context from AppBase to be available when the icon is first
            // requested.
            icon = new BitmapDrawable(AppBase.context().getResources(), bitmap);
        }
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean hasInfo() {
        return hasInfo;
    }

    public void setPurchaseType(int purchaseType) {
        this.purchaseType = purchaseType;
    }

    public int getPurchaseType() {
        return this.purchaseType;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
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

    public String getDescriptionGr() {
        return descriptionGr;
    }

    public void setDescriptionGr(String descriptionGr) {
        this.descriptionGr = descriptionGr;
    }

    public String getDescriptionEn() {
        return descriptionEn;
    }

    public void setDescriptionEn(String descriptionEn) {
        this.descriptionEn = descriptionEn;
    }

    public String getDescriptionFr() {
        return descriptionFr;
    }

    public void setDescriptionFr(String descriptionFr) {
        this.descriptionFr = descriptionFr;
    }

    public String getInfoGr() {
        return infoGr;
    }

    public void setInfoGr(String infoGr) {
        this.infoGr = infoGr;
    }

    public String getInfoEn() {
        return infoEn;
    }

    public void setInfoEn(String infoEn) {
        this.infoEn = infoEn;
    }

    public String getInfoFr() {
        return infoFr;
    }

    public void setInfoFr(String infoFr) {
        this.infoFr = infoFr;
    }

    public String getUrlGr() {
        return urlGr;
    }

    public void setUrlGr(String urlGr) {
        this.urlGr = urlGr;
    }

    public String getUrlEn() {
        return urlEn;
    }

    public void setUrlEn(String urlEn) {
        this.urlEn = urlEn;
    }

    public String getUrlFr() {
        return urlFr;
    }

    public void setUrlFr(String urlFr) {
        this.urlFr = urlFr;
    }

    /**
     * A null or empty key falls back to the tag and is stored, so later calls to setTag do not
     * change it.
     */
    public String getIconKey() {
        if ((iconKey == null) || (iconKey.length() == 0)) {
            iconKey = tag;
        }
        return iconKey;
    }

    public void setIconKey(String iconKey) {
        this.iconKey = iconKey;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * True only for "true" in any case or "1"; anything else gives false, and null throws
     * NullPointerException.
     */
    public void setDebug(String debug) {
        this.debug = debug.equalsIgnoreCase("true") || debug.equals("1");
    }

    /**
     * A tag already in the configured selected tags is never reported as new, whatever _New holds.
     */
    public boolean isNew() {
        if (Shared.getConfig().selectedTags().contains(this.tag)) {
            return false;
        }
        return _New;
    }

    public void setNew(boolean o) {
        _New = o;
    }

    public void setNew(String o) {
        // Parsed the same way as setDebug.
        _New = o.equalsIgnoreCase("true") || o.equals("1");
    }

    @Override
    public void initedComplete() {
        // Example: a JSON id of 7 becomes 700; each call multiplies again, and ids set later with
        // setId are not scaled. The icon key is lowercased with the app locale.
        id = id * 100;
        if (iconKey != null) {
            iconKey = iconKey.toLowerCase(LocaleUtils.getLocale());
        }
    }

    public AppTypeEnum getAppType() {
        return appType;
    }

    public void setAppType(AppTypeEnum appType) {
        this.appType = appType;
    }

    /**
     * An unknown or null id falls back to Mountains.
     */
    public void setAppType(String appType) {
        this.appType = AppTypeEnum.fromId(appType);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean b) {
        checked = b;
    }

    /**
     * Maps the status strings to values; fromString matches case-insensitively, and an unknown or
     * null status gives None.
     */
    public enum PlayStatusEnum {
        None(""), Free("free"), Paid("paid");
        private final String status;

        PlayStatusEnum(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }

        public static PlayStatusEnum fromString(String status) {
            for (PlayStatusEnum s : PlayStatusEnum.values()) {
                if (s.status.equalsIgnoreCase(status)) {
                    return s;
                }
            }
            return PlayStatusEnum.None;
        }
    }

    ;


    /**
     * Each area type pairs a string id with a drawable resource; fromId returns Mountains for any
     * id it does not match.
     */
    public enum AppTypeEnum {
        Mountains("mountains", R.drawable.ic_area_type_mountain), Islands("islands", R.drawable.ic_area_type_island), LongTrail("longtrails", R.drawable.ic_area_type_longtrail);
        private final String id;
        private final int icon;

        AppTypeEnum(String id, int icon) {
            this.id = id;
            this.icon = icon;
        }

        public String getId() {
            return id;
        }

        public int getIcon() {
            return icon;
        }

        public static AppTypeEnum fromId(String id) {
            for (AppTypeEnum s : AppTypeEnum.values()) {
                if (s.id.equalsIgnoreCase(id)) {
                    return s;
                }
            }
            return AppTypeEnum.Mountains;
        }
    }

    ;

    @Override
    public String toString() {
        // Example: id 700 and tag "abc" give "700: abc".
        return String.valueOf(String.valueOf(this.id)) + ": " + this.tag;
    }
}
