/*
 * Lists regions, either store regions to buy from or local regions to pick adventures from, as the
 * launching intent decides. A background loader fills the list, and tapping a region opens the
 * adventures screen for it with request 11002. When that screen returns a chosen tag, this screen
 * closes and passes the data back to its own caller. A returned result with no tag only marks this
 * screen's result as OK. A web buy command is passed on to the region whose tags contain the
 * product.
 */
package sollerix.topoguide.greece;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.appvariant.AppCommands;
import sollerix.lib.appvariant.Region;
import sollerix.lib.appvariant.Regions;
import sollerix.lib.controls.SelectedAppsControl;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DialogHelper;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

public class ActivityPurchaseRegions extends BaseActivity implements RegionAdapter.OnViewListener {
    /**
     * Extra key that the adventures screen reads to find its region.
     */
    public static final String ARGS_REGION = "region";
    private ListView list;
    private boolean purchaseMode;
    private SelectedAppsControl selectedAppsControl;
    /**
     * Becomes OK once a child adventures screen returns OK without choosing a tag, so back and
     * home report the change.
     */
    private int result = Activity.RESULT_CANCELED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.fragment_data_dark);

        this.setHomeButtonEnabled(true);
        final ActionBar appBar = this.getActionBar();
        if (appBar != null)
            appBar.setTitle(R.string.label_purchase_select_region);

        this.list = this.findViewById(R.id.list);
        this.list.setDividerHeight(0);
        // Purchase mode is set before the loader starts and before the delayed hint runs, because
        // both read it.
        this.purchaseMode = ((AppImplementation)AppBase.instance().getAppImplementation()).isPurchaseIntent(super.getIntent());
        if (!this.purchaseMode) {
            this.selectedAppsControl = this.findViewById(R.id.selectedApps);
            this.selectedAppsControl.setVisibility(View.VISIBLE);
        }
        // The mode goes in as the task parameter, so the loader can choose store or local regions
        // off the UI thread.
        new ActivityPurchaseRegions.Loader(this).execute(this.purchaseMode);

        // The hint is posted 250 ms later on the main looper rather than shown during onCreate.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityPurchaseRegions.this.showInfoMessage();
            }
        }, 250);
    }

    /**
     * Looks for a region whose tags include the buy product, ignoring case, and opens that region
     * with the product so the adventures screen can act on it.
     */
    private void handleWebCommand(final Regions regions) {
        final String buyProduct = super.getWebCommandBuy(super.getIntent());
        if (buyProduct == null || buyProduct.length() == 0)
            return;
        Region buyRegion = null;
        for (Region region:regions) {
            for (AdventureTag tag : region.getTags()) {
                if (tag.getTag().equalsIgnoreCase(buyProduct)) {
                    buyRegion = region;
                    break;
                }
            }
        }
        if (buyRegion == null)
            return;
        this.onView(buyRegion, buyProduct);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
        // Request code of the adventures screen opened in onView.
        case 11002:
            if (data == null)
                return;
            final String tags = data.getStringExtra("adventures");
            // An empty or missing tag means selections changed but nothing was picked, so the
            // screen stays open with result OK; a tag closes this screen and forwards the same
            // data.
            if (tags == null || tags.length() == 0)
                this.result = Activity.RESULT_OK;
            else
                super.closeForm(Activity.RESULT_OK, data);
            break;
        default:
            break;
        }
    }

    /**
     * Loads the region list in the background
     */
    private class Loader extends AsyncTask<Boolean, Void, Regions> {
        private final ActivityPurchaseRegions activity;
        /**
         * Stored in doInBackground and passed on to load from onPostExecute.
         */
        private boolean purchaseMode;

        Loader(ActivityPurchaseRegions activity) {
            this.activity = activity;
        }

        @Override
        protected Regions doInBackground(Boolean... purchaseMode) {
            this.purchaseMode = purchaseMode[0];
            final AppImplementation impl = (AppImplementation) AppBase.instance().getAppImplementation();
            if (this.purchaseMode)
                return impl.getRegions(this.activity, false).getStoreRegions();
            return impl.getRegions(this.activity, false).getLocalRegions();
        }

        @Override
        protected void onPostExecute(Regions result) {
            this.activity.load(result, false, this.purchaseMode);
        }
    }

    /**
     * Loads area list
     *
     * @param regions        area list
     * @param loaded  true to only set the adapter, keeping the wait frame visible
     * @param purchaseMode whether the user is buying an area
     */
    public void load(final Regions regions, boolean loaded, boolean purchaseMode) {
        RegionAdapter adapter = new RegionAdapter(this, this, regions, purchaseMode);
        this.list.setAdapter(adapter);
        // With loaded true only the adapter is replaced; the loader always passes false, so the
        // wait frame is hidden and any web buy command is handled.
        if (loaded)
            return;
        super.findViewById(R.id.frameWait).setVisibility(View.GONE);
        this.handleWebCommand(regions);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home)
            return super.closeForm(this.result, this.createIntent());
        return super.onMenuItemSelected(featureId, item);
    }

    private Intent createIntent() {
        Intent data = new Intent();
        data.putExtra(AppCommands.ARGS_REGION, "");
        data.putExtra(AppCommands.ARGS_SITE, "");
        return data;
    }

    @Override
    public void onView(Region region) {
        this.onView(region, null);
    }

    /**
     * The adventures screen gets the region tag, the purchase flag and, when set, the product to
     * buy; its result comes back under request 11002.
     */
    private void onView(Region region, String buyProduct) {
        Intent intent = new Intent(this, ActivityPurchaseAdventures.class);
        intent.putExtra(ARGS_REGION, region.getTag());
        intent.putExtra("adventureSelection", this.purchaseMode);
        if (buyProduct != null)
            intent.putExtra("web_command_buy", buyProduct);
        super.openActivityForResult(intent, 11002);
    }

    private void showInfoMessage() {
        // The hint about the areas limit applies only to selection mode, and the stored flag
        // limits it to one showing.
        if (this.purchaseMode) // For buying adventures from the Store
            return;
        final Preferences preferences = Preferences.instance();
        if (preferences.getBoolean("startupAreasLimitInfo", false))
            return;
        preferences.setBoolean("startupAreasLimitInfo", true);
        final View title = DialogHelper.setDialogTitle(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
        new AlertDialog
                .Builder(this)
                .setMessage("\n" + super.getString(R.string.msg_area_limit, Preferences.getAreasLimit()) + "\n")
                .setPositiveButton(R.string.label_ok, null)
                .setCustomTitle(title)
                .show();
    }

    @Override
    protected boolean onBackKey() {
        // Back first hides a visible selected-apps bar and consumes the event; otherwise it closes
        // with the current result and empty extras.
        if (this.selectedAppsControl != null && this.selectedAppsControl.isVisible()) {
            this.selectedAppsControl.hide();
            return true;
        }
        return super.closeForm(this.result, this.createIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the selected-apps bar on each resume, for example after the adventures screen
        // returns; in purchase mode there is no bar.
        if (this.selectedAppsControl != null)
            this.selectedAppsControl.refreshApps();
    }
}
