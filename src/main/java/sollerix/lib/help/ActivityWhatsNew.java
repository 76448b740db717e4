/*
 * Shows a What's New page built from assets: the HTML skeleton help.htm, a localized body template
 * whats_new_<lang>.htm and a list file whats_new_<lang>.txt. Each of the last two falls back to
 * English when the current language yields nothing. The body's {name}, {version} and {li}
 * placeholders are filled, error lines are appended, and the result goes through
 * HelpContent.createHtml into the web view. Failures while building are swallowed, and the close
 * button finishes the activity.
 */
package sollerix.lib.help;

import sollerix.lib.R;
import sollerix.lib.utils.LocaleUtils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ActivityWhatsNew extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // crateHelp also sets the content view, so the btnClose lookup below depends on it having
        // got that far.
        try {
            crateHelp();
        } catch (Exception ex) {}

        Button btn = findViewById(R.id.btnClose);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void crateHelp() {

        String defaultLanguage = "en";
        String language = LocaleUtils.getLocale().getLanguage();

        getActionBar().hide();
        setContentView(R.layout.activity_whatsnew);

        AssetManager assetManager = getAssets();

        Resources resources = getResources();
        // Looks up app_name by name in the package returned by getPackageName(), not through a
        // compile-time R field.
        int resourceId = resources.getIdentifier("app_name", "string", getPackageName());
        CharSequence appName = resources.getText(resourceId);

        String versionName = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {}

        // openFile returns an empty string for a missing asset, and that empty result is what
        // triggers the English fallback below.
        String skeleton = openFile(assetManager, "help.htm");
        String raw = getHelp(assetManager, "whats_new", language);

        if (raw == null || raw.equals(""))
            raw = getHelp(assetManager, "whats_new", defaultLanguage);

        if (raw == null || raw.equals(""))
            raw = "";

        raw = raw.replace("{name}", appName);
        raw = raw.replace("{version}", versionName);

        String li = "";

        // list items from description file
        WhatsNewItems items = getText(assetManager, "whats_new", language);
        // getText never returns null, so this check always passes. The fallback is decided by
        // isValid(), and if neither language has list items, {li} stays in the text.
        if  (items != null) {
            if (!items.isValid()) {
                items = getText(assetManager, "whats_new", defaultLanguage);
            }
            if (!items.isValid()) {
                items = null;
            }
            if (items != null) {
                for (String line : items.items) {
                    li = li + "<li>" + line + "</li>";
                }
                raw = raw.replace("{li}", li);
                // errors
                if (items.errors.size() > 1) {
                    // Reached only with at least two error lines: the first becomes the heading
                    // and the rest become body lines. For example ["Known issues", "A", "B"] gives
                    // the heading Known issues and the lines A and B; a lone line is dropped.
                    raw = raw + "<br/><hr/>";
                    raw = raw + "<h2 class=\"wheader_error\">" + items.errors.get(0) + "</h2>";
                    raw = raw + "<p class=\"wtext_error\">";
                    for (int i = 1; i < items.errors.size(); i++) {
                        raw = raw + items.errors.get(i) + "<br/>";
                    }
                    raw = raw + "</p>";
                }
            }
        }

        String htmlText = HelpContent.createHtml(skeleton, raw);

        try {
            WebView webView = findViewById(R.id.webViewHelp);
            if (webView != null) {
                webView.setWebChromeClient(new WebChromeClient());
                webView.loadDataWithBaseURL(null, htmlText, "text/html", "UTF-8", null);
            }
        } catch(Exception ex) {}
    }

    private String getHelp(AssetManager assets, String mode, String lang) {
        return openFile(assets, mode + "_" + lang + ".htm");
    }

    /**
     * Lines after a "?list" marker go to items and lines after an "error" marker go to errors;
     * blank lines and lines before any marker are skipped. For example "intro", "?list", "A", "B",
     * "error", "Oops" yields items [A, B] and errors [Oops]. A missing asset makes open() throw,
     * which is caught, so both lists stay empty.
     */
    private WhatsNewItems getText(AssetManager assets, String mode, String lang) {
        int sec = 0; // 0=general, 1=body, 2=error
        InputStream stream = null;
        WhatsNewItems items = new WhatsNewItems();
        try {
            stream = assets.open(mode + "_" + lang + ".txt");
            if (stream == null)
                return items;
            BufferedReader reader;
            reader = new BufferedReader(new InputStreamReader(stream));
            String buffer;
            while((buffer = reader.readLine()) != null) {
                if (!buffer.equals("")) {
                    if (buffer.equals("?list")) {
                        sec = 1;
                        continue;
                    }
                    if (buffer.equals("error")) {
                        sec = 2;
                        continue;
                    }
                    if (sec == 1) {
                        items.items.add(buffer);
                    }
                    if (sec == 2) {
                        items.errors.add(buffer);
                    }
                }
            }
            reader.close();
        }catch(IOException ex) {}
        if (stream != null) {
            try {
                stream.close();
            }catch(IOException ex) {}
        }
        return items;
    }

    /**
     * Joins lines with no separator, e.g. "<p>a" and "b</p>" give "<p>ab</p>"; a read error
     * returns whatever was read before it.
     */
    private String openFile(AssetManager assets, String file) {
        String result = "";
        InputStream stream = null;
        try {
            stream = assets.open(file);
            if (stream == null)
                return "";
            BufferedReader reader;
            reader = new BufferedReader(new InputStreamReader(stream));
            String buffer;
            while((buffer = reader.readLine()) != null) {
                result = result + buffer;
            }
            reader.close();
        }catch(IOException ex) {
        }
        if (stream != null) {
            try {
                stream.close();
            }catch(IOException ex) {
            }
        }
        return result;
    }

    /**
     * Valid only when at least one list item was read; error lines alone do not count.
     */
    private static class WhatsNewItems {
        public ArrayList<String> items;
        public ArrayList<String> errors;

        public boolean isValid() {
            return this.items.size() > 0 ? true : false;
        }
        public WhatsNewItems() {
            this.items = new ArrayList();
            this.errors = new ArrayList();
        }
    }
}
