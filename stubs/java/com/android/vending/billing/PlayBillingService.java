// Stand-in of Google Play's billing service: knows three products, holds no purchase and sells nothing.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PlayBillingService extends Service {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    /** productId, type, title, price, description. */
    private static final String[][] PRODUCTS = {
            {"1_month", "inapp", "VIP for 1 month", "$2.99", "VIP for 30 days"},
            {"1_month_sub", "subs", "VIP monthly", "$1.99", "VIP, renewed monthly"},
            {"6_months_sub", "subs", "VIP for 6 months", "$8.99", "VIP, renewed every 6 months"},
    };

    /** type, purchase JSON; only a test's own call adds one. */
    private static final List<String[]> purchases = new ArrayList<>();

    /**
     * A test's own call: records a purchase of a known product, which getPurchases then returns.
     * The stand-in has no signing key, so its signature verifies under no key.
     */
    public static synchronized void recordPurchase(String sku, long purchaseTime) throws JSONException {
        for (String[] product : PRODUCTS) {
            if (product[0].equals(sku)) {
                purchases.add(new String[] {product[1], new JSONObject().put("productId", sku)
                        .put("purchaseTime", purchaseTime).put("purchaseState", 0).toString()});
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (PlayBillingService.class) {
            // Every new service starts with no recorded purchase, unlike Google Play, which keeps
            // a user's purchases.
            purchases.clear();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                // Always OK whatever version and type are asked, unlike Google Play, which can
                // report billing unsupported.
                return RESULT_OK;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                List<String> wanted = skusBundle.getStringArrayList("ITEM_ID_LIST");
                ArrayList<String> details = new ArrayList<>();
                try {
                    for (String[] p : PRODUCTS) {
                        if (p[1].equals(type) && wanted != null && wanted.contains(p[0])) {
                            details.add(new JSONObject().put("productId", p[0]).put("type", p[1])
                                    .put("title", p[2]).put("price", p[3]).put("description", p[4]).toString());
                        }
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                Bundle reply = new Bundle();
                reply.putInt("RESPONSE_CODE", RESULT_OK);
                reply.putStringArrayList("DETAILS_LIST", details);
                return reply;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) {
                // Sells nothing: every purchase is refused.
                Bundle reply = new Bundle();
                // Google Play instead returns response 0 with a pending buy intent.
                reply.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                return reply;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> data = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                synchronized (PlayBillingService.class) {
                    for (String[] purchase : purchases) {
                        if (purchase[0].equals(type)) {
                            data.add(purchase[1]);
                            // Every purchase gets an empty signature, where Google Play signs each
                            // purchase's data.
                            signatures.add("");
                        }
                    }
                }
                Bundle reply = new Bundle();
                reply.putInt("RESPONSE_CODE", RESULT_OK);
                reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return reply;
            }
        };
    }
}
