// Stand-in (stubs/): Google Play Billing purchase (see BillingClient).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
    }

    private final String json;

    Purchase(String json) {
        this.json = json;
    }

    public String getOriginalJson() {
        return json;
    }

    public String getPurchaseToken() {
        try {
            return new JSONObject(json).getString("purchaseToken");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Always PURCHASED here; Play Billing reads the state from the JSON.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }
}
