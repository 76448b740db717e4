/*
 * Holds one app entry, read from JSON through short property keys or built locally from a name and
 * key, and turns its icon into Android drawables and a map marker. The icon file name comes from
 * the key and is located through Photo. getDrawable and getMarker share one lazily built bitmap,
 * while getBigDrawable builds and caches a larger rendering of its own. When no local icon file
 * exists, a bundled adventure image stands in. Names and descriptions are chosen from the Gr, En
 * and Fr variants by the base class.
 */
package sollerix.lib.appvariant;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.photos.Photo;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.layers.marker.MarkerSymbol;

public class App extends JsonDataObject {

    // region Static

    public static App local() {
        // Uses the app name for all three name variants and the configured static tag as the key,
        // so it needs no JSON.
        return new App(AppBase.context().getString(R.string.app_name), Shared.getConfig().applicationStaticTag());
    }

    /**
     * Fields are filled by the base init from the JsonProperty names declared below.
     */
    public App(JSONObject json) {
        super.init(json);
    }

    /**
     * The info fields stay empty strings, and latitude and longitude stay 0.
     */
    public App(String name, String key) {
        this.nameEn = name;
        this.nameFr = name;
        this.nameGr = name;
        this.key = key;
    }

    public static final String REGION_PREFIX = "region_";
    // endregion

    @JsonProperty(Name = "t")
    private String key = "";
    @JsonProperty(Name = "y")
    private double latitude = 0;
    @JsonProperty(Name = "x")
    private double longitude = 0;
    @JsonProperty(Name = "g")
    private String group = "";
    @JsonProperty(Name = "g2")
    private String groups = "";
    @JsonProperty(Name = "ngr")
    private String nameGr = "";
    @JsonProperty(Name = "nen")
    private String nameEn = "";
    @JsonProperty(Name = "nfr")
    private String nameFr = "";
    @JsonProperty(Name = "igr")
    private String infoGr = "";
    @JsonProperty(Name = "ien")
    private String infoEn = "";
    @JsonProperty(Name = "ifr")
    private String infoFr = "";
    @JsonProperty(Name = "u")
    private String url = "";

    public String getKey() {
        return key;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getGroup() {
        return group;
    }

    /**
     * Falls back to the single group when the list is empty and caches that in groups. Example:
     * "a,b" gives [a, b], and an empty group gives one empty string.
     */
    public String[] getGroups() {
        if (groups == null || groups.length() == 0) {
            groups = group;
        }
        return groups.split(",");
    }

    private String icon;

    /**
     * Derived lazily and cached; a key of "abc" gives "abc.svg".
     */
    public String getIcon() {
        if (this.icon == null) {
            this.icon = key + ".svg";
        }
        return this.icon;
    }

    /**
     * Builds a new Photo on each call; this class uses only its file name, to check for a local
     * icon.
     */
    public Photo getPhoto() {
        return new Photo(getIcon(), "https://icons.example/app_mapping/icons/");
    }

    private Drawable drawable;

    private Drawable bigDrawable;

    public Drawable getDrawable() {
        if (this.drawable == null) {
            initImages();
        }
        return this.drawable;
    }

    /**
     * Cached separately from drawable and rendered with the App view type; once built, it is not
     * rebuilt, even if the icon file appears later.
     */
    public Drawable getBigDrawable() {
        if (this.bigDrawable == null) {
            Photo photo = getPhoto();
            final File file = new File(photo.getFileName());
            Bitmap bmp = null;
            if (file.exists()) {
                byte[] bytes = Photo.loadPhoto(file);
                InputStream is = new ByteArrayInputStream(bytes);
                bmp = SvgBitmap.createAndroidBitmap(is, SvgBitmap.ViewType.App);
                try {
                    is.close();
                } catch (Exception ex) {
                }
            } else {
                bmp = SvgBitmap.createAdventureAndroidBitmap("adventures/app", SvgBitmap.ViewType.App);
            }
            this.bigDrawable = new BitmapDrawable(AppBase.context().getResources(), bmp);
        }
        return this.bigDrawable;
    }

    private MarkerSymbol markerSymbol;

    public MarkerSymbol getMarker() {
        if (this.markerSymbol == null) {
            initImages();
        }
        return this.markerSymbol;
    }

    /**
     * One bitmap feeds both the drawable and the centered marker, so both are set together. The
     * Map view type is used when the file exists; the RoundMap fallback is used otherwise.
     */
    private void initImages() {
        Photo photo = getPhoto();
        final File file = new File(photo.getFileName());
        Bitmap bmp = null;
        if (file.exists()) {
            byte[] bytes = Photo.loadPhoto(file);
            InputStream is = new ByteArrayInputStream(bytes);
            bmp = SvgBitmap.createAndroidBitmap(is, SvgBitmap.ViewType.Map);
            try {
                is.close();
            } catch (Exception ex) {
            }
        } else {
            bmp = SvgBitmap.createAdventureAndroidBitmap("adventures/app", SvgBitmap.ViewType.RoundMap);
        }
        this.drawable = new BitmapDrawable(AppBase.context().getResources(), bmp);
        this.markerSymbol = new MarkerSymbol(new AndroidBitmap(bmp), MarkerSymbol.HotspotPlace.CENTER);
    }

    /**
     * Chooses among the three variants through the base getString.
     */
    public String getName() {
        return super.getString(nameGr, nameEn, nameFr);
    }

    public String getDescription() {
        return super.getString(infoGr, infoEn, infoFr);
    }

    public String getNameGr() {
        return nameGr;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getNameFr() {
        return nameFr;
    }

    public String getInfoGr() {
        return infoGr;
    }

    public String getInfoEn() {
        return infoEn;
    }

    public String getInfoFr() {
        return infoFr;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Not bound to JSON, so it starts at 0 and changes only through setPurchased.
     */
    private int purchased = 0;

    public int getPurchased() {
        return purchased;
    }

    public void setPurchased(int purchased) {
        this.purchased = purchased;
    }

    @Override
    public void initedComplete() {
    }
}
