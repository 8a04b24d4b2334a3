// Stand-in for Google Play Billing (not served here).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {

    private final String json;
    private final String signature;
    private final JSONObject fields;
    /**
     * Mutable so the stub client can acknowledge; the library's Purchase only reads its JSON.
     */
    boolean acknowledged;

    public Purchase(String json, String signature) throws JSONException {
        this.json = json;
        this.signature = signature;
        fields = new JSONObject(json);
        acknowledged = fields.optBoolean("acknowledged");
    }

    public String getOriginalJson() {
        return json;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return fields.optString("productId");
    }

    public long getPurchaseTime() {
        return fields.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return fields.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return fields.optInt("purchaseState", PurchaseState.PURCHASED);
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public static class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {

        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
