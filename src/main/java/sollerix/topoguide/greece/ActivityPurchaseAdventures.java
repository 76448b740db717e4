/*
 * Shows the adventures of one region in one of two modes, chosen from the launching intent: store
 * products to buy, or local adventure tags to pick. Purchase mode loads SKUs on a background task,
 * then starts a license check whose callback rebuilds the list on the UI thread and may trigger a
 * buy requested by a web command. Selection mode loads tags, adds or removes checked tags in the
 * shared config selection and shows them in a selected-apps bar. Picking one adventure closes the
 * screen with its tag in the "adventures" extra. Other exits return the screen's result code with
 * empty region and site extras.
 */
package sollerix.topoguide.greece;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.Debug;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.appvariant.AdventureTags;
import sollerix.lib.appvariant.AppCommands;
import sollerix.lib.appvariant.Region;
import sollerix.lib.appvariant.Regions;
import sollerix.lib.controls.IBottomSheet;
import sollerix.lib.controls.SelectedAppsControl;
import sollerix.lib.controls.TnBottomSheetBehavior;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.settings.Preferences;
import sollerix.lib.store.LicenseController;
import sollerix.lib.store.data.Sku;
import sollerix.lib.store.data.SkuAdapter;
import sollerix.lib.store.data.Skus;
import sollerix.lib.utils.DialogHelper;
import sollerix.topoguide.greece.controls.AppInfoBottomControl;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * The region, purchase mode and result code live in fields so that the loaders, the license
 * callback and the exit paths all see the same values.
 */
public class ActivityPurchaseAdventures extends BaseActivity implements SkuAdapter.OnBuyListener, LicenseController.ValidateListener, TagAdapter.OnTagSelectListener, SelectedAppsControl.OnSelectedTagChange {
    private LicenseController controller;
    private ListView list;
    private SelectedAppsControl selectedAppsControl;
    /**
     * Set once in onCreate; it decides which loader runs and whether the selected-apps bar exists.
     */
    private boolean purchaseMode;
    /**
     * False until the first license validation finishes; a later validation then marks the result
     * as OK.
     */
    private boolean loaded;
    private TnBottomSheetBehavior appInfoBottomControl;
    private String region = "";
    /**
     * Stays cancelled unless a tag is checked or unchecked or a second validation arrives; back
     * and home pass it to closeForm.
     */
    private int result = Activity.RESULT_CANCELED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.fragment_data_dark);
        this.setHomeButtonEnabled(true);

        // The region extra can be absent, so the field may become null here and is checked again
        // before the title is chosen.
        final Intent intent = super.getIntent();
        if (intent != null)
            this.region = intent.getStringExtra(ActivityPurchaseRegions.ARGS_REGION);
        this.purchaseMode = ((AppImplementation)AppBase.instance().getAppImplementation()).isPurchaseIntent(super.getIntent());
        final ActionBar appBar = this.getActionBar();
        if (appBar != null) {
            final Regions regions = ((AppImplementation)AppBase.instance().getAppImplementation()).getRegions(this, false);
            final Region region = regions.get(this.region);
            // With no region tag the bar shows only the mode's prompt; otherwise the region name
            // becomes the title and the prompt the subtitle.
            if (this.region == null)
                appBar.setTitle(this.getSelectTitle(this.purchaseMode));
            else {
                appBar.setTitle(region.getName());
                appBar.setSubtitle(this.getSelectTitle(this.purchaseMode));
            }
        }

        this.list = this.findViewById(R.id.list);
        this.list.setDividerHeight(0);
        // Only one loader runs; the selected-apps control is looked up only in selection mode, so
        // it stays null in purchase mode and later uses check for that.
        if (this.purchaseMode)
            new SkuLoader(this, this.region).execute();
        else {
            this.selectedAppsControl = this.findViewById(R.id.selectedApps);
            this.selectedAppsControl.setVisibility(View.VISIBLE);
            new TagsLoader(this, this.region).execute();
        }

        this.appInfoBottomControl = new TnBottomSheetBehavior((ViewGroup) this.findViewById(R.id.bottomSheetLayout));
    }

    private String getSelectTitle(boolean purchaseMode) {
        if (purchaseMode)
            return super.getString(R.string.label_purchase_select_tag);
        // The selection prompt is formatted with the areas limit from Preferences.
        return super.getString(R.string.label_adventure_select_tag, Preferences.getAreasLimit());
    }

    /**
     * With loaded false the list first shows the unvalidated SKUs and the wait frame stays up; 400
     * ms later a worker thread starts the license check, whose onValidate callback calls back with
     * validated data.
     */
    public void load(final Skus skus, boolean loaded) {
        SkuAdapter adapter = new SkuAdapter(this, this, this.region, skus, loaded);
        this.list.setAdapter(adapter);
        if (loaded)
            super.findViewById(R.id.frameWait).setVisibility(View.GONE);
        else {
            // The Handler is made on the calling thread, which is the UI thread when this comes
            // from onPostExecute or onValidateInner.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // runService runs on a new thread so the license check does not block the UI
                    // thread; its results come back through onValidate.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ActivityPurchaseAdventures.this.runService(skus);
                        }
                    }).start();
                }
            }, 400);
        }
    }

    /**
     * Tapping a row returns that tag as the selection at once, while checking a row is reported
     * through onView.
     */
    public void load(final AdventureTags tags) {
        TagAdapter adapter = new TagAdapter(this, this.region, tags, this);
        this.list.setAdapter(adapter);
        this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final AdventureTag tag = adapter.getTag(i);
                ActivityPurchaseAdventures.this.selectAdventure(tag);
            }
        });
        super.findViewById(R.id.frameWait).setVisibility(View.GONE);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        // The home button and the back key both close with the current result code and the empty
        // region and site extras.
        if (id == android.R.id.home)
            return super.closeForm(result, createIntent());
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Empty region and site extras, so the caller receives the keys with no chosen values.
     */
    private Intent createIntent() {
        Intent data = new Intent();
        data.putExtra(AppCommands.ARGS_REGION, "");
        data.putExtra(AppCommands.ARGS_SITE, "");
        return data;
    }

    /**
     * Makes the license controller lazily, so the first of runService and onBuy creates it and
     * every later call reuses it.
     */
    private void validateController() {
        if (controller != null)
            return;
        this.controller = new LicenseController(this, this);
    }

    private void runService(final Skus skus) {
        this.validateController();
        this.controller.run(skus);
    }

    /**
     * Static, holding the activity only as a field, so the task has no implicit outer reference;
     * it reads the local tags of the region off the UI thread and hands them to
     * load(AdventureTags).
     */
    private static class TagsLoader extends AsyncTask<Void, Void, AdventureTags> {
        private final ActivityPurchaseAdventures activity;
        private final String region;

        TagsLoader(ActivityPurchaseAdventures activity, String region) {
            this.activity = activity;
            this.region = region;
        }

        @Override
        protected AdventureTags doInBackground(Void... voids) {
            AppImplementation impl = (AppImplementation)AppBase.instance().getAppImplementation();
            final Regions regions = impl.getRegions(this.activity, false);
            return regions.getLocalTags(this.activity, this.region);
        }

        @Override
        protected void onPostExecute(AdventureTags result) {
            this.activity.load(result);
        }
    }


    /**
     * Reads the store SKUs of the region off the UI thread and passes them to load with loaded
     * false, which schedules the license check.
     */
    private static class SkuLoader extends AsyncTask<Void, Void, Skus> {
        private final ActivityPurchaseAdventures activity;
        private final String region;

        SkuLoader(ActivityPurchaseAdventures activity, String region) {
            this.activity = activity;
            this.region = region;
        }

        @Override
        protected Skus doInBackground(Void... voids) {
            AppImplementation impl = (AppImplementation)AppBase.instance().getAppImplementation();
            final Regions regions = impl.getRegions(this.activity, false);
            return regions.getStoreSkus(this.activity, this.region);
        }

        @Override
        protected void onPostExecute(Skus result) {
            this.activity.load(result, false);
        }
    }

    @Override
    public void onSelect(AdventureTag adventure) {
        this.selectAdventure(adventure);
    }

    /**
     * A checked tag is added to the shared config selection and made the selected tag; an
     * unchecked one is removed. Either way the result becomes OK so the caller knows the selection
     * changed.
     */
    @Override
    public void onView(AdventureTag tag) {
        if (tag.isChecked()) {
            Shared.getConfig().selectedTags().add(tag);
            Shared.getConfig().selectedTags().setSelectedTag(tag.getTag());
            this.showInfoMessage();
        }
        else
            Shared.getConfig().selectedTags().remove(tag);
        this.result = Activity.RESULT_OK;
        if (this.selectedAppsControl != null)
            this.selectedAppsControl.refreshApps();
    }

    private void showInfoMessage() {
        final Preferences preferences = Preferences.instance();
        // The flag is stored before the dialog is built, so the hint appears at most once for as
        // long as the preference persists.
        if (preferences.getBoolean("startupAreasDownloadInfo", false))
            return;
        preferences.setBoolean("startupAreasDownloadInfo", true);
        final View title = DialogHelper.setDialogTitle(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
        new AlertDialog
                .Builder(this)
                .setMessage("\n" + super.getString(R.string.msg_select_adventure) + "\n")
                .setPositiveButton(R.string.label_ok, null)
                .setCustomTitle(title)
                .show();
    }

    /**
     * Keeps the list in step when a tag is removed from the selected-apps bar; it does nothing in
     * purchase mode or while the list has no tag adapter yet.
     */
    @Override
    public void onRemoveTag(AdventureTag tag) {
        if (this.purchaseMode)
            return;
        final BaseAdapter adapter = (BaseAdapter) this.list.getAdapter();
        if (adapter == null)
            return;
        if (adapter instanceof TagAdapter) {
            TagAdapter tagAdapter = (TagAdapter) adapter;
            tagAdapter.deselect(tag);
        }
    }

    @Override
    protected boolean onBackKey() {
        // When the selected-apps bar is showing, back only hides it and the event is consumed; a
        // second back closes the screen.
        if (this.selectedAppsControl != null && this.selectedAppsControl.isVisible()) {
            this.selectedAppsControl.hide();
            return true;
        }
        return super.closeForm(result, createIntent());
    }

    @Override
    public void onShowInfo(Sku sku) {
        AppInfoBottomControl infoControl;
        if (this.appInfoBottomControl != null && this.appInfoBottomControl.getType() == IBottomSheet.TypeEnum.SkuInfo)
            infoControl = (AppInfoBottomControl) this.appInfoBottomControl.getView();
        else {
            infoControl = new AppInfoBottomControl(this);
            this.appInfoBottomControl.load(infoControl);
        }
        this.appInfoBottomControl.show();
    }

    /**
     * Opens the product page in an outside viewer; SKUs with no URL are ignored.
     */
    @Override
    public void onView(Sku sku) {
        String url = sku.getUrl();
        if (url == null || url.length() == 0)
            return;
        super.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onBuy(Sku sku) {
        this.validateController();
        // With the store override the buy succeeds locally at once; otherwise the controller runs
        // the real store purchase flow.
        if (Debug.overrideStore())
            this.validateBuy(controller.getSkus(), sku);
        else
            this.controller.runBuy(this, sku);
    }

    @Override
    public void onDownload(Sku sku) {
        selectAdventure(sku.getProduct());
    }

    private void selectAdventure(AdventureTag tag) {
        this.selectAdventure(tag.getTag());
    }

    /**
     * The tag travels in the "adventures" extra, which the regions screen reads for request 11002.
     */
    private void selectAdventure(String tag) {
        Intent intent = new Intent();
        intent.putExtra("adventures", tag);
        super.closeForm(Activity.RESULT_OK, intent);
    }

    /**
     * Marks the SKU bought, saves it to settings, redraws the list as already validated so no
     * second check is scheduled, then closes with OK and no data.
     */
    private void validateBuy(Skus skus, Sku sku) {
        if (sku == null)
            return;
        sku.setPurchased(true);
        sku.saveToSettings();
        this.load(skus, true);
        LicenseController.checkStatus(skus, sku);
        super.closeForm(Activity.RESULT_OK);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean mustSaveSkus() {
        return false;
    }

    @Override
    public void onValidate(final Skus skus) {
        // The controller may call back from its worker thread, and views may only change on the UI
        // thread.
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityPurchaseAdventures.this.onValidateInner(skus);
            }
        });
    }

    /**
     * Example: the first validation after loading finds loaded false, so only the flag is set; a
     * later validation finds it true and sets result to OK. A failure while building the adapter
     * is swallowed, and the wait frame is still hidden.
     */
    private void onValidateInner(Skus skus) {
        SkuAdapter adapter;
        try {
            adapter = new SkuAdapter(this, this, this.region, skus, true);
            this.list.setAdapter(adapter);
        } catch (Exception ignored) {
        }
        super.findViewById(R.id.frameWait).setVisibility(View.GONE);
        if (this.loaded)
            this.result = Activity.RESULT_OK;
        this.loaded = true;
        this.handleWebCommand(skus);
    }

    /**
     * Finds the SKU whose product equals the requested buy command, ignoring case, and buys it;
     * with no command or no match nothing happens.
     */
    private void handleWebCommand(Skus skus) {
        final String buyProduct = super.getWebCommandBuy(super.getIntent());
        if (buyProduct == null || buyProduct.length() == 0)
            return;
        Sku buyItem = null;
        for(Sku sku:skus) {
            if (sku.getProduct().equalsIgnoreCase(buyProduct)) {
                buyItem = sku;
                break;
            }
        }
        if (buyItem == null)
            return;
        this.onBuy(buyItem);
    }

    /**
     * The selection can change while this screen is hidden, so the bar is refreshed on each
     * resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (this.selectedAppsControl != null)
            this.selectedAppsControl.refreshApps();
    }
}
