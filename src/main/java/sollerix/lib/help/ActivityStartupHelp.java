/*
 * Full-screen one-off screen. It reads its layout and its key from the launching intent and closes
 * at once when either is missing. Otherwise a tap and the back key both go through close(), which
 * records the key with HelpProvider before finishing.
 */
package sollerix.lib.help;

import sollerix.lib.BaseActivity;

import android.os.Bundle;
import android.view.View;

/**
 * First-run tips of a screen: shows the layout given by the caller (extra layoutResId) until it is
 * tapped or back is pressed, then records for the caller's key (extra className) that the tips
 * were seen, so they are not shown again for this version.
 */
public class ActivityStartupHelp extends BaseActivity {
    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = super.getIntent().getExtras();
        int layout = args == null ? 0 : args.getInt(HelpProvider.layoutResId, 0);
        key = args == null ? null : args.getString(HelpProvider.className);
        // Without a layout or a key there is nothing to show or to record, so the screen ends
        // without marking the tips as seen.
        if (layout == 0 || key == null) {
            super.finish();
            return;
        }
        super.hideActionbar();
        // No parent is passed, so the layout parameters on the XML root are not applied.
        View view = super.getLayoutInflater().inflate(layout, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        super.setContentView(view);
    }

    private void close() {
        // The key is recorded before finishing, so the tips do not come back for this screen.
        HelpProvider.closeStartupHelp(this, key);
        super.finish();
    }

    @Override
    protected boolean onBackKey() {
        close();
        // The back key also records the tips as seen, the same as a tap.
        return true;
    }
}
