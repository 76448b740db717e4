/*
 * Shows one push message as an HTML page in a web view, built from the message's title, formatted
 * date and body placed after the shared root help text. The message comes from the launch intent,
 * either as a parcelable object or rebuilt from a numeric id. A later intent replaces it and shows
 * a toast. While the activity is in the foreground, a static reference lets refresh() redraw it
 * from other code.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.controls.TnWebView;
import sollerix.lib.fcm.FcmMessage;
import sollerix.lib.help.HelpContent;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.NQToast;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class ActivityMessage extends BaseActivity {

    public final static String ARGS_OBJECT = "args_object";
    public final static String ARGS_ID = "args_id";

    /**
     * Set in onResume and cleared in onPause and onDestroy, so it is non-null only while this
     * activity is resumed.
     */
    private static ActivityMessage instance;

    private TnWebView webView;

    /**
     * Returns false when no instance is resumed or posting the update throws; true only means the
     * redraw was queued.
     */
    public static boolean refresh(final FcmMessage message) {
        if (instance == null) {
            return false;
        }

        try {
            instance.refreshInner(message);
        } catch (final Exception ignored) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean onBackKey() {
        return false;
    }

    @Override
    protected void onPause() {
        instance = null;
        super.onPause();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message);

        try {
            webView = findViewById(R.id.webViewHelp);
        } catch (final Exception ignored) {

        }

        if (webView == null) {
            return;
        }

        webView.setWebChromeClient(new WebChromeClient());
        // Links inside the message open in an external viewer; returning true keeps the web view
        // on the message.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);

                return true;
            }
        });

        // An intent without a usable message closes the screen immediately.
        if (!readIntent(getIntent(), true)) {
            finish();
        }
    }

    private boolean readIntent(final Intent intent, final boolean isCreate) {


        if (intent == null) {
            return false;
        }

        long id = 0;

        if (intent != null) {
            id = intent.getLongExtra(ARGS_ID, 0);
        }

        FcmMessage message;

        // A non-zero id takes precedence and rebuilds the message through FcmMessage(id);
        // otherwise the parcelable under ARGS_OBJECT is used.
        if (id == 0) {
            message = intent.getParcelableExtra(ARGS_OBJECT);
        } else {
            message = new FcmMessage(id);
        }

        if (message == null) {
            return false;
        }

        loadHtml(message, isCreate);

        return true;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        readIntent(intent, false);
    }

    private void loadHtml(final FcmMessage message, final boolean isCreate) {
        final String title = message.getTitle();
        final String date = new DateTime(message.getDate()).toLongDateTimeFormat(this);
        final String body = message.getMessage();

        // A title such as Hi becomes <h1>Hi</h1>; an empty title adds nothing before the bold
        // date, the rule and the body paragraph.
        String content = title;

        if (title.length() > 0) {
            content = "<h1>" + title + "</h1>";
        }

        content += "<b>" + date + "</b><br/><hr/><br/>";
        content += "<p>" + body + "</p>";

        final String rootHelp = HelpContent.getRootHelp(getAssets());

        final String html = rootHelp + content + "</body></html>";

        if (webView != null) {
            webView.loadDataWithBaseURL("same://message", html, "text/html", "utf-8", null);
        }

        // Only updates after creation show the new-message toast.
        if (!isCreate) {
            NQToast.makeText(this, R.string.msg_new_message, Toast.LENGTH_SHORT).show();
        }
    }

    private void refreshInner(final FcmMessage message) {
        // Posted to the UI thread because refresh may be called from any thread, and the web view
        // must be used on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadHtml(message, false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        instance = this;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // Back closes the screen directly instead of going through the base key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);

    }
}
