/*
 * Stand-in for the app store's billing service (not available here). Every purchase flow answers
 * unpaid: a failure result and no purchase.
 */
package com.fenrebex.error;

import android.app.Activity;
import android.util.Log;

public class BillingClient {

    /** Billing is not available on this host. */
    public static final int BILLING_UNAVAILABLE = 3;

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String payload) {
        Log.d("BillingClient", "purchase flow for " + sku + ", payload " + payload);
        listener.onPurchaseFinished(new BillingResult(BILLING_UNAVAILABLE, "Billing is not available"), null);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String payload) {
        launchPurchaseFlow(activity, sku, requestCode, listener, payload);
    }
}
