/*
 * Describes one activity: icon, name and tooltip are bound from JSON. Its POIs come from four
 * language blocks, GR, EN, FR and DE, each parsed into its own Pois list and handed to pois.init
 * with a language code. The second constructor makes an activity with an empty POI list.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;

import org.json.JSONObject;

public class PoiActivity extends JsonDataObject {
    @JsonProperty(Name = "icon")
    private String icon;

    @JsonProperty(Name = "name")
    private String name;

    @JsonProperty(Name = "tooltip")
    private String tooltip;

    private Pois pois;

    /**
     * pois is created before the four setItems calls because each passes its block to pois.init.
     * The calls run in the order gr, en, fr, de.
     */
    public PoiActivity(JSONObject jsonObject) {
        super.init(jsonObject);
        this.pois = new Pois();
        this.setItemsGr(super.getObject(jsonObject, "GR"));
        this.setItemsEn(super.getObject(jsonObject, "EN"));
        this.setItemsFr(super.getObject(jsonObject, "FR"));
        this.setItemsDe(super.getObject(jsonObject, "DE"));
    }

    public PoiActivity(String icon, String name) {
        this.icon = icon;
        this.name = name;
        this.pois = new Pois();
    }

    public String getName() {
        return this.name;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getTooltip() {
        return this.tooltip;
    }

    public Pois getPois() {
        return this.pois;
    }

    private void setItemsGr(JSONObject jsonObject) {
        this.pois.init(new Pois(jsonObject), "gr");
    }

    private void setItemsEn(JSONObject jsonObject) {
        this.pois.init(new Pois(jsonObject), "en");
    }

    private void setItemsFr(JSONObject jsonObject) {
        this.pois.init(new Pois(jsonObject), "fr");
    }

    private void setItemsDe(JSONObject jsonObject) {
        this.pois.init(new Pois(jsonObject), "de");
    }

    @Override
    public void initedComplete() {

    }

}
