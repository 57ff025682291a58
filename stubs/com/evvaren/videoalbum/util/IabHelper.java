package com.evvaren.videoalbum.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

/**
 * Stand-in for the Play billing helper: the billing service is not rebuilt here. Setup succeeds
 * while the service is available. The store holds no product and no purchase unless a test's own
 * call puts one in {@link #store}. Nothing can be paid: a purchase flow answers "already owned"
 * (7) for a product the store holds a purchase of, and a failure otherwise. Each call answers at
 * once, on the caller's thread. Test-only: a test's own call may set {@link #nextPurchaseResult}
 * (and {@link #nextPurchase}) to be answered once by the next purchase flow instead, for the
 * answers the stand-in never gives (-1005, user cancelled; a purchase returned).
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /** What the store holds; only a test's own call puts anything here. */
    public static Inventory store = new Inventory();
    /** Whether the billing service answers; only a test's own call turns it off. */
    public static boolean serviceAvailable = true;

    /** Test-only answer for the next purchase flow; only a test's own call sets these. */
    public static IabResult nextPurchaseResult;
    public static Purchase nextPurchase;

    private static final String TAG = "IabHelper";

    private boolean mDebugLog;
    private boolean mSetupDone;
    private boolean mDisposed;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mSetupDone = serviceAvailable;
        logDebug("Setup " + (mSetupDone ? "done" : "failed: billing unavailable"));
        listener.onIabSetupFinished(mSetupDone
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Answers with the store's purchases and, when querySkuDetails is set, the details of those
     * of moreItemSkus that the store holds.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        Inventory inventory = new Inventory();
        if (querySkuDetails && moreItemSkus != null) {
            for (String sku : moreItemSkus) {
                SkuDetails details = store.getSkuDetails(sku);
                if (details != null) {
                    inventory.addSkuDetails(details);
                }
            }
        }
        for (Purchase purchase : store.getAllPurchases()) {
            inventory.addPurchase(purchase);
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        IabResult result = store.getPurchase(sku) != null
                ? new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned: " + sku)
                : new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Not paid: the billing stand-in takes no payment");
        Purchase purchase = null;
        if (nextPurchaseResult != null) {
            result = nextPurchaseResult;
            purchase = nextPurchase;
            nextPurchaseResult = null;
            nextPurchase = null;
        }
        logDebug("Purchase of " + sku + ": " + result);
        listener.onIabPurchaseFinished(result, purchase);
    }

    /**
     * The stand-in starts no purchase screen, so no activity result is its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() throws IabAsyncInProgressException {
        mSetupDone = false;
        mDisposed = true;
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone || mDisposed) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
