/*
 * Builds help pages as HTML strings from app assets. help.htm gives the start of every page, with
 * each theme_color placeholder replaced by the current theme color in hex, and createHtml appends
 * a body and closes it with </body></html>. getHelp reads the topic file for the device language,
 * falls back to en, and swaps tracking-sign keys for image tags before merging.
 */
package sollerix.lib.help;

import sollerix.lib.AppBase;
import sollerix.lib.tracking.TrailSign;
import sollerix.lib.tracking.TrailSigns;
import sollerix.lib.utils.LocaleUtils;
import sollerix.lib.utils.ThemeColors;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HelpContent
{
	public static String getHtml(String formKey)
	{
		return getHtml(AppBase.context(), formKey);
	}

	/**
	 * The formKey string itself is appended as the body; no topic file is read here. With a null
	 * formKey the root page is returned without closing tags.
	 */
	public static String getHtml(Context context, String formKey)
	{
		AssetManager assets = context.getAssets();
		String html = getRootHelp(assets);
		if (formKey != null)
			html = createHtml(replaceStringAll(html, ThemeColors.colorToHex(ThemeColors.getThemeColor()), "theme_color"), formKey);
		return html;
	}

	public static String getHelp(Context context, String formKey) 
	{
        AssetManager assets = context.getAssets();
        String lang = LocaleUtils.getLocale().getLanguage();

        // get content of help.htm
        String html = getRootHelp(assets);
        
        // set content
        String content = getHelp(assets, formKey, lang);
        // An empty result for the device language falls back to the en topic file.
        if (content == null || content.equals("")) {
        	// if no content found, load default (en)
        	content = getHelp(assets, formKey, "en");
        }
        if (content == null) content = "";

        // replace tracking signs
        for (TrailSign sign : TrailSigns.getSigns())
        {
        	String key = sign.getItemKey();
        	String img = sign.getImgTag();
        	// Every occurrence of the sign's key becomes its image tag, searching again from the
        	// start after each replacement.
        	int idx = content.indexOf(key);
        	while (idx > -1) { 
        		content = content.substring(0, idx) + img + content.substring(idx + key.length());
        		idx = content.indexOf(key);
        	}
        }

        html = createHtml(html, content);
        return html;
	}

	public static String getRootHelp(AssetManager assets)
	{
		String html = openFile(assets, "help.htm");
		html = replaceStringAll(html, ThemeColors.colorToHex(ThemeColors.getThemeColor()), "theme_color");
		return html;
	}
		
	/**
	 * The replacement comes before the searched string: ("a theme_color b", "X", "theme_color")
	 * gives "a X b".
	 */
	public static String replaceStringAll(String source, String replaceWith, String oldString)
	{
		int idx = source.indexOf(oldString);
        while (idx >= 0) { 
        	source = source.substring(0, idx) + replaceWith + source.substring(idx + oldString.length());
        	idx = source.indexOf(oldString);
        }
        return source;
	}

	/** Merge root html with content.
	 * Content contains the html-body text of a single topic.
	 * @param root: Content of help.htm
	 * @param content: Content of selected topic
	 */
	public static String createHtml(String root, String content)
	{
		return root + content + "</body></html>";
	}

    /**
     * Topic files are named key_lang.htm, so key map with lang de opens map_de.htm.
     */
    public static String getHelp(AssetManager assets, String helpKey, String lang)
	{
		return openFile(assets, helpKey + "_" + lang + ".htm");
	}
    
    /**
     * Lines are joined without line breaks, so text ending one line runs straight into the next.
     * On an IOException the text read so far is returned, which is "" if the file could not be
     * opened.
     */
    public static String openFile(AssetManager assets, String filename)
    {
        String text = "";
        InputStream input = null;
        try {
        	input = assets.open(filename);
        	if (input == null) return "";
        	
        	InputStreamReader isr = new InputStreamReader(input);
        	BufferedReader reader = new BufferedReader(isr);
        	String line;
			while ((line = reader.readLine()) != null)
			{
				text += line;
			}
			reader.close();
        } 
        catch (IOException ex) {
            ex.printStackTrace();
        }
        if (input != null) { try { input.close(); } catch (IOException e) { }}
        return text;
    }

}
