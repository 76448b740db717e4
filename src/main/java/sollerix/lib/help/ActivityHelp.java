/*
 * Shows help for the screen named by the formKey intent extra in a TnWebView, and hands any link
 * the user taps to another app. onCreate builds the HTML through HelpContent.getHelp, loads it,
 * shows the view and hides the waiting frame. Opening and closing use paired slide animations.
 */
package sollerix.lib.help;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.controls.TnWebView;
import sollerix.lib.utils.LocaleUtils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

public class ActivityHelp extends FragmentActivity {

    private TnWebView webView;

    public ActivityHelp() {
        LocaleUtils.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityMap.cleanMap();

        Bundle bundle = getIntent().getExtras();
        // Extras are read without a null check, so the starting intent must carry them; a missing
        // formKey falls back to an empty string.
        String formKey = bundle.getString("formKey", "");

        super.getActionBar().hide();
        setContentView(R.layout.activity_help);

        String htmlText = HelpContent.getHelp(this, formKey);

        try {
            webView = findViewById(R.id.webViewHelp);
        } catch(Exception ex) {}

        // The view is configured and shown only when it was found; the wait frame below is hidden
        // either way.
        if (webView != null) {
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Intent intent =new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    // Returning true stops the WebView from navigating itself, so every link goes
                    // to whichever app handles ACTION_VIEW for its URI.
                    return true;
                }
            });
            // The HTML is loaded as plain UTF-8 text, so a literal % or # in it is kept as written.
            webView.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
            webView.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.frameWait).setVisibility(View.GONE);
        super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
    }

    // back key closes the help with the reverse animation
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                this.finish();
                // Called after finish() so that the transition applies to this closing activity.
                super.overridePendingTransition(R.anim.back_left, R.anim.back_right);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
