/*
 * Talks to Play's in-app billing over a bound AIDL interface in a fixed order. startSetup binds
 * and records whether subscriptions are supported, and only then do queryInventoryAsync and the
 * purchase flows have a service to call. A purchase flow stores one request code and listener,
 * which handleActivityResult takes and clears when the store's screen returns. Inventory results
 * are posted to the main looper, and dispose stops any further delivery.
 */
package com.syreno.hideme.bill;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Reaches Google Play's billing service as a bound service: checks billing support, queries
 * products and purchases, starts purchases and reads their results. Every purchase's signature
 * is verified with the app's base64 RSA public key; one that fails is not accepted.
 */
public class IabHelper {
    /**
     * 0 and 3 are response codes of the billing service; the negative codes are produced only by
     * this class.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int REMOTE_EXCEPTION = -1001;
    private static final int BAD_RESPONSE = -1002;
    private static final int VERIFICATION_FAILED = -1003;
    private static final int SEND_INTENT_FAILED = -1004;
    private static final int USER_CANCELLED = -1005;
    private static final int SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Context context;
    private final String publicKey;
    /**
     * Tied to the main looper, so inventory results run on the main thread whichever thread did
     * the query.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    /**
     * Written in onServiceConnected and read by the query thread and by subscription purchases;
     * false until setup has finished.
     */
    private boolean subscriptionsSupported;
    /**
     * Once true, pending setup and inventory callbacks no longer reach their listeners.
     */
    private boolean disposed;
    private IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * Together with purchaseListener, this holds the one purchase in progress; a new launch
     * overwrites an older unfinished one.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // Keeping the application context means the binding does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /** Binds the billing service; the listener hears whether in-app billing is supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A repeated setup drops the previous binding first, so at most one connection is held.
        if (connection != null) context.unbindService(connection);
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // After dispose, a late connection leaves service unset and never calls the
                // listener.
                if (disposed) return;
                service = IInAppBillingService.Stub.asInterface(binder);
                // This result stays if asInterface returns no service.
                IabResult result = new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                try {
                    String packageName = context.getPackageName();
                    if (service != null) {
                        int response = service.isBillingSupported(API_VERSION, packageName, "inapp");
                        // Subscriptions count as supported only when in-app billing is too; if
                        // inapp is not OK, the subs check is never made.
                        subscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK
                                && service.isBillingSupported(API_VERSION, packageName, "subs") == BILLING_RESPONSE_RESULT_OK;
                        // The reported result carries only the inapp response; the subs answer
                        // only sets the flag.
                        result = new IabResult(response, "Billing v3 support checked.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(REMOTE_EXCEPTION, "RemoteException while setting up billing.");
                }
                if (debugLogging) Log.d(TAG, "Setup: " + result + ", subscriptions: " + subscriptionsSupported);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, service stays null until the system reconnects, and that
                // reconnect runs onServiceConnected and calls the setup listener again.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // bindService returning false means nothing matched the intent; the listener hears so at
        // once instead of waiting for a connection.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /** Queries purchases (and the details of moreSkus) on a background thread; the result comes on the main thread. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // Binder calls block the calling thread, so each query runs on its own new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    int response = queryType(inv, "inapp", querySkuDetails, moreSkus);
                    // Subscriptions are queried only after inapp succeeded and setup found them
                    // supported; the result carries the last response code.
                    if (response == BILLING_RESPONSE_RESULT_OK && subscriptionsSupported) {
                        response = queryType(inv, "subs", querySkuDetails, moreSkus);
                    }
                    result = new IabResult(response, "Inventory refreshed.");
                } catch (RemoteException | RuntimeException e) {
                    result = new IabResult(REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                } catch (JSONException e) {
                    result = new IabResult(BAD_RESPONSE, "Error parsing JSON response: " + e);
                }
                final IabResult finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread at delivery time, so a dispose between query
                        // and delivery drops the result.
                        if (!disposed) listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }, TAG).start();
    }

    /** Adds the verified purchases of a type, then the details of moreSkus; returns the response code. */
    private int queryType(Inventory inv, String type, boolean querySkuDetails, List<String> moreSkus)
            throws RemoteException, JSONException {
        String packageName = context.getPackageName();
        Bundle owned = service.getPurchases(API_VERSION, packageName, type, null);
        int response = owned.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // Data and signatures are paired by index; a purchase that fails verification is left out
        // silently, and the response still counts as OK.
        for (int i = 0; i < data.size(); i++) {
            if (verify(data.get(i), signatures.get(i))) inv.addPurchase(new Purchase(data.get(i)));
        }
        if (!querySkuDetails || moreSkus == null) return response;
        Bundle query = new Bundle();
        // putStringArrayList takes an ArrayList while moreSkus may be any List, hence the new
        // ArrayList.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(moreSkus));
        Bundle details = service.getSkuDetails(API_VERSION, packageName, type, query);
        response = details.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        // When subscriptions are also queried, the same moreSkus are asked for under both types,
        // and both sets of details go into one Inventory.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inv.addSkuDetails(new SkuDetails(json));
        }
        return response;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launch(act, sku, "inapp", requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        if (subscriptionsSupported) {
            launch(act, sku, "subs", requestCode, listener, extraData);
        } else {
            listener.onIabPurchaseFinished(new IabResult(SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions not available."), null);
        }
    }

    /** Asks the service for the buy intent and starts it; a refusal is reported at once. */
    private void launch(Activity act, String sku, String type, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult failure;
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, type, extraData);
            int response = buy.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
                // Stored only once the buy intent exists, so a refused request never waits in
                // handleActivityResult.
                this.requestCode = requestCode;
                purchaseListener = listener;
                // The store's answer comes back through the activity's onActivityResult, which has
                // to pass it to handleActivityResult.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // The store's nonzero response code becomes the result code.
            failure = new IabResult(response, "Unable to buy item " + sku + ".");
        } catch (RemoteException e) {
            failure = new IabResult(REMOTE_EXCEPTION, "RemoteException while starting the purchase.");
        } catch (IntentSender.SendIntentException e) {
            purchaseListener = null;
            failure = new IabResult(SEND_INTENT_FAILED, "Failed to send the purchase intent.");
        }
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the store's purchase result. Returns false if the request code is not the one of the
     * purchase in progress; otherwise verifies the purchase and tells the purchase listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A second call for the same purchase returns false, because the listener is cleared on
        // first use.
        if (requestCode != this.requestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // Stays the result when data or signature is missing or fails the check, and the purchase
        // is then null.
        IabResult result = new IabResult(VERIFICATION_FAILED, "Signature verification failed.");
        Purchase purchase = null;
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Cancellation is checked first and wins whatever the data holds; otherwise a missing
        // RESPONSE_CODE extra counts as OK.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null
                || data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK) != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(BAD_RESPONSE, "Problem purchasing item.");
        } else if (purchaseData != null && signature != null && verify(purchaseData, signature)) {
            // Only a verified purchase is parsed, so a listener never gets a Purchase whose
            // signature failed.
            try {
                purchase = new Purchase(purchaseData);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
            } catch (JSONException e) {
                result = new IabResult(BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** SHA1withRSA check of the data against the public key; an invalid key or signature fails. */
    private boolean verify(String signedData, String signature) {
        try {
            // The key is decoded and parsed on every call; a key that cannot be parsed makes every
            // purchase fail the check.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of the purchase JSON exactly as the store sent
            // it.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException | UnsupportedEncodingException e) {
            Log.w(TAG, "Purchase signature verification failed: " + e);
            return false;
        }
    }

    /** Unbinds the billing service; no result is delivered afterwards. */
    public void dispose() {
        // disposed is set first, so callbacks already queued see it; once purchaseListener is
        // cleared, a later handleActivityResult returns false.
        disposed = true;
        if (connection != null) context.unbindService(connection);
        connection = null;
        service = null;
        purchaseListener = null;
    }
}
