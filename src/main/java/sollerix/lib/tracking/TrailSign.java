/*
 * Holds one trail sign and derives three strings from its key and file name: a placeholder "{key}"
 * to find in text, a URL to the image under the app's trailsigns assets folder, and an inline HTML
 * img tag for that URL.
 */
package sollerix.lib.tracking;

public class TrailSign {
	
	private String key;
	private String file;
	private String itemKey;
	private String url;
	private String imgTag;
	
	public TrailSign(String key, String file) {
		super();
		this.key = key;
		this.file = file;
		this.itemKey = "{" + this.key +"}";
		this.url = "file:///android_asset/trailsigns/" + this.file;
		this.imgTag = "<img class=\"inlineImg\" src=\"" + url + "\"/>";
	}

	public String getItemKey() {
		return this.itemKey;
	}
	
	public String getKey() {
		return this.key;
	}

	public String getFIle() {
		return this.file;
	}

	public String getUrl() {
		return this.url;
	}

	public String getImgTag() {
		return this.imgTag;
	}
}
