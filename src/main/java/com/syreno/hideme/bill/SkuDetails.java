/*
 * Keeps a product's raw JSON unchanged and reads only its productId, which Inventory uses as the
 * map key.
 */
package com.syreno.hideme.bill;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store sends them (productId, type, title, price, description).
 */
public class SkuDetails {
    final String sku;
    private final String json;

    SkuDetails(String json) throws JSONException {
        this.json = json;
        sku = new JSONObject(json).getString("productId");
    }

    public String getJson() {
        return json;
    }
}
