/*
 * Models one point-of-interest link. It holds coordinates or a poi id, plus an HTML description in
 * a local and an English variant. A link is filled in one of three ways: from a Site, which builds
 * both HTML variants from its fields and photos; from a row of the htmlpois table; or from a
 * "lon/lat" or poi-id string via getPoiLink. save writes the coordinates, id and both HTML strings
 * back to htmlpois. getHtml picks the variant for the current locale, and getBubbleInfo takes the
 * first photo and a text paragraph from that HTML for a map bubble.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.photos.Photo;
import sollerix.lib.sites.Site;
import sollerix.lib.storage.Storage;
import sollerix.lib.utils.LocaleUtils;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class PoiLink {

	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	private String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}		
	
	/**
	 * A string with a slash is read as "lon/lat": "23.7/37.9" gives lon 23.7 and lat 37.9, and the
	 * lookup is by coordinates. A string without a slash becomes a trimmed poi id with both
	 * coordinates 0. The chosen constructor opens the adventures database itself.
	 */
	public static PoiLink getPoiLink(String extä) {
		if (extä == null) {
			return null;
		}
		
		String[] parts= extä.split("/"); 
		if (parts.length < 1) {
			return null;
		}

		double lon = 0;
		double lat = 0;

		String poi_id="";

		if (parts.length == 1) {
			poi_id = extä.trim();
		}
		else {
			
			lon = getDouble(parts[0]);
			lat = getDouble(parts[1]);
		}
			
		return new PoiLink(lat, lon, poi_id);
		
	}

	/**
	 * Any parse failure gives 0, including a null argument. Zero is also the value the coordinate
	 * lookup treats as "no coordinate".
	 */
	private static double getDouble(String pStr) {
		try
		{
			return Double.parseDouble(pStr);
		}
		catch (Exception Ex)
		{
			return 0;
		}
		
	}
	private long id;
	private double latitude;
	private double longitude;
	private String poiId = "";
	private String htmlLocal;
	private String htmlEn;
	private String title = "";
	private String address = "";
	private String telephone;
	private String town;
	private String firm;
	private String poiType;
	private String info;
	private String access;
	private String terrain;
	
	/**
	 * Separates the HTML from a comma-separated list of photo names inside the name_local and
	 * name_en values. The init method that takes both HTML strings splits them apart.
	 */
	public final static String PHOTO_DELIMITER= "<~>";
	
	public PoiLink() {
		this.init(0, 0, "", "", 0, "");
		
	}
	
	/**
	 * Null and strings shorter than two characters count as absent, so addString skips them.
	 */
	private boolean isValid(String pStr) {
		if (pStr == null) {
			return false;
		}
		
		if (pStr.length() < 2) {
			return false;
		}
		return true;
	}
	
	/**
	 * Appends pAdd, putting "<br/>" first only when pStr already has text. When ResId is non-zero,
	 * a bold label from the string resources goes before the value, and pbFirst makes the value
	 * itself bold. For example, "" plus firm "Acme" gives "<b>Acme</b>", and adding terrain
	 * "rocky" then gives "<b>Acme</b><br/><b>label</b> rocky".
	 */
	private String addString(String pStr, String pAdd, boolean pbFirst,int ResId) {		
		if (!isValid(pAdd)) {
			return pStr;
		}
		
		if (pStr.length() > 0) {
			pStr += "<br/>";
		}
		if (ResId != 0) {
			pStr += "<b>" + AppBase.instance().getString(ResId) + "</b> ";
		}
		
		if (pbFirst) {
			pStr += "<b>" + pAdd + "</b>";
		}
		else {
			pStr += pAdd;
		}
		return pStr;
	}
	
	/**
	 * Each line is added in this fixed order. Fields that addString treats as absent leave no
	 * separator behind.
	 */
	private String createFullText() {
		String s = "";
		
		s= addString(s, firm,true, 0);
		s= addString(s, terrain,false, R.string.label_terrain);
		s= addString(s, poiType,false,R.string.label_open);
		s= addString(s, access,false,R.string.label_access);
		s= addString(s, info,false, 0);
		s= addString(s, address,false, 0);
		s= addString(s, telephone,false, 0);
		s= addString(s, town,false, 0);
		return s;
	}
	
	/**
	 * Builds the page in this order: heading, detail text, photos, description, URLs. The
	 * sub-region list is used only when there is no detail text, and it is joined in reverse, so
	 * {"A","B","C"} becomes "C, B, A". Photo names whose file does not exist are skipped. One that
	 * exists but loads empty or cannot be decoded makes the whole result null.
	 */
	private String createHtml(String[] sub_region, String title,String description,String[] url, String[] poto) {
		StringBuilder sb = new StringBuilder();
		if (title != null && title.length() > 0) {
			sb.append("<p><h2>"+title+"</h2></p>");
		}
		
		String fullText = createFullText();
		if (fullText.length() > 0) {
			sb.append("<p>"+fullText+"</p>");	
		}
		else if (sub_region != null && sub_region.length > 0) {
			String meros = "";
			for (int i=sub_region.length - 1; i > -1; i--) {
				if (meros.length() > 0) {
					meros += ", ";
				}
				meros += sub_region[i];
			}
			sb.append("<p><b>"+meros+"</b></p>");
		}		
		
		if (poto != null && poto.length > 0) {
			// Counts the embedded photos so that only the second and later ones get a blank-line
			// separator.
			int c = 0; 
			
			sb.append("<p>");
			for (String pifile :poto) {
				File pi = Storage.getAdventurePhotoFile(pifile);
				if (pi.exists()) {
					byte[] photo = Photo.loadPhoto(pi);
					if (photo == null) {
						return null;
					}
					if (photo.length == 0) {
						return null;
					}
					
					Bitmap bm = BitmapFactory.decodeByteArray(photo, 0, photo.length);
					if (bm == null) {
						return null;
					}

		            ByteArrayOutputStream out = new ByteArrayOutputStream();
		            // Re-encodes as PNG at quality 100, so the data URI's image/png type fits
		            // whatever the source format was.
		            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		            byte[] arr = out.toByteArray();					
			 		
					if (c++ > 0) {
						sb.append("<br/><br/>");
					}
					
					// getBubbleInfo later looks for the first link of this form to find a photo
					// name.
					sb.append("<a href=\"photo://" + pifile + "\">");
					sb.append("<img src=\"data:image/png;base64,");
					sb.append(Base64.encodeToString(arr,Base64.NO_WRAP));
					sb.append("\" style=\"max-width:95%\"/></a>");
				}				
			}
			sb.append("</p>");
		}
		
		if (description != null && description.length() > 0) {
			sb.append("<p>"+description+"</p>");	
		}		
		
		if (url != null && url.length > 0) {
			String s = "";
			for (int i = 0; i < url.length; i++) {
				if (s.length() > 0) {
					s += "<br/>";
				}
				s += "<a href=\""+url[i]+"\">" + url[i] + "</a>";
			}
			sb.append("<p>"+s+"</p>");
		}		
		return sb.toString();
	}
	
	public PoiLink(Site Site) {
		this.init(Site);
	}
	
	// load from an already open database
    public PoiLink(final SqlDatabase sqlDatabase,double lat, double lon, String poi_id) {
        init(sqlDatabase, lat, lon, poi_id);
    }

    // load from the adventures database
    public PoiLink(double lat,double lon, String poi_id) {
        // Opens the database for reading only for the lookup, and closes it once init returns.
        SqlDatabase sqlDatabase = Database.openAdventuresReadable();
        
        init(sqlDatabase, lat, lon, poi_id);
        
        sqlDatabase.close();

    }
           
	public PoiLink(Cursor cursor) {
		this.init(cursor);
	}
			
	/**
	 * A non-empty poi id is looked up with a bound parameter. Otherwise the exact lat/lon are
	 * matched, and if either is 0 it returns at once with only poiId assigned. When no row
	 * matches, it keeps the given coordinates and id with empty HTML and id 0, so a later save
	 * inserts a new row.
	 */
	private void init(final SqlDatabase sqlDatabase, double lat,double lon, String poi_id) {
		poiId = poi_id;

		String query;
		String[] args = null;
		
		if (poi_id == null || poi_id.length() == 0) {
		
		if (lat == 0 || lon == 0) {
			return;
		}
			query = "select * from htmlpois where lat = "+Double.toString(lat)+" and lon = "+Double.toString(lon);
		}
		else {
			query = "select * from htmlpois where poi_id = ?";
			args = new String[] { poi_id };
		}
		Cursor cursor =sqlDatabase.rawQuery(query,args);
        // Only the first matching row is used.
        boolean bSuccess = cursor.moveToFirst();
    	if (bSuccess) {
    		this.init(cursor);
    	}
        else {
        	this.init(lat, lon, "", "",0, poi_id);
        }
        
        cursor.close();

	}

	/**
	 * The cursor must already be on a row that has the lat, lon, name_local, name_en, _id and
	 * poi_id columns.
	 */
	public void init(Cursor cursor) {
		
		this.init(
	    		cursor.getDouble(cursor.getColumnIndex("lat")), 
	    		cursor.getDouble(cursor.getColumnIndex("lon")),
	    		cursor.getString(cursor.getColumnIndex("name_local")),
	    		cursor.getString(cursor.getColumnIndex("name_en")),
	    		cursor.getLong(cursor.getColumnIndex("_id")),
	    		cursor.getString(cursor.getColumnIndex("poi_id"))
	    		);
	    
	}
	
	public void save(String pAppId) {
		
		SqlDatabase sqlDatabase = Database.openAdventuresWriteble();
    	save(sqlDatabase, pAppId);

    	sqlDatabase.close();
		
	}
	
	/**
	 * Inserts when id is 0 and keeps the new row id, so later saves of the same object update that
	 * row by _id instead.
	 */
	public void save(final SqlDatabase pSqlDatabase,String pAppId) {
		
		ContentValues cv = new ContentValues();	
		
		cv.put("lat", latitude);
		cv.put("lon", longitude);
		cv.put("name_local", htmlLocal);
		cv.put("name_en", htmlEn);
		cv.put("poi_id", poiId);
		cv.put("app_id", pAppId);
		
		if (id == 0) {
			
			id = pSqlDatabase.insert("htmlpois",null,cv);
		}
		else {
			pSqlDatabase.update("htmlpois", cv , "_id=" + id, null);
		}
		
	}
	
	/**
	 * "text<~>a,b" becomes the HTML "text", and setPhotos receives "a,b". The delimiter is only
	 * split off when at least one character comes before it. Null HTML or a null poi id becomes
	 * "".
	 */
	private void init(double pLatitude, double pLongitude,String pHtmlLocal,String pHtmlEn, long pId,String pPoiId) {
		latitude = pLatitude;
		longitude = pLongitude;
		id = pId;
		if (pHtmlLocal == null) {
			pHtmlLocal = "";
		}

		int posid = pHtmlLocal.indexOf(PHOTO_DELIMITER);
		if (posid > 0) {
			setPhotos( pHtmlLocal.substring(posid+PHOTO_DELIMITER.length()));
			pHtmlLocal = pHtmlLocal.substring(0,posid);			
		}
		
		htmlLocal = pHtmlLocal;
		if (pHtmlEn == null) {
			pHtmlEn = "";
		}
		
		posid = pHtmlEn.indexOf(PHOTO_DELIMITER);
		if (posid > 0) {
			setPhotos(pHtmlEn.substring(posid+PHOTO_DELIMITER.length()));
			pHtmlEn = pHtmlEn.substring(0,posid);			
		}
		htmlEn = pHtmlEn;
		if (pPoiId == null) {
			pPoiId = "";
		}
		poiId = pPoiId;
	}

	/**
	 * Only fills an empty list. init calls this for the local HTML before the English one, so the
	 * local photo list wins when both have one. A name is kept only if a file for that name plus
	 * "_t" exists.
	 */
	private void setPhotos(String substring) {
		if (photos.size() > 0) {
			return;
		}
		
		String[] pifiles = substring.split(",");
		
		for (String pi : pifiles) {
			File pifileTumb = Storage.getAdventurePhotoFile(pi+"_t");
			if (pifileTumb.exists()) {
				photos.add(pi);
			}
		}
		
	}
    private ArrayList<String> photos = new ArrayList<String>();

	public ArrayList<String> getPhotos() {
		return photos;
	}
	
	public long getId() {
		return id;
	}
	
	public String getPoiId() {
		return poiId;
	}
	
	public void setPoiId(String pPoiId) {
		poiId = pPoiId;
	}
		
	/**
	 * True when getHtml, including its fallback to the other language, returns non-empty text.
	 */
	public boolean isValid() {
		String s = getHtml();
		if (s == null || s.length() == 0) {
			return false;
		}

		return true;
	}
	
	/**
	 * Both HTML variants share the same photo list. English uses the site's En title, description,
	 * URLs and sub-regions, and the local variant uses the Gr ones.
	 */
	private void init(Site site) {
		id = site.getId();
		title = site.getName();
		
		latitude = site.getLatitude();
		longitude = site.getLongitude();
		address = site.getAddress();
		telephone = site.getTelephone();
		town = site.getTown();
		firm = site.getFirm();
		poiType = site.getPoiType();
		info = site.getInfo();
		access = site.getAccess();
		terrain = site.getTerrain();
		
		String[] poto = site.getPhotos();
		
		htmlEn = createHtml(site.getSubRegionEn(),
			site.getTitleEn(),
			site.getDescriptionEn(),
			site.getUrlEn(),
			poto
			);
		htmlLocal = createHtml(site.getSubRegionGr(),
				site.getTitleGr(),
				site.getDescriptionGr(),
				site.getUrlGr(),
				poto
				);			
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String pfield) {
		title = pfield;
	}
	
	public String getAdress() {
		return address;
	}
	
	public void setAdress(String pfield) {
		address = pfield;
	}

	public String getTelephone() {
		return telephone;
	}
	
	public void setTelephone(String pfield) {
		telephone = pfield;
	}

	public String getTown() {
		return town;
	}
	
	public void setTown(String pfield) {
		town = pfield;
	}

	public String getFirm() {
		return firm;
	}
	
	public void setFirm(String pfield) {
		firm = pfield;
	}	
	
	public String getPoiType() {
		return poiType;
	}
	
	public void setPoiType(String pfield) {
		poiType = pfield;
	}
	
	public String getTerrain() {
		return terrain;
	}
	
	public void setTerrain(String pfield) {
		terrain = pfield;
	}

	public String getInfo() {
		return info;
	}
	
	public void setInfo(String pfield) {
		info = pfield;
	}
	
	public String getAccess() {
		return access;
	}
	
	public void setAccess(String pfield) {
		access = pfield;
	}
	
	/**
	 * An English locale prefers htmlEn and any other locale prefers htmlLocal. Either falls back
	 * to the other field when its own is null or empty.
	 */
	public String getHtml() {
		String sl = LocaleUtils.getLocale().getLanguage().toLowerCase();

		if (sl.equals("en")) {
			String s = htmlEn; 
			if (s == null || s.length() == 0) {
		        s = htmlLocal;
			}
			return s;
		}
		else {
			String s = htmlLocal; 
			if (s == null || s.length() == 0) {
		        s = htmlEn;
			}
			return s;
		}
	}
	
	/**
	 * Writes only the field that getHtml would prefer for the current locale.
	 */
	public void setHtml(String pval) {
		String sl = LocaleUtils.getLocale().getLanguage().toLowerCase();

		if (sl.equals("en")) {
			htmlEn = pval;
		}
		else {
			htmlLocal = pval;
		}	
	}

	public String getHtmlLocal() {
		return htmlLocal;
	}
	
	public void setHtmlLocal(String pHtmlLocal) {
		if (pHtmlLocal == null) {
			pHtmlLocal = "";
		}
		htmlLocal = pHtmlLocal;
	}
	
	public String getHtmlEn() {
		return htmlEn;
	}
	
	public void setHtmlEn(String pHtmlEn) {
		if (pHtmlEn == null) {
			pHtmlEn = "";
		}
		htmlEn = pHtmlEn;
	}

	public double getLatitude() {
		return latitude;
	}
	
	public void setLatitude(double pLatitude) {
		latitude = pLatitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double pLongitude) {
		longitude = pLongitude;
	}

	/**
	 * Pairs an optional bitmap with bubble text. The text has b and br tags removed in four
	 * spellings, and repeated spaces collapsed, so "a<br/>  b" becomes "a b". Null text stays
	 * null.
	 */
	public static class BubbleInfo {
		private final Bitmap bitmap;
		private String text;

		BubbleInfo(Bitmap bitmap, String text){
			this.bitmap = bitmap;
			setText(text);
		}

		public String getText() {
			return text;
		}

		private void setText(String text) {
			if (text == null) {
				return;
			}

			String tag = "b";

			text = text.replace("<" + tag + ">", "").
					replace("</" + tag + ">", "").
					replace("<" + tag + "/>", "").
					replace("<" + tag + " />", "");


			tag = "br";

			text = text.replace("<" + tag + ">", "").
					replace("</" + tag + ">", "").
					replace("<" + tag + "/>", "").
					replace("<" + tag + " />", "");
			while(text.contains("  ")){
				text = text.replace("  ", " ");
			}

			this.text = text;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public boolean isValid() {
			// Usable when there is a bitmap or non-empty text.
			return this.bitmap != null|| (this.text != null && this.text.length() > 0);
		}
	}

    public BubbleInfo getBubbleInfo(){

        Bitmap bitmap = null;
        String text = null;

        String html =  getHtml();

        if (html != null && html.length() > 0) {

            String pms = "<a href=\"photo://";
            int pos = html.indexOf(pms);
            if (pos > 0) {
                String rest = html.substring(pos + pms.length());

                pos = rest.indexOf("\"");
                if ( pos > 0) {
                    String urldata = rest.substring(0,pos);

                    Photo photo = new Photo(urldata);
                    String sfile = photo.getFileName();

                    if (! sfile.toLowerCase().endsWith(".gif")) {
                        File f =new File(sfile);

                        if (f.exists()) {

                            final byte[] photoBytes = Photo.loadPhoto(f);
                            if (photoBytes != null && photoBytes.length > 0) {
                                try {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                                    bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);

                                    int wtoh = bitmap.getWidth() / bitmap.getHeight();
                                    if (wtoh < 3) {
                                        // keep images less than three times as wide as high
                                    } else {
                                        bitmap = null;
                                    }

                                }
                                catch (Exception Ex) {
                                    bitmap = null;
                                }
                            }
                        }
                    }
                }

            }


            // text
            pms = "<p style=\"text-align:justify\"><span>";
            pos = html.indexOf(pms);
            if ( pos > 0) {
                String rest = html.substring(pos + pms.length());

                pos = rest.indexOf("</span>");
                if (pos > 0) {
                    text = rest.substring(0, pos);
                }
            }

        }

        return new BubbleInfo(bitmap, text);

    }

}
