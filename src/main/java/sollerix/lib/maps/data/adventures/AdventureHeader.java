/*
 * Header data of an adventure, mapped from JSON by JsonDataObject: names, descriptions, start and
 * end labels, and subregions in Greek, English and, for some of them, French, plus an RGB route
 * colour. The getters without a language suffix hand their variants to the inherited getString to
 * pick one. The JSON constructor runs the field initializers before init, so the defaults shown
 * apply only to keys that init leaves untouched.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;

import android.graphics.Color;

import org.json.JSONObject;

public class AdventureHeader extends JsonDataObject {
	
	@JsonProperty(Name="name")
	private String nameGr = "";
	
	@JsonProperty(Name="enname")
	private String nameEn = "";
	
	@JsonProperty(Name="frname")
	private String nameFr = "";
	
	@JsonProperty(Name="description")
	private String description = "";
	
	@JsonProperty(Name="description")
	private String comment = "";
	
	@JsonProperty(Name="adv_grstart")
	private String startGr = "";
	
	@JsonProperty(Name="adv_enstart")
	private String startEn = "";
	
	@JsonProperty(Name="adv_grend")
	private String endGr = "";
	
	@JsonProperty(Name="adv_enend")
	private String endEn = "";
	
	@JsonProperty(Name="adv_gr_subregion")
	private String subRegionGr = "";
	
	@JsonProperty(Name="adv_en_subregion")
	private String subRegionEn = "";	

	@JsonProperty(Name="adv_fr_subregion")
	private String subRegionFr = "";	
	
	/**
	 * The defaults 255, 0, 255 give an opaque magenta when no colour is set.
	 */
	@JsonProperty(Name="colorR")
	private int colorR = 255;
	@JsonProperty(Name="colorG")
	private int colorG = 0;
	@JsonProperty(Name="colorB")
	private int colorB = 255;
	
	public AdventureHeader() {
		super();
	}

	public AdventureHeader(JSONObject json) {
		super();
		super.init(json);
	}	

	public String getNameGr() {
		return nameGr;
	}

	public void setNameGr(String name) {
		this.nameGr = name;
	}

	public String getNameEn() {
		return nameEn;
	}

	public void setNameEn(String name) {
		this.nameEn = name;
	}	
	public String getNameFr() {
		return nameFr;
	}
	public void setNameFr(String nameFr) {
		this.nameFr = nameFr;
	}
	
	public String getDescription() {
		return description;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}	
	/**
	 * getStart and getEnd have no French variant, so an empty string fills the third slot.
	 */
	public String getStart() {
		return super.getString(this.startGr, this.startEn, "");
	}	
	public String getEnd() {
		return super.getString(this.endGr, this.endEn, "");	
	}	
	public String getStartGr() {
		return startGr;
	}
	public void setStartGr(String startGr) {
		this.startGr = startGr;
	}
	public String getStartEn() {
		return startEn;
	}
	public void setStartEn(String startEn) {
		this.startEn = startEn;
	}
	public String getEndGr() {
		return endGr;
	}
	public void setEndGr(String endGr) {
		this.endGr = endGr;
	}
	public String getEndEn() {
		return endEn;
	}
	public void setEndEn(String endEn) {
		this.endEn = endEn;
	}	

	public String getSubRegionGr() {
		return subRegionGr;
	}

	public void setSubRegionGr(String subRegion) {
		// The subregion setters turn null into an empty string, unlike the name and start or end
		// setters.
		this.subRegionGr = subRegion == null ? "" : subRegion;
	}	
	public String getSubRegionEn() {
		return subRegionEn;
	}

	public void setSubRegionEn(String subRegion) {
		this.subRegionEn = subRegion == null ? "" : subRegion;
	}	
	
	
	
	
	
	public String getSubRegionFr() {
		return subRegionFr;
	}

	public void setSubRegionFr(String subRegionFr) {
		this.subRegionFr = subRegionFr == null ? "" :subRegionFr;
	}

	public String getSubRegion() {
		return super.getString(this.subRegionGr, this.subRegionEn,this.subRegionFr);
	}		
	
	/**
	 * Alpha is fixed at 255, so the colour is always fully opaque.
	 */
	public int getColor() {
		return Color.argb(255,this.colorR,this.colorG,this.colorB);
	}
	
	
	@Override
	public void initedComplete() {
		
	}	

}
