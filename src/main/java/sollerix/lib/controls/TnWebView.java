/*
 * A WebView that every constructor makes non-focusable and non-clickable, and that swallows the
 * Back key when there is no page history, so Back is not passed on.
 */
package sollerix.lib.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

public class TnWebView extends WebView {

    public TnWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        init();
    }

    public TnWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TnWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public TnWebView(Context context) {
        super(context);
        init();
    }

    public TnWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // The super setters are called directly, so overrides of these setters in this class are
        // bypassed during construction.
        super.setFocusable(false);
        super.setClickable(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consume the Back button when there is no page history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !super.canGoBack()) {
            // Returning true marks the event as handled, so it does not reach the hosting
            // activity.
            return true;
        }

        // Otherwise fall back to the default handling
        return super.onKeyDown(keyCode, event);
    }


}
