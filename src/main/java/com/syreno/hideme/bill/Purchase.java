/*
 * Parses a purchase JSON string into its SKU and purchase time.
 */
package com.syreno.hideme.bill;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from the store's purchase data JSON.
 */
public class Purchase {
    private final String sku;
    private final long purchaseTime;

    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // getString throws JSONException when productId is absent, so every Purchase has a SKU.
        sku = o.getString("productId");
        // optLong gives 0 when purchaseTime is missing.
        purchaseTime = o.optLong("purchaseTime");
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
