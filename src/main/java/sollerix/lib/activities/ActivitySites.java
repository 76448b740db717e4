package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.SiteButton;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.settings.Preferences;
import sollerix.lib.sites.Region;
import sollerix.lib.sites.Regions;
import sollerix.lib.sites.Site;
import sollerix.lib.sites.SiteType;
import sollerix.lib.sites.Sites;
import sollerix.lib.sites.SitesAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The sites of a site-type app, by region and by type. The eye of a row chooses which sites the
 * map shows (one region, one type, or all); a tap on the row lists its sites.
 */
public class ActivitySites extends BaseActivity implements SiteButton.SiteButtonEventListener {

    private static ActivitySites instance;

    private Regions regions;
    private final ArrayList<SiteButton> buttons = new ArrayList<>();
    private LinearLayout frame;
    private View frameTop;
    private ListView list;

    /**
     * Called when new sites were downloaded, from a background thread.
     */
    public static void refresh() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null)
                    new LoaderTask(instance).execute();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTransition();
        super.setContentView(R.layout.activity_sites);
        super.setHomeButtonEnabled();
        super.setTitle(R.string.app_name);
        super.setSubtitle(R.string.label_sites);
        instance = this;
        frame = (LinearLayout) super.findViewById(R.id.frameMenu);
        frameTop = super.findViewById(R.id.frameTop);
        list = (ListView) super.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showSite((Site) parent.getItemAtPosition(position));
            }
        });
        new LoaderTask(this).execute();
    }

    @Override
    protected void onDestroy() {
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    private static class LoaderTask extends AsyncTask<Void, Void, Regions> {
        private final ActivitySites activity;

        LoaderTask(ActivitySites activity) {
            this.activity = activity;
        }

        @Override
        protected Regions doInBackground(Void... voids) {
            Regions regions = Regions.loadFromDb();
            regions.sort();
            regions.getSiteTypes().sort();
            return regions;
        }

        @Override
        protected void onPostExecute(Regions regions) {
            activity.load(regions);
        }
    }

    private void load(Regions regions) {
        this.regions = regions;
        frame.removeAllViews();
        buttons.clear();
        for (Region region : regions) {
            SiteButton button = new SiteButton(this);
            button.setValue(region);
            addButton(button);
        }
        for (SiteType type : regions.getSiteTypes()) {
            SiteButton button = new SiteButton(this);
            button.setValue(type);
            addButton(button);
        }
        validateButtons();
    }

    private void addButton(final SiteButton button) {
        button.setSiteButtonEventListener(this);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSites(button);
            }
        });
        buttons.add(button);
        frame.addView(button);
    }

    /**
     * Marks the rows whose sites the map shows, from the two preferences Sites.loadVisible reads.
     */
    private void validateButtons() {
        Preferences p = Preferences.instance();
        long region = p.getLong(Site.PREFS_SITE_VISIBLE_REGION, Site.COMMAND_ALL);
        long type = p.getLong(Site.PREFS_SITE_VISIBLE_TYPE, Site.COMMAND_ALL);
        boolean all = region == Site.COMMAND_ALL || type == Site.COMMAND_ALL;
        for (SiteButton button : buttons) {
            long id = button.getLocalId();
            if (button.isRegion())
                button.setVisible(!all && region == id);
            else if (id == Site.COMMAND_ALL)
                button.setVisible(all);
            else
                button.setVisible(!all && region == 0 && type == id);
        }
    }

    /**
     * Showing a row shows only its sites on the map; hiding it leaves no sites shown.
     */
    @Override
    public void onVisibilityChange(SiteButton item, boolean visible) {
        long id = item.getLocalId();
        long region = 0, type = 0;
        if (visible) {
            if (item.isRegion())
                region = id;
            else if (id == Site.COMMAND_ALL)
                region = type = Site.COMMAND_ALL;
            else
                type = id;
        }
        Preferences p = Preferences.instance();
        p.setLong(Site.PREFS_SITE_VISIBLE_REGION, region);
        p.setLong(Site.PREFS_SITE_VISIBLE_TYPE, type);
        validateButtons();
        ActivityMap.refreshSites();
    }

    private void showSites(SiteButton button) {
        if (regions == null)
            return;
        long id = button.getLocalId();
        Sites sites = button.isRegion() ? regions.filter(id) : regions.filter((int) id);
        sites.sort();
        SitesAdapter adapter = new SitesAdapter(this, sites);
        GpsListener gps = new GpsListener(this);
        adapter.setTrackPoint(gps.getLastKnownPoint());
        list.setAdapter(adapter);
        list.setVisibility(View.VISIBLE);
        frameTop.setVisibility(View.GONE);
    }

    private void showSite(Site site) {
        Intent intent = Shared.createLinkPoiIntent(this);
        intent.putExtra(ActivityLinkPoi.ARGS_SITE_ID, site.getDbId());
        super.startActivity(intent);
    }

    /**
     * From a list of sites, back returns to the rows.
     */
    private boolean closeList() {
        if (list.getVisibility() != View.VISIBLE)
            return false;
        list.setVisibility(View.GONE);
        frameTop.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (!closeList())
            super.onBackPressed();
    }

    @Override
    protected boolean onBackKey() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            return closeList() || super.closeForm();
        return super.onOptionsItemSelected(item);
    }
}
