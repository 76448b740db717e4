/*
 * Shows a list of purchasable SKUs and runs purchases through a LicenseController. onCreate builds
 * the list and the controller, then Loader's Skus reach load, which shows them unvalidated and 400
 * ms later hands them to the controller on a new thread. The controller reports back through
 * onValidate, which rebuilds the list as validated and hides the wait frame. A buy goes through
 * the controller's billing flow, or straight to validateBuy when Debug.overrideStore is on; a
 * result for request code 11002 also ends in validateBuy. Back and home both close with the same
 * fixed result and intent.
 */
package sollerix.lib.store;

import sollerix.lib.BaseActivity;
import sollerix.lib.Debug;
import sollerix.lib.R;
import sollerix.lib.appvariant.AppCommands;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.store.data.Sku;
import sollerix.lib.store.data.SkuAdapter;
import sollerix.lib.store.data.Skus;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPurchase extends BaseActivity implements SkuAdapter.OnBuyListener, LicenseController.ValidateListener {
    
    /**
     * Never reassigned, so the screen always closes with RESULT_CANCELED whatever was bought.
     */
    private final int result = RESULT_CANCELED;
    
    private ListView list;
    
    private LicenseController controller;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
                
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_data);
        
        super.setHomeButtonEnabled(true);
        
        list = (ListView)super.findViewById(R.id.list);
        list.setDividerHeight(0);
        
        // Created before Loader starts because load's delayed task and onBuy both use it. Its
        // constructor reads mustSaveSkus, which is true here.
        this.controller = new LicenseController(this, this);
        
        new Loader(this).execute();
    }
    
    /**
     * Called by Loader with isValidated false and by validateBuy with true. Only the unvalidated
     * call starts a store query, so refreshing after a purchase does not start another round.
     */
    public void load(Skus skus, boolean isValidated) {
        
        SkuAdapter adapter;
        
        adapter = new SkuAdapter(this, this, "", skus, isValidated);
        list.setAdapter(adapter);
        
        if (isValidated) {
            return;
        }
        
        // The Handler belongs to the calling UI thread. The query starts 400 ms after the adapter
        // is set and runs on a new thread, off the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                
                new Thread(new Runnable() {
                    public void run() {
                        runService(skus);
                    }
                }).start();
                
            }
        }, 400);  
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        
        switch (item.getItemId()) {
            case android.R.id.home : {
                return super.closeForm(result, createIntent());
            }
        }

        return super.onMenuItemSelected(featureId, item);
    }
    
    private Intent createIntent() {
        Intent intent;

        intent = new Intent();

        intent.putExtra(AppCommands.ARGS_REGION, "");
        intent.putExtra(AppCommands.ARGS_SITE, "");

        return intent;
    }


    private void runService(Skus skus) {
        this.controller.run(skus);
    }
    
    @Override
    protected boolean onBackKey() {
        return super.closeForm(result, createIntent());
    }
    
    @Override
    public void onView(Sku sku) {
        
        // Looks for an activity of package com.android.vending that handles the market link and
        // opens it explicitly in a new task. If none resolves, it falls back to the web URL of
        // this app's store listing.
        final String link = "market://details?id=" + super.getPackageName();

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,    Uri.parse(link));
        List<ResolveInfo> matches = super.getPackageManager().queryIntentActivities (intent, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo activity = info.activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(name);
                super.startActivity(intent);
                return;
            }
        }
        
        Intent intentUrl = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + super.getPackageName()));
        super.startActivity(intentUrl);

    }

    /**
     * Makes the controller save the SKU list after every validation round and use it for
     * checkStatus.
     */
    @Override
    public boolean mustSaveSkus() {
        return true;
    }
    
    @Override
    public void onBuy(Sku sku) {
        
        // With the store override on, the billing flow is skipped and the SKU is marked bought
        // directly.
        if (Debug.overrideStore()) {
            validateBuy(this.controller.getSkus(), sku);
            return;
        }
        
        this.controller.runBuy(this, sku);
        
    }
    
    @Override
    public void onDownload(Sku sku) {
        return;
    }
    
    @Override
    public void onShowInfo(Sku sku) {
        return;
    }
    
    /**
     * A null sku, such as an unknown product id, does nothing. Otherwise the purchase is
     * persisted, the list is redrawn as validated, and checkStatus runs with this sku, which may
     * switch the current map.
     */
    private void validateBuy(Skus skus, Sku sku) {
        if (sku == null)  {
            return;
        }
        
        sku.setPurchased(true);
        sku.saveToSettings();
        
        load(skus, true);
        
        LicenseController.checkStatus(skus, sku);
    }
    
    @Override
    protected void onDestroy() {
        // end() is called before the reference is dropped, and the null check keeps a second
        // destroy from failing.
        if (this.controller != null) {
            this.controller.end();
            this.controller = null;
        }
        super.onDestroy();
    }

    @Override
    public void onValidate(final Skus skus) {
        // runOnUiThread keeps the adapter change on the UI thread whichever thread invokes this
        // listener.
        ActivityPurchase.super.runOnUiThread(new Runnable() {
            @Override 
            public void run() {
                onValidateInner(skus);
            }
        });
    }
    
    private void onValidateInner(Skus skus) {
        SkuAdapter adapter;
        
        adapter = new SkuAdapter(this, this, "", skus, true);
        list.setAdapter(adapter);
        
        findViewById(R.id.frameWait).setVisibility(View.GONE);
    }
    
    /**
     * Produces the Skus list in the background; onPostExecute passes it to load on the UI thread
     * as not yet validated.
     */
    private class Loader extends AsyncTask<Void, Void, Skus> {
        
        private final ActivityPurchase activity;

        Loader(ActivityPurchase activity) {
            this.activity = activity;
        }
        
        @Override
        protected Skus doInBackground(Void... args) {
            
            Skus skus = new Skus();
            
            return skus;
        }
        
        @Override
        protected void onPostExecute(Skus skus) {
            activity.load(skus, false);
        }
        
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        
        if (resultCode != RESULT_OK) {
            return;
        }
        
        // The purchase extra is JSON whose productId selects the SKU in the controller's list; a
        // JSON parse failure is only logged.
        if (requestCode == 11002) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            try {
                JSONObject jo = new JSONObject(purchaseData);
                String sku = jo.getString("productId");
                
                Skus skus = this.controller.getSkus();
                validateBuy(skus, skus.get(sku));
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
    }
    
}
