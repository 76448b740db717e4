// Stand-in (stubs/): Google Play Billing client. The store is not reachable here: it connects, lists the SKUs it is asked for,
// and answers every purchase as not bought. Only a test's own call to markPurchased(...) makes a SKU bought.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final Set<String> PURCHASED = new LinkedHashSet<>();

    /** Test hook only: the store answers this SKU as bought from now on. */
    public static synchronized void markPurchased(String sku) {
        PURCHASED.add(sku);
    }

    /** Test hook only: forget every purchase marked by a test. */
    public static synchronized void clearPurchases() {
        PURCHASED.clear();
    }

    private static synchronized boolean isPurchased(String sku) {
        return PURCHASED.contains(sku);
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here; Play Billing's build throws unless pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even with no listener set, which Play Billing's build rejects with an exception.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            // Every SKU asked for gets details, with its id as title and the same fixed price;
            // Play Billing returns none for SKUs the store does not offer.
            details.add(new SkuDetails(json("productId", sku, "type", params.getType(), "title", sku, "description", "", "price", "1.00 €")));
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /**
     * The type is ignored here: every marked SKU is answered, whatever type is asked for.
     */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
        final List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : PURCHASED) {
                purchases.add(purchase(sku));
            }
        }
        handler.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    /** No store UI here: the flow ends as cancelled unless a test marked the SKU bought. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.getSkuDetails().getSku();
        final boolean bought = isPurchased(sku);
        if (listener != null) {
            handler.post(() -> {
                if (bought) {
                    List<Purchase> list = new ArrayList<>();
                    list.add(purchase(sku));
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), list);
                } else {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                }
            });
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * Always answers OK without looking at the token, which Play Billing checks with the store.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    private static Purchase purchase(String sku) {
        return new Purchase(json("productId", sku, "purchaseToken", "token." + sku));
    }

    static String json(String... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }
}
