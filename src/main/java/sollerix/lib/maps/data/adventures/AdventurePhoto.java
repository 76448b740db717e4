/*
 * Holds one adventure photo, filled from JSON through the JsonProperty field annotations and
 * JsonDataObject.init. It carries a numeric id, a download address, x and y coordinates, and Greek
 * and English titles and descriptions. addressCoded caches the SHA-1 of the address; the address
 * setter and getAddressCoded keep it present and in step. The markers in this package pass y as
 * latitude and x as longitude.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;
import sollerix.lib.db.lib.LanguageString;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.HashUtils;

import android.graphics.drawable.BitmapDrawable;

import org.json.JSONObject;

public class AdventurePhoto extends JsonDataObject {
   @JsonProperty(
      Name = "arr_id"
   )
   private double id;
   @JsonProperty(
      Name = "photo"
   )
   private String address;
   @JsonProperty(
      Name = "x"
   )
   private double x;
   @JsonProperty(
      Name = "y"
   )
   private double y;
   @JsonProperty(
      Name = "titlegr"
   )
   @LanguageString(
      Language = "el",
      Name = "title"
   )
   private String titleGr = "";
   @JsonProperty(
      Name = "titleen"
   )
   @LanguageString(
      Language = "en",
      Name = "title"
   )
   private String titleEn = "";
   @JsonProperty(
      Name = "textgr"
   )
   @LanguageString(
      Language = "el",
      Name = "description"
   )
   private String descriptionGr = "";
   @JsonProperty(
      Name = "texten"
   )
   @LanguageString(
      Language = "en",
      Name = "description"
   )
   private String descriptionEn = "";
   /**
    * Not mapped to JSON, like drawable. It stays null after the default and JSON constructors
    * until setFilename or getAddressCoded runs.
    */
   private String addressCoded;
   private BitmapDrawable drawable;

   public AdventurePhoto() {
   }

   /**
    * init fills the annotated fields. addressCoded is then produced later by
    * AdventurePhotos.initFilenames or lazily by getAddressCoded.
    */
   public AdventurePhoto(JSONObject json) {
      super.init(json);
   }

   public AdventurePhoto(double id, String address) {
      this.id = id;
      this.address = address;
      this.setFilename();
   }

   public void setFilename() {
      this.addressCoded = HashUtils.SHA1(this.address);
   }

   public double getId() {
      return this.id;
   }

   public void setid(double id) {
      this.id = id;
   }

   public String getAddress() {
      return this.address;
   }

   /**
    * Rehashes here so addressCoded never keeps the hash of an earlier address.
    */
   public void setAddress(String address) {
      this.address = address;
      this.setFilename();
   }

   public String getAddressCoded() {
      if (this.addressCoded == null) {
         this.setFilename();
      }

      return this.addressCoded;
   }

   public double getX() {
      return this.x;
   }

   public void setX(double x) {
      this.x = x;
   }

   public double getY() {
      return this.y;
   }

   public void setY(double y) {
      this.y = y;
   }

   /**
    * Picks the Greek or English field from the global language preference on each call and passes
    * it through validateString, so a language change shows without reloading.
    */
   public String getTitle() {
      String title = Preferences.isGreek()?this.titleGr:this.titleEn;
      return super.validateString(title);
   }

   public String getDescription() {
      String description = Preferences.isGreek()?this.descriptionGr:this.descriptionEn;
      return super.validateString(description);
   }

   public String getTitleGr() {
      return this.titleGr;
   }

   public String getTitleEn() {
      return this.titleEn;
   }

   public String getDesrciptionGr() {
      return this.descriptionGr;
   }

   public String getDesrciptionEn() {
      return this.descriptionEn;
   }

   public BitmapDrawable getDrawable() {
      return this.drawable;
   }

   public void setDrawable(BitmapDrawable drawable) {
      this.drawable = drawable;
   }

   @Override
   public void initedComplete() {
   }
}
