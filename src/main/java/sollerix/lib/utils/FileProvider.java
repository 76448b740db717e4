package sollerix.lib.utils;

import sollerix.lib.R;
import sollerix.lib.storage.Storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FileProvider 
{
	public void openFile(Activity activity, String fileName)
	{
		openFile(activity, new File(fileName));
	}
	
	
	public void openFile(Activity activity, File file)
	{
		// If the file was not found, exit
		if (!file.exists()) 
			return;
	 
        // Opening a VIEW intent requires the MIME type
        Intent     route    = null;
        MimeTypeMap myMime  = MimeTypeMap.getSingleton();
        String     filePath = file.getAbsolutePath();
        try 
        {
        	// Encoded only so the extension can be read as a URL; the encoded path is not used to
        	// open the file.
        	filePath = URLEncoder.encode(filePath, "UTF-8").replace("+", "%20");
		} 
        catch (UnsupportedEncodingException e) 
        {}
        
        String mimeType = myMime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(filePath));
        // Unknown extensions are sent as any type, letting the chooser offer all viewers.
        if (mimeType == null)
        	mimeType = "*/*";

        // Attempt to open the file using a content provider
        try
        {
	        String         authority  = activity.getPackageName();
			Uri            uri        = FileUtils.getUri(activity, file);
			
			// Files without a content URI are copied into the private cache first
			if (uri == null)
			{
				String         privDir    = Storage.getPrivatePath();
				String         cacheDir   = Storage.getPrivatePath() + "cache/";
				// The copy mirrors the private path under the cache folder; paths outside the
				// private path stay unchanged.
				String newFileName = file.getAbsoluteFile().getPath().replace(privDir, cacheDir);
				File cacheFile = new File(newFileName);
				// An existing cache copy is reused unless the source has changed since.
				if (!cacheFile.exists() || cacheFile.lastModified() < file.lastModified())
					FileUtils.copyFile(file, cacheFile);
				
				uri = FileUtils.getUri(activity, cacheFile);
				// Still no URI after the copy: the method returns without a message.
				if (uri == null)
					return;
			}
			
			activity.grantUriPermission(authority, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        
	        route = new Intent(Intent.ACTION_VIEW);
	        route.setDataAndType(uri, mimeType);
	        // NO_HISTORY keeps the viewer out of the back stack; the read grant lets it open the
	        // URI.
	        route.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        catch (Exception e)
        {
        	// Any error leaves route null, which leads to the fallback below.
        	e.printStackTrace();
        }
        
        // If routing succeeded above then open the file
        if (route != null)
        {
            try 
            {
    	        activity.startActivity(route);
				return;
	        } 
            catch (ActivityNotFoundException e) {}
        }
        
        // All good things have failed...install acrobat reader for PDF
        if (mimeType.equals("application/pdf"))
        {
        	// Only PDFs get the offer to install a viewer; other types show a short toast.
        	installPdfViewer(activity);
        }
        else
        {
            NQToast.makeText(activity, activity.getString(R.string.label_no_application), Toast.LENGTH_SHORT).show();
        }
	}
	

	/**
	 * Asks the user whether to install a PDF viewer.
	 * 
	 * @param activity
	 */
	private void installPdfViewer(final Activity activity)
	{
    	String subTitle = activity.getString(R.string.app_name);
    	// The dialog title and message both show the app name.
    	View   cDialog  = DialogHelper.setDialogTitle(activity.getLayoutInflater(), R.drawable.ic_launcher, subTitle);
        new AlertDialog.Builder(activity)
            .setMessage("\n" + activity.getString(R.string.app_name) + "\n")
            .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
				    installPdfViewerInner(activity);
				}
			})
			.setNegativeButton(R.string.label_no, null)
			.setCustomTitle(cDialog)
			.show();
	}
	

	/**
	 * Opens the store page of the PDF viewer, falling back to the web page.
	 * 
	 * @param activity
	 */
	private void installPdfViewerInner(Activity activity)
	{
		Intent intent;
		
	    intent = new Intent (Intent.ACTION_VIEW);
	    intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.setData (Uri.parse ("market://details?id=com.adobe.reader"));
	    // The store URI fails where no store app exists; the web address is then tried, and a
	    // failure there is not caught.
	    try{activity.startActivity (intent);}
	    catch (Exception e)
	    {
	    	intent = new Intent (Intent.ACTION_VIEW);
	    	intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
	    	intent.setData (Uri.parse ("http://play.google.com/store/apps/details?id=com.adobe.reader"));
	    	activity.startActivity (intent);
	    }
	}
}
