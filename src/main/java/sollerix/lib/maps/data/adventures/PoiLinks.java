/*
 * Collects PoiLink entries from the info HTML of one app and stores them in the htmlpois table.
 * load runs a LoaderTask, which reads the non-local info file and then the local one. Each file is
 * cut into sections by start_/end_ markers, and each section is merged into the entry that matches
 * its poi id or coordinates, as its English or local HTML. save then replaces every row of that
 * app with the collected entries.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

public class PoiLinks extends ArrayList<PoiLink> {

	public static void load(String pAppId) {
		
		LoaderTask task = new LoaderTask(); 
		task.execute(pAppId);
	}
	
	private static class LoaderTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void  doInBackground(String... Params) {
			// Reading the non-local file first and the local one second lets matching sections
			// from both fill the two HTML fields of one entry.
			String appId = Params[0];
			
			PoiLinks poilinks = new PoiLinks();
			
			File file =ActivityAppInfo.getInfoFile(AppBase.context(),appId,false);
			if (file.exists()) {
				String str = ActivityAppInfo.readFile(file);			
				poilinks.loadLinks(str,false);
			}

			file =ActivityAppInfo.getInfoFile(AppBase.context(),appId,true);
			if (file.exists()) {
				String str = ActivityAppInfo.readFile(file);			
				poilinks.loadLinks(str,true);
			}
			
			poilinks.save(appId);
			
			return null;
		}
		
	}
	
	/**
	 * Each section runs from a div whose id starts with "start_" (15 characters) up to the
	 * matching "<br id=\"end_" marker. The id lies between that prefix and the next quote. str is
	 * cut at the end marker, so the next search finds the following section. The loop stops at a
	 * start without a closing quote, or without an end marker.
	 */
	public void loadLinks(String str,boolean local) {
				
		int pos;
		while (true) {
			pos = str.indexOf("<div id=\"start_");
			if (pos < 0) {
				break;
			}
			pos += 15;
			int pose = str.indexOf("\"", pos);
			if (pose < 0) {
				return;
			}
			String poi_id = str.substring(pos,pose);
			
			int posend = str.indexOf("<br id=\"end_" + poi_id, pos);
			if (posend < 0) {
				break;
			}
			
			String part = str.substring(pos - 15 ,posend);
			str = str.substring(posend);		
			
			if (poi_id.length() == 0) {
				int startpos = part.indexOf("<a href=\"poi://");
				if (startpos > 0) {
					startpos += 15;
		    		int posendd = part.indexOf("\"", startpos);
					poi_id = part.substring(startpos,posendd);	    		
				}				
			}
			
			this.add(poi_id,part,local);
		}
		
	}

	/**
	 * "lon/lat" ids match an existing entry by exact coordinates and clear its poi id. Plain ids
	 * match by poi id and reset its coordinates to 0. Without a match, a new entry is appended.
	 * Either way, pStr becomes the local or English HTML depending on local.
	 */
	public void add(String pPoiId,String pStr,boolean local) {
		
		if (pPoiId == null) {
			return;
		}
		
		String[] parts= pPoiId.split("/"); 
		if (parts.length < 1) {
			return;
		}

		double lon = 0;
		double lat = 0;

		PoiLink poilink = null;

		String poi_id = "";
		
		if (parts.length == 1) {
			
			poi_id = pPoiId;
			
			poilink = get(pPoiId);
			if (poilink != null) {
				poilink.setLatitude(0);
				poilink.setLongitude(0);
			}
			
		}
		else {
			
			lon = getDouble(parts[0]);
			lat = getDouble(parts[1]);
			poi_id = "";
			
			poilink = get(lat, lon);
			if (poilink != null) {
				poilink.setPoiId("");
			}
		}
		
		if (poilink == null) {
			poilink = new PoiLink();
			poilink.setLatitude(lat);
			poilink.setLongitude(lon);
			poilink.setPoiId(poi_id);
			super.add(poilink);	
		}
				
		if (local) {
			poilink.setHtmlLocal(pStr);
		}
		else {
			poilink.setHtmlEn(pStr);
		}
		
	}
	
	/**
	 * Deletes every htmlpois row of the app first. Entries built here have id 0, so each one is
	 * inserted.
	 */
	public void save(String pAppId) {

		SqlDatabase sqlDatabase = Database.openAdventuresWriteble();
    	String query =  "delete from htmlpois where app_id = '"+pAppId+"'";
    	sqlDatabase.execSQL(query);
    	for(PoiLink poiLink: this) {
    		poiLink.save(sqlDatabase, pAppId);
    	}
    	sqlDatabase.close();
	}	
	
	/**
	 * Returns the first entry with exactly equal coordinates, or null.
	 */
	public PoiLink get(double lat, double lon) {
		for(PoiLink poilink: this) {
			if (poilink.getLatitude() != lat || poilink.getLongitude() != lon ) {
				continue;
			}
			return poilink;
		}
		return null;
	}
	
	public PoiLink get(String poi_id) {
		for(PoiLink poilink: this) {
			if (poilink.getPoiId().equals(poi_id) ) {
				return poilink;
			}
		}
		return null;
	}

	private  double getDouble(String pStr) {
		try
		{
			return Double.parseDouble(pStr);
		}
		catch (Exception Ex)
		{
			return 0;
		}
		
	}
}
