/*
 * A static-only helper that cannot be instantiated; each call returns a fresh random UUID string.
 */
package com.syreno.hideme.bill;

import java.util.UUID;

/**
 * Makes the developer payload that identifies each purchase request.
 */
public final class PurchaseIdentifierGenerator {
    private PurchaseIdentifierGenerator() {
    }

    public static String nextPurchaseId() {
        return UUID.randomUUID().toString();
    }
}
