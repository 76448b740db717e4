/*
 * Describes one download: its kind, title, target file, id and language, plus the server URL,
 * which init derives from the kind and the optional bounding box and adventure. init runs in the
 * constructor and again from setParams, so the URL always reflects the latest parameters.
 * getDefault also records whether the application tag is missing, and callers read that through
 * isTagNull.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.maps.data.adventures.Adventure;

import org.oscim.core.BoundingBox;

public class DownloadType {

	public enum Type { Adventures, Adventure, Photo, NationalParks }
	
	public Type type;
	public String title;
	public String fileName;
	public String language;
	public long id;
	public boolean downloadData;
	public boolean downloadMap;
	private String url;

	/**
	 * Changes only when getDefault runs, so a URL built from a box or an adventure leaves the
	 * earlier value in place.
	 */
	private boolean tagNull;

	public boolean isTagNull() {
		return tagNull;
	}

	private BoundingBox boundingBox;
	private Adventure adventure;

	public DownloadType(Type type, String title, String fileName, long id, String language){
		this.type = type;
		this.id = id;
		this.language = language;
		this.title = title;
		this.fileName = fileName;
		tagNull = false;
		init();
	}

	public void setParams(BoundingBox boundingBox, Adventure adventure){
		this.boundingBox = boundingBox;
		this.adventure = adventure;
		init();
	}

	private void init() {

		switch (type) {
		case Adventures:

			// When a region is needed or the application type is TopoNavigator, the tag-based
			// default is used even if a bounding box was set.
			if (AppBase.instance().needsRegion() || Shared.getConfig().applicationType() == Shared.AppType.TopoNavigator){ // Uniquement les aventures de la toponav
				url = getDefault();
			}
			else{

				// When init runs from the constructor, boundingBox and adventure are still null
				// and the default URL is chosen; setParams runs init again with the given values.
				if (boundingBox == null){
					url = getDefault();
				}
				else{
					// Bounds are written in the order min longitude, min latitude, max longitude,
					// max latitude, each through getDegString.
					String limit = String.format("%s,%s,%s,%s", getDegString(boundingBox.getMinLongitude()), getDegString(boundingBox.getMinLatitude()), getDegString(boundingBox.getMaxLongitude()), getDegString(boundingBox.getMaxLatitude()));
					url = String.format("https://geodata.example/topoguidemap/php/get_adventures_in_bbox.php?bbox=%s", limit);
				}
			}
			break;
		default:

			// Every kind other than Adventures uses the adventure's web path, or the default when
			// no adventure is set.
			if (adventure == null){
				url = getDefault();
			}
			else{
				url = String.format("https://geodata.example/topoguidemap/php/read_adventure.php?name=%s", adventure.getWebPath());
			}
			break;
		}
	}

	private String getDefault() {
		String tag = Version.getApplicationTag();
		tagNull = (tag == null || tag.length() == 0);
		return String.format("https://geodata.example/topoguidemap/php/get_adventures_by_tag_android.php?tag=%s", Version.getApplicationTag());
	}

	private String getDegString(double degree){
		// Force a dot as decimal separator whatever the locale
		String str = String.format("%.05f", degree);
		str = str.replace(',', '.');
		// For example, 2.5 becomes "2.50000" and then "2.50000000001"; under a comma locale,
		// "2,50000" is turned into "2.50000" first.
		str = str + "000001";
		return str;
	}

   	public String getUrl(){
		return url;
    }

}
