/*
 * Wraps the Play Billing client to refresh which SKUs are owned and to carry out purchases. run
 * clears the purchased flags and connects; once connected, getSkuDetails queries every key, and
 * initSkus merges titles and prices and adds new SKUs. initPurchased then queries owned purchases,
 * marks purchased and installed SKUs, and saves the list if withSave is set. raiseOnValidate
 * applies status and notifies the listener one second later on the main thread. runBuy connects
 * and goes straight to runBuyInner and launchBillingFlow; completed purchases return through
 * onPurchasesUpdated, which marks and validates them and acknowledges each after two seconds. All
 * steps share skus, skuToBuy, activity and one lazily created billingClient.
 */
package sollerix.lib.store;

import sollerix.lib.Debug;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.appvariant.InstalledApps;
import sollerix.lib.maps.map.MapSource;
import sollerix.lib.maps.map.lib.Map;
import sollerix.lib.maps.map.lib.MapItem;
import sollerix.lib.settings.Preferences;
import sollerix.lib.store.data.Sku;
import sollerix.lib.store.data.Skus;
import sollerix.lib.utils.LocaleUtils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseController implements PurchasesUpdatedListener   {
        
    /**
     * Taken from listener.mustSaveSkus in init and stays true without a listener. When false, the
     * list is not saved and checkStatus receives an empty Skus instead.
     */
    private boolean withSave = true;
    private Context context; // For create the SKU objects
    private Skus skus; // Holds all skus
    private ValidateListener listener; // Sent the validated SKUs
    private BillingClient billingClient; // Library's client
    private Sku skuToBuy; // Holds buy SKU 
    private Activity activity; // For object to buy
    
    
    public LicenseController(Context context, ValidateListener listener) {
        this.init(context, listener);
    }
    
    public Skus getSkus() {
        return this.skus;
    }
    
    /**
     * May be called again to rebind context and listener; it resets neither skus nor the billing
     * client.
     */
    public void init(Context context, ValidateListener listener) {
        this.context = context;
        this.listener = listener;
        if (listener != null) {
            this.withSave = listener.mustSaveSkus();
        }
    }

    /**
     * Returns false and does nothing for null. Otherwise every flag is cleared first, so only SKUs
     * confirmed by the purchase query end up purchased. The caller's Skus object is the one
     * updated in place.
     */
    public boolean run(Skus skus) {

        if (skus == null) {
            return false;
        }

        for (Sku item : skus) {
            item.setPurchased(false);
        }
        
        this.skus = skus;
        
        runService(false);
        
        return true;
    }
    
    /**
     * activity is required by launchBillingFlow, and runService takes the buy path only while
     * skuToBuy is non-null.
     */
    public void runBuy(Activity activity, Sku skuToBuy) {
        this.activity = activity;
        this.skuToBuy = skuToBuy;

        runService(true);
    }
    
    // Run from validation -> add sku detail
    private void initSkus(List<SkuDetails> skusList) {
        
        // An empty details list ends the round here without querying purchases: it saves if
        // withSave is set and notifies the listener.
        if (skusList.size() == 0) {
            if (this.withSave) {
                this.skus.save();
            }
            raiseOnValidate();
            return;
        }

        for (SkuDetails skuDetails : skusList) {
            
            try {
                
                // Any of productId, title, description or price missing makes getString throw, and
                // that entry is skipped silently.
                JSONObject json = new JSONObject(skuDetails.getOriginalJson());
                
                String product = json.getString("productId");
                String text = json.getString("title");
                String description = json.getString("description");
                String price = json.getString("price");
                
                // An unknown product becomes a new Sku, added only if isValid. A known one keeps
                // its non-empty text and description but always takes the fresh price. For
                // example, a stored SKU with an empty title takes the store's title, while one
                // that already has a title keeps it.
                Sku sku = this.skus.get(product);
                if (sku == null) {
                    sku = new Sku(this.context, product, text, description);
                    sku.setPrice(price);
                    if (sku.isValid()) {
                        this.skus.add(sku);
                    }
                    continue;
                }

                if (sku.getText().length() == 0) {
                    sku.setText(text);
                }
                if (sku.getDescription().length() == 0) {
                    sku.setDescription(description);
                }
                sku.setPrice(price);
                
            } catch (Exception e) {
                // 
            }                             
        }
        
        // The ownership query follows even if every entry above failed to parse.
        initPurchased();
    }
                
    // Init after Purchased or Purchases
    private void initPurchased(List<Purchase> result, boolean updated) {
    
        // updated is true only from onPurchasesUpdated, whose list holds just the new purchases,
        // so existing flags are kept. The full query passes false, so all flags are reset first.
        if (!updated) {
            for (Sku item : this.skus) {
                item.setPurchased(false);
            }
        }
        
        // A null or empty result saves and notifies but skips the installed-app check below.
        if (result == null || result.size() == 0) {
            if (this.withSave) {
                this.skus.save();
            }
            raiseOnValidate();
            return;
        }
        
        for (Purchase purchase : result) {
            
            // Purchases in any state other than PURCHASED, such as pending ones, leave their SKU
            // unmarked.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            
            String purchaseStr = purchase.getOriginalJson();                    
            try {
                JSONObject json = new JSONObject(purchaseStr);
                String product = json.getString("productId");
                Sku sku = this.skus.get(product);
                if (sku != null) {
                    sku.setPurchased(true);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }
        
        // A SKU is marked installed when InstalledApps.fromTag finds its product tag; this step
        // never clears the flag.
        InstalledApps ia = new InstalledApps();
        for (Sku sku : this.skus) {
            if (ia.fromTag(sku.getProduct()) != null) {
                sku.setInstalled(true);
            }
        }
        
        // The debug override forces every SKU to purchased and installed before saving, whatever
        // the store returned.
        if (Debug.overrideStore()) {
            // Debug
            for (Sku sku : this.skus) {
                sku.setPurchased(true);
                sku.setInstalled(true);
            }
        }
        
        if (this.withSave) {
            this.skus.save();
        }

        raiseOnValidate();

    }
    
    /**
     * checkStatus runs at once on the caller's thread. The listener is called 1000 ms later on the
     * main looper, and any exception it throws is swallowed.
     */
    private void raiseOnValidate() {
        
        // A list that is not saved (one region's SKU screen) leaves the status to the stored SKUs.
        checkStatus(this.withSave ? this.skus : new Skus(), null);
        
        Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    listener.onValidate(skus);
                } catch (Exception ignored) {
                                        
                }                
            }
        }, 1000);
    }
    
    /**
     * Static, so ActivityPurchase also calls it after a direct buy. It sets the store status from
     * skus, removes Region SKUs that are neither purchased nor installed from the selected tags,
     * and, while a Maps operation SKU is not purchased, moves a current map whose name starts with
     * tn_ to a map item from a valid map source.
     */
    public static void checkStatus(Skus skus, Sku skuToBuy) {
        
        Shared.getConfig().setStoreStatus(skus.getStore());
        
        for (Sku sku : skus) {
                        
            if (sku.getSkuType() == Sku.SkuType.Region) {
                                
                if (!sku.isPurchased() && !sku.isInstalled() && !sku.isInstalled()) {
                    // Not exists any more as installed, so must remove from selected tags
                    Shared.getConfig().selectedTags().remove(sku.getProduct());
                }
                continue;
            }
            
            if (sku.getSkuType() == Sku.SkuType.Operations) {
                
                if (sku.getOperationType() == Sku.OperationType.Maps) {
                    
                    if (!sku.isPurchased() && !sku.isPurchased()) {
                        
                        if (Preferences.getMapName().startsWith("tn_")) {

                            // Ensure are local maps
                            for (Map map : MapSource.instance().getMaps()) {
                                if (!map.isValid()) {
                                    continue;
                                }
                                for (MapItem item : map.getMaps()) {
                                    Preferences.setMapName(item.getMapId());
                                    ActivityMap.changeMap();
                                    // Select the 1st
                                    break;
                                }
                            }
                            
                        }
                        
                    }   
                    
                }
                
            }            
        }
        
        // A Maps SKU just bought switches to a tn_ map unless one is already selected.
        if (skuToBuy != null && skuToBuy.getOperationType() == Sku.OperationType.Maps && skuToBuy.isPurchased()) {

            if (!Preferences.getMapName().startsWith("tn_")) {

                // A Greek locale such as el_GR selects tn_gr; any other, for example en_US,
                // selects tn_en.
                boolean greek = LocaleUtils.getLocale().getLanguage().startsWith("el");
                Preferences.setMapName(greek ? "tn_gr" : "tn_en");
                ActivityMap.changeMap();

            }

        }
        
    }
    
    /**
     * Queries details for just the key being bought. A non-OK response or a null list ends
     * silently with no listener call.
     */
    private void runBuyInner() {
        
        String key = this.skuToBuy.getKey();
        
        List<String> skuList = new ArrayList<String>();
        skuList.add(key);
        
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        
        createBillingClient();
        
        this.billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                
                if (skuDetailsList == null) {
                    return;
                }
                
                runBuyAfter(skuDetailsList);
                
            }
        });
        
    }
    
    /**
     * Launches one billing flow per returned detail entry. The outcome arrives at
     * onPurchasesUpdated because this object is the client's listener.
     */
    private void runBuyAfter(List<SkuDetails> skuDetailsList) {
    
        createBillingClient();
        if (this.billingClient == null) {
            return;
        }
        
        for (SkuDetails item : skuDetailsList) {
                        
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(item)
            .build();
            this.billingClient.launchBillingFlow(this.activity, flowParams);
        }
        
    }
    
    private void initPurchased() {
        
        createBillingClient();
        if (this.billingClient == null) {
            return;
        }
        
        // The response code is not checked, and a null list takes the empty path in initPurchased.
        this.billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    initPurchased(list, false);
                }
            }
        
        );

        
    }
    
    /**
     * A missing client or an empty or null skus list returns with no listener call, so that round
     * never reports back.
     */
    private void getSkuDetails() {
        
        createBillingClient();
        if (this.billingClient == null) {
            return;
        }
        
        if (skus == null) {
            return;
        }
        
        if (skus.size() == 0) {
            return;
        }
        
        List<String> skuList = new ArrayList<String>();

        for (Sku sku : skus) {
            // The query uses getKey, while results are matched back through the productId in their
            // JSON.
            skuList.add(sku.getKey());
        }
        
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            
        this.billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                
                if (skuDetailsList == null) {
                    return;
                }
                
                initSkus(skuDetailsList);
                
            }
        });
    }
    
    /**
     * The client is created once and reused. If build throws, the field stays null, and callers
     * that check for null then do nothing.
     */
    private void createBillingClient() {
        
        if (this.billingClient != null) {
            return;
        }
        
        try {
            this.billingClient = BillingClient
            .newBuilder(this.context)
            .enablePendingPurchases()
            .setListener(this)
            .build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
 
    /**
     * After setup finishes, the buy path runs when buy is set and skuToBuy exists; otherwise the
     * detail refresh runs. A disconnect calls end().
     */
    public void runService(final boolean buy) {
        
        createBillingClient();
        
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                
                if (buy && skuToBuy != null) {
                    runBuyInner();
                    return;
                }
                
                getSkuDetails();
            }
            
            @Override
            public void onBillingServiceDisconnected() {
                end();
            }
        });
        
    }
    
    public void end() {
    }
    
    /**
     * A null sku, such as a product not in the list, is ignored. Otherwise the product is added to
     * the selected tags, marked and persisted, and the listener is notified again.
     */
    private void validateBuy(Sku sku) {
        if (sku == null) {
            return;
        }

        Shared.getConfig().selectedTags().add(sku.getProduct());

        sku.setPurchased(true);
        sku.saveToSettings();
        
        raiseOnValidate();
    }


    /**
     * Only an OK response with a non-null list is handled. initPurchased marks and saves without
     * clearing other flags and notifies once. Each PURCHASED entry then validates through
     * setResult and is acknowledged 2000 ms later.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            return;
        }
        
        if (purchases == null) {
            return;
        }
        
        initPurchased(purchases, true);

        for (final Purchase purchase : purchases) {
            
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            
            setResult(purchase.getOriginalJson());
            
            Handler handler = new Handler(Looper.getMainLooper());

            // Acknowledge the purchase after a short delay
            handler.postDelayed(new Runnable() {
                public void run() {
                    onPurchasesUpdatedInner(purchase);
                }
            }, 2000);            
        }
        

    }
    
    /**
     * Acknowledges by purchase token. On OK, setResult runs a second time, so validateBuy and the
     * listener call repeat for that SKU.
     */
    private void onPurchasesUpdatedInner(final Purchase purchase) {

        AcknowledgePurchaseParams acknowledgePurchaseParams =
        AcknowledgePurchaseParams.newBuilder()
        .setPurchaseToken(purchase.getPurchaseToken())
        .build();
        
        createBillingClient();
        
        if (this.billingClient == null) {
            return;
        }
        
        this.billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                
                setResult(purchase.getOriginalJson());
                
            }
        });

    }

    /**
     * Finds the purchased SKU by the productId in the purchase JSON. Parse errors are ignored, and
     * an unknown product yields null, which validateBuy skips.
     */
    private void setResult(String purchaseStr) {
        
        try {
            JSONObject json = new JSONObject(purchaseStr);
            String product = json.getString("productId");
            Sku sku = this.skus.get(product);
            validateBuy(sku);
        } catch (JSONException e) {
            // 
        }
        
    }

    /**
     * onValidate may fire several times in one round and from a delayed main-looper post.
     * mustSaveSkus is read only once, in init.
     */
    public interface ValidateListener {
        void onValidate(Skus skus);
        boolean mustSaveSkus();
    }
    
}
