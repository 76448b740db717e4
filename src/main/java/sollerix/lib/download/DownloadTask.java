/*
 * Downloads the adventure list for one application tag into a temporary cache file on a background
 * thread. Progress is reported as a percentage, and on completion either the file path or an error
 * text goes to a DownloadEventsListener. doInBackground returns null for success and a message for
 * failure, and onPostExecute maps that to informDownload or showError. The connection is kept in a
 * field so the finally block can disconnect it.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.net.WebClient;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.Storage;
import sollerix.lib.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {

    private String fileName;
	private HttpURLConnection con = null;
	private final DownloadEventsListener _listener;
	/**
	 * A generic error message, fetched once in the constructor and used whenever no more specific
	 * text exists.
	 */
	private final String errorString;
	private final int connectionTimeout;
	private final int scriptTimeOut;
	 
    public interface DownloadEventsListener {
        void informDownload(String fileName);
        void showError(String error);
        void changeProgressBar(int value);
    }

    public DownloadTask(DownloadEventsListener listener){
    	errorString = AppBase.context().getString(R.string.msg_http_error);
    	_listener = listener;
		Preferences preferences = Preferences.instance();
		connectionTimeout = preferences.getConnectionTimeOut();
		scriptTimeOut = preferences.getScriptTimeOut();
	}

    /**
     * Deletes an old temporary file, or creates its parent folder if the file is absent, and
     * returns the absolute path.
     */
    private String getFileName(){
		File file = Storage.getCacheFile("adventures_temp");
		if (file.exists()){
			file.delete();
		}
		else{
			if (! file.getParentFile().exists()){
				file.getParentFile().mkdirs();
			}
		}
    	return file.getAbsolutePath();
    }
    
	@Override
	protected String doInBackground(String... params){

		String tag = "";
		if (params != null && params.length > 0){
			tag = params[0];
		}

		// A missing or empty tag is reported as an error before any network access.
		if (tag.length() == 0){
			return errorString;
		}
		
    	OutputStream output = null;
    	InputStream input = null;
		String script = String.format("https://geodata.example/topoguidemap/php/get_adventures_by_tag_android.php?tag=%s", tag);
        try {
    		//---set the connection URL string
            URL url = new URL(script);
            
            //---create a connection to that URL---
    		this.con = WebClient.createConnection(url, connectionTimeout, scriptTimeOut, WebClient.ActionType.None, true);
    		
    		if (this.con == null){
    			return errorString;
    		}
    		con.connect();
    		
    		// For example, a 404 reply gives the generic message, a newline, then "404 Not Found".
    		if (con.getResponseCode() != HttpURLConnection.HTTP_OK){
	    	    return errorString + "\n" + con.getResponseCode() + " " + con.getResponseMessage();
    		}

    		// The length is -1 when the server gives none, and progress is then not published.
    		int length = con.getContentLength();

			// Assigned here so onPostExecute can pass the path on; it is not set if the task fails
			// before this point.
			fileName = getFileName();
			FileUtils.createFolder(fileName);
	    	
		    File fileTemp = new File(fileName);
			
	        if (fileTemp.exists()){
	        	fileTemp.delete();
			}
			
			input = con.getInputStream();
			output = new FileOutputStream(fileName);
			
			byte data[] = new byte[2048];
			long total = 0;
			int count;
			
			while ((count = input.read(data)) != -1){
				// Checked once per chunk. A cancelled task returns null, which is the same value
				// as a success.
				if (isCancelled()) {
					input.close();
					return null;
				}
				
				total += count;
				
				if (length > 0){
					// total is a long, so total * 100 cannot overflow an int; for example, 512 of
					// 2048 bytes gives 25.
					publishProgress((int) ((total * 100) / length));
				}

				output.write(data, 0, count);
			}
        }
        catch (Exception e){
        	// The exception message becomes the error text; a missing message falls back to the
        	// generic error so that onPostExecute never treats a failure as success.
        	return e.getMessage() != null ? e.getMessage() : errorString;
        }
		finally{
			// Output is closed before input. An IOException is ignored so the disconnect below
			// still runs.
			try {
				if (output != null){
					output.close();
				}
				
				if (input != null){
					input.close();
				}
			}
			catch (IOException ignored){
			}

			if (con != null){
				con.disconnect();
			}
		}
        
		return null;
    }

	@Override
	protected void onProgressUpdate(Integer... values){
		super.onProgressUpdate(values);
		_listener.changeProgressBar(values[0]);
	}

    @Override
    protected void onPostExecute(String error){
        if (error == null) {
        	_listener.informDownload(fileName);
        } else {
	     	_listener.showError(error);
        }
    }
}
