/*
 * Displays the store's SKU list and handles buying items, either through BillingManager or, in
 * test mode, by granting them directly. onCreate creates the manager and starts LoadSkusTask,
 * which builds a SkuCatalog off the UI thread and then calls showList(catalog, false). That draws
 * the list and, 400 ms later, starts a worker thread that calls refreshList, handing the catalog
 * to manager.update. The BillingListener callback onSkuListLoaded redraws the list on the UI
 * thread and hides the wait frame. A completed purchase comes back through onActivityResult and
 * goes to onPurchased, as a test-mode click does.
 */
package sollerix.store;

import sollerix.lib.BaseActivity;
import sollerix.store.data.Sku;
import sollerix.store.data.SkuCatalog;
import sollerix.store.data.SkuListAdapter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPurchase extends BaseActivity implements SkuListAdapter.OnSkuClickListener, BillingManager.BillingListener {

    private ListView listView;
    private BillingManager manager;

    /**
     * Both exit paths (navigateUp and the home menu item) return this same result Intent, so
     * callers see identical extras however the screen is left.
     */
    private Intent newArgsIntent() {
        Intent args = new Intent();
        args.putExtra("args_region", "");
        args.putExtra("args_site", "");
        return args;
    }

    /**
     * Always passes true as the adapter's last argument, matching the forced path of showList, and
     * hides frameWait only here, so the wait overlay stays up until onSkuListLoaded arrives.
     */
    private void showSkus(SkuCatalog catalog) {
        SkuListAdapter adapter = new SkuListAdapter(this, this, catalog, true);
        listView.setAdapter(adapter);
        super.findViewById(R.id.frameWait).setVisibility(View.GONE);
    }

    /**
     * Runs on the worker thread started by showList, not on the UI thread.
     */
    final void refreshList(SkuCatalog catalog) {
        manager.update(catalog);
    }

    /**
     * A null sku (for example a productId not found in the catalog) is ignored. The sku is marked
     * and saved before the list is redrawn, so the redraw shows it as bought. forced=true redraws
     * without scheduling another refresh.
     */
    private void onPurchased(SkuCatalog catalog, Sku sku) {
        if (sku == null) return;
        sku.setPurchased(true);
        sku.save();
        showList(catalog, true);
        BillingManager.recordPurchase(catalog, sku);
    }

    @Override
    public void onSkuListLoaded(final SkuCatalog catalog) {
        // The callback may arrive off the UI thread, and the list and wait frame may only be
        // touched on the UI thread.
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSkus(catalog);
            }
        });
    }

    @Override
    public void openStoreListing(Sku sku) {
        Intent intent = null;
        // Prefers the Play Store app: the market details link for this package is resolved, and
        // the first matching activity from com.android.vending is targeted explicitly. If none
        // matches, the web details page is opened instead.
        Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + super.getPackageName()));
        PackageManager packageManager = super.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(linkIntent, 0);
        for (ResolveInfo info : activities) {
            if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo activity = info.activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                intent = linkIntent;
                // NEW_TASK opens the store in its own task instead of on top of this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(name);
                break;
            }
        }
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + super.getPackageName()));
        }
        super.startActivity(intent);
    }

    @Override
    protected boolean navigateUp() {
        return super.finishWithResult(0, this.newArgsIntent());
    }

    /**
     * With forced=true the list is only redrawn. With false, a refresh is also scheduled. The
     * Handler binds to the calling thread's Looper, so this must run on a Looper thread such as
     * the UI thread (onPostExecute, onPurchased).
     */
    public void showList(final SkuCatalog catalog, boolean forced) {
        SkuListAdapter adapter = new SkuListAdapter(this, this, catalog, forced);
        listView.setAdapter(adapter);

        if (forced) {
            return;
        }

        // update data in 0.4 sec
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                // The delayed runnable runs on the UI thread, so the refresh is moved to a new
                // thread to keep manager.update off it.
                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run() {
                        refreshList(catalog);
                    }
                });
                thread.start();
            }
        },400);
    }

    @Override
    public void onSkuClicked(Sku sku) {
        // In test mode the sku is granted locally through onPurchased with the manager's current
        // catalog.
        if (config.TestMode.isEnabled()) {
            // grant the sku without going through billing
            onPurchased(manager.getCatalog(), sku);
        }
        else {
            manager.startPurchase(this, sku);
        }
    }
    ///////////////////////////IN-APP BILLING////////////////////////////////////////////////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed flows change nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Only this request code is treated as a purchase result. The purchased productId is
        // looked up in the manager's current catalog. Malformed purchase JSON is logged and
        // dropped, leaving the sku unpurchased.
        if (requestCode == 11002) {
            try {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                JSONObject jo = new JSONObject(purchaseData);
                String skuName = jo.getString("productId");
                SkuCatalog catalog = manager.getCatalog();
                Sku sku = catalog.getSkuById(skuName);
                onPurchased(catalog, sku);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    ///////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.fragment_data);
        super.setDisplayHomeAsUp(true);
        listView = (ListView)super.findViewById(R.id.list);
        listView.setDividerHeight(0);

        // The manager must exist before LoadSkusTask finishes, because showList's delayed refresh
        // calls manager.update.
        this.manager = new BillingManager(this, this);
        new LoadSkusTask(this).execute();
    }

    @Override
    protected void onDestroy() {
        // Nulling the field after release keeps a repeated onDestroy from releasing twice.
        if (manager != null) {
            manager.release();
            manager = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                return super.finishWithResult(0, this.newArgsIntent());
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean showsHomeButton() {
        return true;
    }

    // loads skus
    private class LoadSkusTask extends AsyncTask<Void, Void, SkuCatalog> {
        private final ActivityPurchase activity;

        LoadSkusTask(ActivityPurchase activity) {
            this.activity = activity;
        }

        @Override
        protected SkuCatalog doInBackground(Void... skuList) {
            return new SkuCatalog();
        }

        @Override
        protected void onPostExecute(SkuCatalog catalog) {
            activity.showList(catalog, false);
        }
    }
}
