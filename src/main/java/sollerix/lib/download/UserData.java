/*
 * Keeps per-application user data as files under the storage info path: an HTML text and a JSON
 * map of downloadable files. The save methods write text through saveFile and the load methods
 * read it back through loadFile, each resolving its path with getFile. loadFiles turns the JSON
 * into UserFiles, where each UserFile pairs a name and URL with a local file. UserFile.download
 * copies that URL into the local file and calls the listener whatever the outcome.
 */
package sollerix.lib.download;

import sollerix.lib.Shared;
import sollerix.lib.db.lib.JsonKeys;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.Storage;
import sollerix.lib.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class UserData {
	
	/** Saves user data */
	public static void saveHtml(String html){
		File f = getHtmlFile();
		if (f.exists()) 
			f.delete();
		else 
			f.getParentFile().mkdirs();
		saveFile(f, html);
	}
	
	public static String loadHtml(){
		File f = getHtmlFile();
		return loadFile(f, true);
	}
	
	public static void saveFiles(JSONObject html){
		File f = getFilesFile();
		if (f.exists()) 
			f.delete();
		// A null argument still deletes the old file, so a later loadFiles returns null.
		if (html == null) return;
		saveFile(f, html.toString());
	}
	
	public static UserFiles loadFiles(){
		File f = getFilesFile();
		String s = loadFile(f, false);
		// A missing or empty file yields null, not an empty list, so callers must check for null.
		return s == null || s.length() == 0 ? null : new UserFiles(s);
	}
	
	private static File getHtmlFile(){
		return getFile("user");
	}
	
	private static File getFilesFile(){
		return getFile("user_files");
	}
	
	private static File getFile(String name){
		String path = Storage.getInfoPath();
		File d = new File(path);
		// The current region's id is part of the file name, so each region keeps its own files in
		// the info path.
		return new File(d, name + "_" + 
				Shared.getConfig().applicationUniqueId() + ".dat");
	}
	
	private static void saveFile(File f, String content){
		// Empty content writes nothing; since saveHtml has already deleted the old file, saving
		// empty HTML clears the stored data.
		if (content == null || content.length() == 0) return;
		if (f.exists())
			f.delete();
		else
			f.getParentFile().mkdirs();
		try {
			FileOutputStream fos = 
					new FileOutputStream(f);
			// getBytes uses the platform charset, the same one the InputStreamReader in loadFile
			// decodes with.
			fos.write(content.getBytes());
			fos.close();
		} catch(Exception ex) {}
	}
	
	private static String loadFile(File f, boolean lineBreak){
		if (!f.exists()) 
			return null;
		String s = null;
		try {
			FileInputStream fin = new FileInputStream(f);
			InputStreamReader ris = new InputStreamReader(fin);
			BufferedReader bi = new BufferedReader(ris);
			StringBuilder sb = new StringBuilder();
			while ((s = bi.readLine()) != null) {
				sb.append(s);
				// Line ends are dropped by readLine; with lineBreak each line is followed by
				// "</br>", so "a\nb" loads as "a</br>b</br>".
				if (lineBreak) sb.append("</br>");
			}
			fin.close();
			bi.close();
			return sb.toString();
		} catch(Exception ex) {
		}
		return s;
	}
	
	public static class UserFiles extends ArrayList<UserFile>{
		UserFiles(String data){
			if (data == null ||data.length() == 0)
				return;
			try {
				JSONObject obj = new JSONObject(data);
				// Each value must be an object with "name" and "file", where "file" holds the
				// download URL; a malformed entry ends parsing but keeps the entries added before
				// it.
				for (String k: new JsonKeys(obj.keys())) {
					JSONObject val = obj.getJSONObject(k);
					super.add(new UserFile(val.getString("name"), val.getString("file")));
				}
			} catch (Exception ex1){
				ex1.printStackTrace();
			}
		}
		public boolean hasFiles(){
			for (UserFile f: this)
				if (f.file.exists())
					return true;
			return false;
		}
	}
	
	public static class UserFile{
		private final String name;
		private final String url;
		private final File file;
		
		UserFile(String name, String url){
			this.name = name;
			this.url = url;
			// The local path is the info path plus the application id, "_" and the name.
			this.file = new File(Storage.getInfoPath() + File.separator + 
					Shared.getConfig().applicationUniqueId() + "_" + name);
		}
		
		public String getName() {
			return name;
		}
		public String getUrl() {
			return url;
		}
		public File getFile() {
			return file;
		}
		
		private void raiseDownload(DownloadListener listener){
			if (listener == null) return;
			listener.onDownload();
		}
		
		private boolean isInInfoPath(){
			try {
				// Canonical paths resolve "..", so a name that escapes the info path fails the
				// check; the trailing separator keeps a sibling folder sharing the prefix from
				// matching.
				String base = new File(Storage.getInfoPath() + File.separator).getCanonicalPath();
				if (!base.endsWith(File.separator))
					base += File.separator;
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException ex){
				return false;
			}
		}
		
		public void download(DownloadListener listener){
			// With no connection or a target outside the info path, the listener is told at once
			// and nothing is written.
			if (!Preferences.instance().hasInternetConnection() || !isInInfoPath()){
				raiseDownload(listener);
				return;
			}
			Preferences p = Preferences.instance();
			HttpURLConnection conn = null;
			OutputStream write = null;
			InputStream in = null;
			try{
				conn = 
						WebClient.createConnection(new URL(url)
								, p.getConnectionTimeOut(), p.getScriptTimeOut(), WebClient.ActionType.None);
				conn.connect();
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					raiseDownload(listener);
					return;
				}
				in = conn.getInputStream();
				try {
					write = new FileOutputStream(file);
				} catch (Exception ex1){
					throw ex1;
				}
				// Copies in 2048-byte chunks until read returns -1 at end of stream.
				byte[] buffer = new byte[2048];
				while (true) {
					int count = in.read(buffer);
					if (count == -1)
						break;
					write.write(buffer, 0, count);
				}
				FileUtils.refreshFile(file);
				try {
					write.close();
					if (in != null) in.close();
				} catch (IOException ex3){}
			} catch (Exception ex){
				// A failure after the file was opened removes the partial file; nulling write
				// keeps finally from closing it again.
				if (write != null) {
					try {
						write.close();
					} catch (IOException ex2){}
					write = null;
					file.delete();
				}
			} finally {
				try {
					if (write != null) write.close();
					if (in != null) in.close();
				} catch (IOException ex3){}
				if (conn != null) conn.disconnect();
			}
			// listener is notified after success and after a failed download
			raiseDownload(listener);
		}
		
	}
	
	public interface DownloadListener{
		public void onDownload();
	}

}
