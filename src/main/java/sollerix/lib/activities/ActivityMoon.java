/*
 * Shows moon phases in a swipeable pager whose adapter is built for one hemisphere. It opens on
 * the adapter's center page, and the now menu item returns there.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.utils.astro.Moon;
import sollerix.lib.utils.astro.MoonPageAdapter;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

public class ActivityMoon extends BaseActivity {


    public static final String REQUEST_MOON_HEMISPHERE = "request_moon_hemispere";

    /**
     * Stays Northern unless the launch extras are present; a bundle without the
     * REQUEST_MOON_HEMISPHERE key passes 0 to getValue.
     */
    private Moon.HemispereType hemisphereType = Moon.HemispereType.Northern;

    private ViewPager viewPager;

    @Override
    protected boolean onBackKey() {
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_moon);

        final Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            hemisphereType = Moon.HemispereType.getValue(bundle.getInt(REQUEST_MOON_HEMISPHERE, 0));
        }

        final ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.app_name);
        actionBar.setSubtitle(R.string.menu_moon_phases);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        MoonPageAdapter moonPageAdapter = new MoonPageAdapter(this.getSupportFragmentManager(), this, hemisphereType);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(moonPageAdapter);
        // Opens on CENTER, the same page the now action returns to, so pages on either side can be
        // reached by swiping.
        viewPager.setCurrentItem(MoonPageAdapter.CENTER);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.moon, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        final int id = item.getItemId();

        // Home closes the form through the base closeForm, and the now item jumps back to the
        // center page; all other items fall through to the base handler.
        if (id == android.R.id.home) {
            return closeForm();
        } else if (id == R.id.action_now) {
            viewPager.setCurrentItem(MoonPageAdapter.CENTER);
            return true;

        }

        return super.onMenuItemSelected(featureId, item);
    }
}
