/*
 * Runs the single in-app purchase screen for the product whose id comes from resources. onCreate
 * wires the click handlers and starts the billing helper, whose setup callback loads the product's
 * title and price into the layout and enables the buy button. Buying launches the purchase flow
 * with a fresh random payload. The result returns through onActivityResult to the helper and then
 * to the purchase listener, which checks the payload and signature before storing the purchased
 * flag. Restoring queries owned purchases and stores the same flag when a signed purchase for the
 * product is found. onDestroy disposes the helper and nulls it, so late callbacks do nothing.
 */
package com.evvaren.videoalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvaren.videoalbum.util.IabHelper;
import com.evvaren.videoalbum.util.IabResult;
import com.evvaren.videoalbum.util.Inventory;
import com.evvaren.videoalbum.util.Purchase;
import com.evvaren.videoalbum.util.Security;
import com.evvaren.videoalbum.util.SkuDetails;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;

public class BillingActivity extends Activity {

    /**
     * Set to null in onDestroy; the callbacks check it, so a result arriving after destruction is
     * ignored.
     */
    private IabHelper mHelper;
    private FrameLayout mBuyProductLayout;
    private LinearLayout mPurchaseLayout;
    private TextView mProductNameTextView;
    private TextView mProductPrice;
    /**
     * Read once from resources in onCreate and used as the only product id that is queried, bought
     * and looked up on restore.
     */
    private String mProductId;

    /**
     * One generator is reused, so each purchase gets a new random payload.
     */
    private final SecureRandom mRandom = new SecureRandom();

    /**
     * Handed to the purchase flow so the result routed back through onActivityResult can be
     * matched by the helper.
     */
    private static final int REQUEST_CODE_PURCHASE = 10001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);

        mProductId = this.getResources().getString(R.string.billing_remove_ads_product_id);

        FrameLayout rootLayout = (FrameLayout) findViewById(R.id.billing_activity_root_layout);
        // A click anywhere on the root that is not taken by a child view with its own listener
        // closes the screen.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        mPurchaseLayout = (LinearLayout) findViewById(R.id.billing_activity_purchase_layout);

        mProductNameTextView = (TextView) findViewById(R.id.billing_activity_product_name);
        mProductPrice = (TextView) findViewById(R.id.billing_activity_price);

        mBuyProductLayout = (FrameLayout) findViewById(R.id.billing_activity_buy_layout);
        mBuyProductLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsTracker.trackEvent(BillingActivity.this, "Purchases", "Purchase", "");
                purchaseProduct();
            }
        });
        // Stays disabled until fetchProduct finds details for the product, so no purchase can
        // start before a price is shown; if the query fails it is never enabled.
        mBuyProductLayout.setEnabled(false);

        FrameLayout restoreProductLayout = (FrameLayout) findViewById(R.id.billing_activity_restore_layout);
        restoreProductLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsTracker.trackEvent(BillingActivity.this, "Purchases", "Restore", "");
                restorePurchase();
            }
        });

        mHelper = new IabHelper(this, getResources().getString(R.string.billing_base_64_public_key));
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    // The helper may already have been disposed by onDestroy before setup
                    // finished.
                    if (mHelper != null)
                        fetchProduct();
                } else {
                    // With setup failed there is no way to buy or restore, so the only button
                    // closes the screen; setCancelable(false) keeps back from dismissing the
                    // dialog without finishing.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(BillingActivity.this, android.R.style.Theme_Holo));
                    alertDialog.setTitle(getResources().getString(R.string.billing_activity_error))
                            .setMessage(getResources().getString(R.string.billing_activity_billing_unavailable))
                            .setPositiveButton(getResources().getString(R.string.billing_activity_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finishActivity();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper gets the result first; only a result it does not handle reaches the default
        // handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            try {
                // dispose throws if an async operation is still running; the helper is nulled
                // either way so pending listeners bail out.
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
            mHelper = null;
        }
    }

    private void fetchProduct() {
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                // On failure or a missing product the buy button stays disabled, but the layout is
                // still revealed below so restore remains usable.
                if (result.isSuccess() && inv != null) {
                    SkuDetails skuDetails = inv.getSkuDetails(mProductId);
                    if (skuDetails != null) {
                        mBuyProductLayout.setEnabled(true);
                        mProductNameTextView.setText(skuDetails.getTitle());
                        mProductPrice.setText(skuDetails.getPrice());
                    }
                }
                // Runs in every outcome, replacing the spinner with the purchase layout.
                progressBar.setVisibility(View.INVISIBLE);
                mPurchaseLayout.setVisibility(View.VISIBLE);
            }
        };
        try {
            ArrayList<String> lst = new ArrayList<>(1);
            lst.add(mProductId);
            // Asks for details of just the one product id. If another helper operation is running,
            // the exception is logged and this listener never runs, so the spinner stays up.
            mHelper.queryInventoryAsync(true, lst, null, queryInventoryFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    private void purchaseProduct() {
        // Generated before launch and captured by the listener, so the result is compared with the
        // value sent with this flow.
        final String payload = createDeveloperPayload();
        IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (mHelper != null) {
                    if (result.isFailure()) {
                        // purchase flow cancelled
                        if (result.getResponse() == -1005)
                            return;
                        String message;
                        switch (result.getResponse()) {
                            // item already owned
                            case 7:
                                message = getResources().getString(R.string.billing_activity_already_purchased);
                                break;

                            default:
                                message = getResources().getString(R.string.billing_activity_purchase_failed);
                        }
                        // Only the already-owned response offers a restore through the OK button;
                        // other failures just dismiss and leave the screen open.
                        final boolean restoreNeeded = result.getResponse() == 7;
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(BillingActivity.this, android.R.style.Theme_Holo));
                        alertDialog.setTitle(getResources().getString(R.string.billing_activity_error))
                                .setMessage(message)
                                .setPositiveButton(getResources().getString(R.string.billing_activity_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (restoreNeeded)
                                            restorePurchase();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        // The flag is stored only when the returned payload equals this flow's and
                        // the signature verifies; otherwise the screen still closes without it.
                        if (purchase != null && purchase.getDeveloperPayload().equals(payload) && verifyPurchase(purchase)) {
                            GoogleAnalyticsTracker.trackEvent(BillingActivity.this, "Purchases", "Purchased", "");
                            setPurchased(true);
                        }
                        finishActivity();
                    }
                }
            }
        };
        try {
            // The result comes back via onActivityResult with REQUEST_CODE_PURCHASE. A launch
            // refused because another operation is running does nothing visible.
            mHelper.launchPurchaseFlow(this, mProductId, "inapp", null, REQUEST_CODE_PURCHASE, onIabPurchaseFinishedListener, payload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            // ignore
        }
    }

    private void restorePurchase() {
        // Shown before the query and dismissed first thing in its callback.
        ProgressDialog dialog = new ProgressDialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setTitle(getResources().getString(R.string.billing_activity_restoring));
        dialog.setMessage(getResources().getString(R.string.billing_activity_wait));
        dialog.show();

        // Copied to a final local so the anonymous listener can capture it.
        final ProgressDialog finalDialog = dialog;

        IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                finalDialog.dismiss();
                if (result.isSuccess() && inv != null) {
                    boolean restored = false;
                    // Looks up the owned purchase for the one product id; a missing purchase leads
                    // to the cannot-restore message.
                    Purchase purchase = inv.getPurchase(mProductId);
                    if (isGooglePlayProductPurchased(purchase)) {
                        GoogleAnalyticsTracker.trackEvent(BillingActivity.this, "Purchases", "Restored", "");
                        setPurchased(true);
                        restored = true;
                    }
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(BillingActivity.this, android.R.style.Theme_Holo));
                    // Success shows a message with no title, while finding no purchase titles the
                    // dialog as a restore result; either way OK closes the screen.
                    if (restored) {
                        alertDialog.setMessage(getResources().getString(R.string.billing_activity_successfully_restored));
                    } else {
                        alertDialog.setTitle(getResources().getString(R.string.billing_activity_restore));
                        alertDialog.setMessage(getResources().getString(R.string.billing_activity_cannot_restore));
                    }
                    alertDialog.setPositiveButton(getResources().getString(R.string.billing_activity_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finishActivity();
                        }
                    })
                            .setCancelable(false)
                            .show();
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(BillingActivity.this, android.R.style.Theme_Holo));
                    alertDialog.setTitle(getResources().getString(R.string.billing_activity_error))
                            .setMessage(getResources().getString(R.string.billing_activity_failed_to_restore))
                            .setPositiveButton(getResources().getString(R.string.billing_activity_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finishActivity();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }
        };
        try {
            // Queries owned purchases without a product list; a refusal because another operation
            // is running leaves the progress dialog showing.
            mHelper.queryInventoryAsync(queryInventoryFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            // ignore
        }
    }

    public String createDeveloperPayload() {
        // 130 random bits written in base 32, which takes at most 26 digits since each digit holds
        // 5 bits; the value is never negative, so no sign appears.
        return new BigInteger(130, mRandom).toString(32);
    }

    private boolean verifyPurchase(Purchase purchase) {
        // Checks the purchase's original JSON against its signature using the same resource key
        // given to the helper.
        String base64PublicKey = getResources().getString(R.string.billing_base_64_public_key);
        return Security.verifyPurchase(base64PublicKey,
                purchase.getOriginalJson(),
                purchase.getSignature());
    }

    private boolean isGooglePlayProductPurchased(Purchase purchase) {
        // A null purchase counts as not owned without reaching the signature check.
        return purchase != null && verifyPurchase(purchase);
    }

    private void setPurchased(boolean isPurchased) {
        // Writes the flag under is_purchased in the private shared_preferences file; apply saves
        // in the background without blocking the UI thread.
        SharedPreferences sharedPreferences = getSharedPreferences("shared_preferences", MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("is_purchased", isPurchased).apply();
    }

    private void finishActivity() {
        // All closes in this class go through here.
        finish();
    }
}
