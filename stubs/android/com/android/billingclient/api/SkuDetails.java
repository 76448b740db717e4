// Stand-in (stubs/): Google Play Billing SKU details (see BillingClient).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String json;

    /**
     * Keeps the JSON as given, without parsing or checking it, unlike the library's public
     * constructor, which parses it and throws JSONException on bad JSON.
     */
    SkuDetails(String json) {
        this.json = json;
    }

    public String getOriginalJson() {
        return json;
    }

    String getSku() {
        try {
            return new JSONObject(json).getString("productId");
        } catch (JSONException e) {
            return "";
        }
    }
}
