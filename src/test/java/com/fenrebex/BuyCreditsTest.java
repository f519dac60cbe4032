/*
 * Checks the Buy Credits screen: its package list, a purchase that pays nothing, a paid purchase
 * that the backend credits, and one the backend rejects. PaidBilling is swapped into the
 * activity's private field by reflection, before the screen opens. It reports each purchase as
 * paid and records what the screen asked for.
 */
package com.fenrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.ListView;

import com.fenrebex.Activities.DashboardActivity;
import com.fenrebex.error.BillingClient;
import com.fenrebex.error.BillingResult;
import com.fenrebex.error.Purchase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public class BuyCreditsTest extends AppTest {

    /** Billing that answers paid with the given purchase JSON: for the tests alone. */
    static class PaidBilling extends BillingClient {
        /**
         * Set by the test before each click. It becomes the JSON of the reported purchase.
         */
        String purchaseJson;
        String sku;
        String payload;

        @Override
        public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String payload) {
            this.sku = sku;
            this.payload = payload;
            listener.onPurchaseFinished(new BillingResult(BillingResult.OK, "OK"), new Purchase(purchaseJson, "signature"));
        }
    }

    private static ListView buyCredits(DashboardActivity activity) {
        // Opens Buy Credits over the dashboard, with a back-stack entry named "512", and settles
        // so its list is loaded.
        activity.showFragment(515, true, null, 512);
        settle();
        return activity.findViewById(R.id.listView);
    }

    @Test
    public void packagesAreListedAndTheStandInAnswersUnpaid() throws Exception {
        ListView packages = buyCredits(launch().get());
        // Nine packages. The first row shows its title and price.
        assertEquals(9, packages.getAdapter().getCount());
        assertEquals("Package of 2 credits | $0.99", rows(packages).get(0));

        // With the activity's own BillingClient, clicking a package leaves the credits at 5 and
        // shows no toast.
        packages.performItemClick(null, 0, 0);
        settle();
        assertEquals(5, backend.account.getInt("credits"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void paidPurchaseAddsItsCreditsAndARejectedOneShowsTheError() throws Exception {
        DashboardActivity activity = launch().get();
        // The stored UserID must reach the billing call as its payload, as checked below.
        activity.getSharedPreferences("PrivateTexting-Preference", 0).edit().putString("UserID", "user-7").commit();
        PaidBilling billing = new PaidBilling();
        billing.purchaseJson = "{\"productId\":\"5_credits_1\",\"purchaseToken\":\"t1\"}";
        ReflectionHelpers.setField(activity, "billingHelper", billing);

        ListView packages = buyCredits(activity);
        packages.performItemClick(null, 1, 1);
        settle();
        // Row 1 asks for the "5_credits_1" product. The backend adds its 5 credits to the starting
        // 5, giving 10.
        assertEquals("5_credits_1", billing.sku);
        assertEquals("user-7", billing.payload);
        assertEquals(10, backend.account.getInt("credits"));
        assertEquals("Credits: 10", ShadowToast.getTextOfLatestToast());

        // The backend refuses this purchase JSON. Its message appears in the dialog, and the
        // credits stay at 10.
        billing.purchaseJson = "{\"productId\":\"gold\"}";
        packages.performItemClick(null, 1, 1);
        settle();
        assertEquals("The purchase could not be verified",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(10, backend.account.getInt("credits"));
    }
}
