/*
 * Shows a fixed list of credit packages and starts a billing purchase when a row is tapped.
 * onCreateView fills the list first and then takes the billing client from the hosting
 * DashboardActivity. It also builds a listener that, on a successful result, passes the purchase's
 * JSON and signature to a ConsumePurchaseTask. The row click handler picks the subscription flow
 * or the one-time flow from the package's enabled flag and passes the stored user id. Both flows
 * report back to that one listener.
 */
package com.fenrebex.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fenrebex.Activities.DashboardActivity;
import com.fenrebex.ConsumePurchaseTask;
import com.fenrebex.R;
import com.fenrebex.messages.CreditPackage;
import com.fenrebex.messages.CreditPackageAdapter;
import com.fenrebex.error.BillingClient;
import com.fenrebex.error.BillingResult;
import com.fenrebex.error.Purchase;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import shared.services.Analytics;

public class BuyCreditsFragment extends Fragment {

    private View rootView = null;

    private ListView listView = null;

    private ArrayList<CreditPackage> items = null;

    private CreditPackageAdapter adapter = null;

    /**
     * Taken from the hosting DashboardActivity in onCreateView; this fragment does not create it.
     */
    private BillingClient billing;

    /**
     * Assigned after setupList has attached the click handler, but the handler reads it only when
     * a row is tapped, which is after onCreateView has returned.
     */
    private BillingClient.PurchaseListener purchaseListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Analytics.getInstance().attach(getActivity());
        rootView = inflater.inflate(R.layout.fragment_buy_credits, container, false);

        // loadItems must run before setupList, because the adapter is built from items and would
        // otherwise receive null.
        loadItems();
        setupList();

        // The cast requires the host to be a DashboardActivity; any other host throws
        // ClassCastException here.
        billing = ((DashboardActivity)getActivity()).getBillingHelper();

        // Called when a purchase flow finishes
        purchaseListener = new BillingClient.PurchaseListener() {

            @Override
            public void onPurchaseFinished(BillingResult result, Purchase purchase) {

                Log.d("BuyFragment", "Purchase Finished Listener called");

                // On failure the result is only logged to Crashlytics, so nothing is consumed and
                // no credits are granted by this listener.
                if (result.isFailure()) {
                    FirebaseCrashlytics.getInstance().log("Error purchases: " + result);
                    return;
                }

                // Hand the purchase to the background task
                ConsumePurchaseTask consumeTask = new ConsumePurchaseTask();
                // The task is given the activity and the Purchase object before execute. The
                // execute parameters carry the raw JSON and signature that the task works on.
                consumeTask.setActivity(getActivity());
                consumeTask.setPurchase(purchase);
                consumeTask.execute(purchase.getOriginalJson(), purchase.getSignature());
            }
        };

        return rootView;
    }

    @Override
    public void onDestroy() {
        Analytics.getInstance().detach(getActivity());
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the fragment becomes visible, so these events are recorded once
        // per visit, not once per creation.
        Analytics.getInstance().trackEvent("View Buy Credits");
        Analytics.getInstance().trackScreen("Buy Credits");
    }

    /*
     * Load the list of items for the list.
     */
    public void loadItems() {

        // A new list replaces any earlier one on each call. Names, product ids and prices are
        // fixed strings here and are not read from the billing service.
        items = new ArrayList<CreditPackage>();

        items.add(new CreditPackage("Package of 2 credits", "2_credits_1", "$0.99", false));
        items.add(new CreditPackage("Package of 5 credits", "5_credits_1", "$1.99", false));
        items.add(new CreditPackage("Package of 10 credits", "10_credits_1", "$2.99", false));
        items.add(new CreditPackage("Package of 25 credits", "25_credits_1", "$6.99", false));
        items.add(new CreditPackage("Package of 50 credits", "50_credits_1", "$11.99", false));
        items.add(new CreditPackage("Package of 100 credits", "100_credits_1", "$19.99", false));
        items.add(new CreditPackage("Package of 250 credits", "250_credits_1", "$39.99", false));
        items.add(new CreditPackage("Package of 500 credits", "500_credits_1", "$69.99", false));
        items.add(new CreditPackage("Package of 1000 credits", "1000_credits_1", "$99.99", false));
    }

    /*
     * Setup the list that allows buying the item.
     */
    public void setupList() {

        // rootView must already be inflated, which onCreateView does before calling this method.
        listView = rootView.findViewById(R.id.listView);

        adapter = new CreditPackageAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes straight from the ListView and indexes the adapter built over
                // items.
                CreditPackage item = adapter.getItem(position);
                Log.d("BuyFragment", "Buying: " + item.getSubtitle());

                // Falls back to an empty string when no user id has been stored, and that value is
                // still passed to the purchase flow.
                SharedPreferences settings = getActivity().getSharedPreferences("PrivateTexting-Preference", Context.MODE_PRIVATE);
                String userId = settings.getString("UserID", "");

                try {
                    // Enabled packages go through the subscription flow and all others through the
                    // one-time flow; both report to purchaseListener.
                    if (item.isEnabled()) {
                        billing.launchSubscriptionPurchaseFlow(getActivity(), item.getSubtitle(), 1, purchaseListener, userId);
                    }
                    else {
                        billing.launchPurchaseFlow(getActivity(), item.getSubtitle(), 1, purchaseListener, userId);
                    }
                }
                catch(Exception error) {
                    // Any exception from starting a flow is recorded and swallowed, so the tap
                    // simply has no visible effect.
                    FirebaseCrashlytics.getInstance().recordException(error);
                    error.printStackTrace();
                }
            }
        });
    }
}
