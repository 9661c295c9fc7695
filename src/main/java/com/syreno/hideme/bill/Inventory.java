/*
 * Two maps keyed by SKU, filled by package-private adders and read by public getters, so only code
 * in this package can change an inventory.
 */
package com.syreno.hideme.bill;

import java.util.HashMap;
import java.util.Map;

/**
 * The product details and the verified purchases that a query returned, by SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    /** The details of a SKU, or null if the store returned none. */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    /** The verified purchase of a SKU, or null. */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        // Keyed by the productId read from the details JSON; a second add for the same SKU
        // replaces the first.
        skuMap.put(details.sku, details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
