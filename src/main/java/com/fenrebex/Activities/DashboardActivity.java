/*
 * Holds the account's number list and credits text. Below them, a container shows one fragment at
 * a time, swapped by showFragment. DashboardFragment drives this screen: updateConversations fills
 * the list, and a tap on a number hands that number back to the fragment and refreshes it. The
 * billing client, display rules and credits manager are created once per activity and reached
 * through their getters.
 */
package com.fenrebex.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenrebex.Helpers.NumberFormatter;
import com.fenrebex.R;
import com.fenrebex.error.BillingClient;
import com.fenrebex.fragments.BuyCreditsFragment;
import com.fenrebex.fragments.DashboardFragment;
import com.fenrebex.selection.ItemAdapter;
import com.fenrebex.selection.ListItem;
import com.tapjoy.OfferWall;

import java.util.ArrayList;
import java.util.List;

import ads.rules.engine.DisplayRuleEngine;
import shared.services.CreditsManager;

/*
 * The launcher: the account's numbers and credits above the current screen, the dashboard (512)
 * or Buy Credits (515). Screen 514, getting a number, is ClaimNumberActivity.
 */
public class DashboardActivity extends AppCompatActivity {

    private BillingClient billingHelper = new BillingClient();

    private DisplayRuleEngine ruleEngine = new DisplayRuleEngine();

    private CreditsManager bannerManager = new CreditsManager();

    /**
     * The most recently created dashboard fragment. Number taps and incoming messages go to it.
     */
    private DashboardFragment dashboardFragment;

    /**
     * Replaced by each updateConversations call. The click listener maps a row position to an
     * entry here.
     */
    private List<String> numbers = new ArrayList<String>();

    private ItemAdapter numbersAdapter;

    private TextView creditsText;

    private ListView numbersList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        creditsText = findViewById(R.id.creditsText);
        numbersList = findViewById(R.id.numbersList);
        // Highlights the tapped row, makes its number the fragment's last number, then refreshes
        // the fragment.
        numbersList.setOnItemClickListener((parent, view, position, id) -> {
            numbersAdapter.setSelectedPosition(position);
            dashboardFragment.setLastNumber(numbers.get(position));
            dashboardFragment.refresh();
        });

        showFragment(512, false, null, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // An incoming message
        if (intent.hasExtra("text") && dashboardFragment != null) {
            dashboardFragment.handleIncomingMessage(intent);
        }
    }

    /**
     * Replaces the container's fragment. For example, showFragment(515, true, null, 512) shows Buy
     * Credits and pushes a back-stack entry named "512", so Back returns to the dashboard
     * fragment. An id of 514 starts an activity and leaves the container as it is.
     */
    public void showFragment(int id, boolean addToBackStack, Bundle args, int from) {

        if (id == 514) {
            startActivity(new Intent(this, ClaimNumberActivity.class));
            return;
        }

        Fragment fragment;
        if (id == 515) {
            fragment = new BuyCreditsFragment();
        }
        else {
            // Each call creates a new DashboardFragment, and that new one becomes the target of
            // taps and incoming messages.
            dashboardFragment = new DashboardFragment();
            fragment = dashboardFragment;
        }
        // args may be null, as the launch in onCreate passes it.
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(String.valueOf(from));
        }
        transaction.commit();
    }

    public void showOfferWall() {
        OfferWall.show(this);
    }

    public boolean containsConversation(String number) {
        return numbers.contains(number);
    }

    /*
     * Show the account's numbers, the selected one highlighted, and its credits.
     */
    public void updateConversations(int credits, List<String> numbers, int selectedIndex) {
        // The caller's list itself becomes the field, so containsConversation and taps see that
        // list.
        this.numbers = numbers;
        creditsText.setText(getString(R.string.credits, credits));

        // One row per number, in list order, with the row's index as its id.
        ListItem[] items = new ListItem[numbers.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = new ListItem(i, NumberFormatter.formatNumber(numbers.get(i)), 256);
        }
        // A new adapter is built on each update, carrying the selected index, rather than the old
        // one being refreshed.
        numbersAdapter = new ItemAdapter(this, items, selectedIndex);
        numbersList.setAdapter(numbersAdapter);
    }

    public BillingClient getBillingHelper() {
        return billingHelper;
    }

    public DisplayRuleEngine getRuleEngine() {
        return ruleEngine;
    }

    public CreditsManager getBannerManager() {
        return bannerManager;
    }
}
