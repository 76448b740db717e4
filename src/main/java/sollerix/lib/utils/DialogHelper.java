package sollerix.lib.utils;

import sollerix.lib.R;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class DialogHelper 
{
	/** Set the title using the application icon and no sub title */
    public static View setDialogTitle(LayoutInflater inflater, String title) 
    {
        return setDialogTitle(inflater, R.drawable.ic_launcher, title, null);
    }
 
    
    /** Set the title using the application icon and sub title */
    public static View setDialogTitle(LayoutInflater inflater, String title, String subTitle) 
    {
        return setDialogTitle(inflater, R.drawable.ic_launcher, title, subTitle);
    }
 
    
    /** Set the title using a desired icon and no sub title */
    public static View setDialogTitle(LayoutInflater inflater, int resourceId, String title) 
    {
        return setDialogTitle(inflater, resourceId, title, null);
    }
 
    
    /** Set the title using a desired icon and a sub title */
    public static View setDialogTitle(LayoutInflater inflater, int resourceId, String title, String subTitle) 
    {
    	// Zero means no icon given, so the launcher icon is used.
    	if (resourceId == 0)
    		resourceId = R.drawable.ic_launcher;
    	
    	// Null and empty subtitles both select the single line layout, which has no subtitle view.
    	boolean hasSubTitle = !(subTitle == null || subTitle.equals(""));
    	
        // Inflated without a parent, so the caller attaches the view, usually as a dialog custom
        // title.
        View titleDlg = inflater.inflate(hasSubTitle ? R.layout.dialog_title_double : R.layout.dialog_title_single, null);
        
        ImageView imageView = (ImageView) titleDlg.findViewById(R.id.alertIcon);
        imageView.setImageDrawable(ResourceImage.getDrawable(titleDlg.getContext(), resourceId));
 
        TextView textView = (TextView) titleDlg.findViewById(R.id.alertTitle);
        textView.setText(title);
         
        if (hasSubTitle) 
        {
        	textView = (TextView) titleDlg.findViewById(R.id.alertSubTitle);
             textView.setText(subTitle);
        }
         
        return titleDlg;
    }
    
     
    /** Set the title using a Bitmap and no sub title */
    public static View setDialogTitle(LayoutInflater inflater, Bitmap bitmap, String title) 
    {
        return setDialogTitle(inflater, bitmap, title, null);
    }
 
    
    /** Set the title using a Bitmap and a sub title */
    public static View setDialogTitle(LayoutInflater inflater, Bitmap bitmap, String title, String subTitle) 
    {
    	// Same layout choice as the resource based overload.
    	boolean hasSubTitle = !(subTitle == null || subTitle.equals(""));
    	
        View titleDlg = inflater.inflate(hasSubTitle ? R.layout.dialog_title_double : R.layout.dialog_title_single, null);
         
        ImageView imageView = (ImageView) titleDlg.findViewById(R.id.alertIcon);
        // The bitmap is set as given, with no fallback icon.
        imageView.setImageBitmap(bitmap);
         
        TextView textView = (TextView) titleDlg.findViewById(R.id.alertTitle);
        textView.setText(title);
         
        if (hasSubTitle) 
        {
            textView = (TextView) titleDlg.findViewById(R.id.alertSubTitle);
            textView.setText(subTitle);
        }
         
        return titleDlg;
    }

}
