/*
 * Shows the conversations for the currently selected phone number and reports credits and
 * available numbers to the hosting DashboardActivity. refresh clears the lists and starts one of
 * two AsyncTasks. LoadDashboardTask runs when no number is known yet, or when the host does not
 * contain the number; LoadConvosTask runs otherwise. Their onPostExecute fills convos, sets
 * loaded, and merges messages that handleIncomingMessage queued in pendingConvos during loading.
 * Deleting goes from a confirm dialog to DeleteConvoTask, then to SwipeListView.dismiss, whose
 * onDismiss callback removes the row. Each task field is cleared when its task finishes or is
 * cancelled in onPause, so a later refresh can start a new one.
 */
package com.fenrebex.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.fenrebex.Activities.ClaimNumberActivity;
import com.fenrebex.Activities.ConvosActivity;
import com.fenrebex.Activities.DashboardActivity;
import com.fenrebex.Helpers.AppInitializer;
import com.fenrebex.Helpers.NumberFormatter;
import com.fenrebex.Library.SwipeListView.SwipeListView;
import com.fenrebex.Library.SwipeListView.SwipeListener;
import com.fenrebex.Misc.ApiErrorHandler;
import com.fenrebex.R;
import com.fenrebex.messages.Convo;
import com.fenrebex.messages.ConvoAdapter;
import com.fenrebex.messages.ConvoParser;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.mediavrog.irr.IrrLayout;
import net.mediavrog.irr.d_2;

import org.json.JSONArray;
import org.json.JSONObject;

import ads.rules.engine.DisplayRuleEngine;
import shared.services.Analytics;
import shared.services.ApiRequest;
import shared.services.CreditsManager;
import shared.services.HttpMethod;

public class DashboardFragment extends Fragment implements ConvoAdapter.ConvoActionListener {

    private View rootView;

    private ProgressDialog progressDialog;

    private LinearLayout emptyView;

    private LinearLayout contentView;

    private LinearLayout creditWarning;

    private SwipeListView convoList;

    private Button newMessageButton;

    private Button buyButton;

    private Button earnButton;

    /**
     * Filled from the dashboard response; a value below 3 shows the credit warning.
     */
    private int credits;

    /**
     * -1 means no delete is pending. onDelete sets it, and the confirm button hands it to
     * DeleteConvoTask.
     */
    private int pendingDeletePosition = -1;

    /**
     * The same list object is given to convoAdapter, so changes are made in place and followed by
     * notifyDataSetChanged. Swipe callback positions index into it.
     */
    private List<Convo> convos;

    /**
     * Holds incoming messages that arrive while loaded is false; a load task merges them through
     * addOrUpdateConvo and then clears this list.
     */
    private List<Convo> pendingConvos;

    private ConvoAdapter convoAdapter;

    /**
     * null until a number is set with setLastNumber or read from the dashboard's last_number
     * field; refresh uses null to choose a full dashboard load.
     */
    private String lastNumber;

    /**
     * Non-null while a task is pending, and refresh starts a new task only when its field is null.
     * The same rule holds for convosTask and deleteTask.
     */
    private LoadDashboardTask dashboardTask;

    private LoadConvosTask convosTask;

    private DeleteConvoTask deleteTask;

    /**
     * false from refresh until a load task succeeds; it decides whether incoming messages are
     * merged at once or queued.
     */
    private boolean loaded;

    private boolean hasContactPermission;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 4099 is the request code both ConvosActivity launches here use. RESULT_OK asks the host
        // for the same fragment the credit warning's buy button opens.
        if (requestCode == 4099) {
            if (resultCode == Activity.RESULT_OK) {
                ((DashboardActivity)getActivity()).showFragment(515, true, null, 512);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Analytics.getInstance().attach(getActivity());

        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // initLists must run before bindViews, because ConvoAdapter is given the convos list and
        // refresh later clears that same object.
        initLists();
        bindViews();

        return rootView;
    }

    @Override
    public void onDestroy() {
        Analytics.getInstance().detach(getActivity());

        // A progress dialog still showing when the fragment is destroyed would outlive its window,
        // so it is dismissed first.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so its field would
        // never be reset. Clearing it here lets refresh in onResume start a new task.
        if (dashboardTask != null && dashboardTask.getStatus() != AsyncTask.Status.FINISHED) {
            dashboardTask.cancel(true);
            dashboardTask = null;
        }

        if (convosTask != null && convosTask.getStatus() != AsyncTask.Status.FINISHED) {
            convosTask.cancel(true);
            convosTask = null;
        }

        if (deleteTask != null && deleteTask.getStatus() != AsyncTask.Status.FINISHED) {
            deleteTask.cancel(true);
            deleteTask = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d("DashboardFragment", "onRequestPermissionsResult");

        // 1 is the request code passed by both permission requests in onStart.
        if (requestCode == 1) {

            // The result arrays can be empty when the request is interrupted; in that case the
            // previous permission state is kept.
            if (grantResults.length > 0) {
                // Result of the contacts permission request
                hasContactPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                Log.d("DashboardFragment", "contact permission change to " + String.valueOf(hasContactPermission));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from ConvosActivity, so the list is reloaded
        // from the server each time.
        refresh();

        DisplayRuleEngine ruleEngine = ((DashboardActivity)getActivity()).getRuleEngine();
        if (ruleEngine != null) {
            ruleEngine.refresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Checked on every start, because the user can change the permission in system settings
        // while the app is in the background.
        hasContactPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        Log.d("DashboardFragment", "contact permission = "+String.valueOf(hasContactPermission));

        if (!hasContactPermission) {
            // When the platform says a rationale should be shown, an indefinite Snackbar explains
            // why and requests the permission only after its button is tapped; otherwise the
            // request is made at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_CONTACTS)) {

                Snackbar.make(rootView, R.string.contact_permission_message, Snackbar.LENGTH_INDEFINITE)
                        .setAction(com.tapjoy.android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Request the contacts permission
                                ActivityCompat.requestPermissions(
                                        getActivity(),
                                        new String[]{Manifest.permission.READ_CONTACTS},
                                        1);
                            }
                        }).show();
            }
            else {
                // Request contact read permission
                ActivityCompat.requestPermissions(getActivity(),
                        new String[] {Manifest.permission.READ_CONTACTS},
                        1);
            }
        }
    }

    /*
     * Setup the UI views for the dashboard,
     */
    public void bindViews() {

        contentView = rootView.findViewById(R.id.contentLayout);
        creditWarning = rootView.findViewById(R.id.creditWarningLayout);
        convoList = rootView.findViewById(R.id.listView);
        emptyView = rootView.findViewById(R.id.emptyLayout);
        newMessageButton = rootView.findViewById(R.id.newmessagebtn);
        buyButton = rootView.findViewById(R.id.creditWarningBuyButton);
        // The buy and earn buttons live in the credit warning layout, which LoadDashboardTask
        // shows only when credits are below 3.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance().trackEvent("Click warning buy");
                ((DashboardActivity)getActivity()).showFragment(515, true, null, 512);
            }
        });
        earnButton = rootView.findViewById(R.id.creditWarningEarnButton);
        earnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance().trackEvent("Click warning earn");
                ((DashboardActivity)getActivity()).showOfferWall();
            }
        });

        newMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance().trackEvent("New message button click");

                Intent intent = new Intent(getActivity(), ConvosActivity.class);
                Bundle extras = new Bundle();
                extras.putString("p", lastNumber);
                intent.putExtras(extras);
                startActivityForResult(intent, 4099);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });


        // Both objects come from the host activity and are wired into the ad row layout. It is
        // inflated with no parent because the list adapter places it later.
        DisplayRuleEngine ruleEngine = ((DashboardActivity)getActivity()).getRuleEngine();
        CreditsManager creditsManager = ((DashboardActivity)getActivity()).getBannerManager();

        IrrLayout mLayout =  (IrrLayout) LayoutInflater.from(getActivity())
                .inflate(R.layout.list_item_conversation_ad, null, false /* attachToRoot */);
        mLayout.setRuleEngine(ruleEngine);
        mLayout.setOnUserActionListener(creditsManager);
        mLayout.setOnUserDecisionListener(creditsManager);

        // Swipe mode and how far a row may be swiped open
        convoList.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        // For example, on a 1080-px-wide display with swipeOffset at 200 px, the offset is 880 px.
        // getDimension returns pixels, so both values share a unit.
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        int swipeOffset = (int)getResources().getDimension(R.dimen.swipeOffset);
        convoList.setOffsetLeft(width - swipeOffset);

        convoAdapter = new ConvoAdapter(getActivity(), convos, this);
        // The list's adapter is irrAdapter, built from convoAdapter and the ad layout. Code below
        // notifies convoAdapter, not irrAdapter, after changing convos.
        d_2 irrAdapter = new d_2(convoAdapter, 1, mLayout, ruleEngine);
        convoList.setAdapter(irrAdapter);
        convoList.setSwipeListViewListener(swipeListener);

        // One dialog is reused for both loading and deleting. It cannot be cancelled by the user
        // and is closed only from the tasks' onPostExecute.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    /*
     * Refresh the list of conversations.
     */
    public void refresh() {

        Analytics.getInstance().trackScreen("Dashboard");

        // Resetting loaded and both lists sends any message that arrives during the reload to
        // pendingConvos.
        loaded = false;
        pendingConvos.clear();
        convos.clear();
        progressDialog.setMessage(getActivity().getString(R.string.loading));
        progressDialog.show();

        contentView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        convoList.closeOpenedItems();

        String title;
        // With no number yet, the dashboard is loaded with false, which fills convos and sets
        // lastNumber. With a number the host does not contain, it is loaded with true, which
        // updates credits and numbers but leaves convos and lastNumber as they are.
        if (lastNumber == null) {

            // If a task of the same kind is still running, no second one starts; the running task
            // fills the lists that were just cleared.
            if (dashboardTask == null) {
                dashboardTask = new LoadDashboardTask();
                dashboardTask.execute(false);
            }

            title = getString(R.string.section_dashboard_title);
        }
        else {
            if (((DashboardActivity)getActivity()).containsConversation(lastNumber)) {
                if (convosTask == null) {
                    convosTask = new LoadConvosTask();
                    convosTask.execute();
                }
            }
            else {
                if (dashboardTask == null) {
                    dashboardTask = new LoadDashboardTask();
                    dashboardTask.execute(true);
                }
            }

            title = NumberFormatter.formatNumber(lastNumber);
        }

        getActivity().setTitle(title);
    }

    /*
     * Initialize the lists.
     */
    public void initLists() {
        convos = new ArrayList<Convo>();
        pendingConvos = new ArrayList<Convo>();
    }

    public void setLastNumber(String number) {
        lastNumber = number;
    }

    @Override
    public void onDelete(int position) {

        // Delete conversation
        pendingDeletePosition = position;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.delete_title))
                .setMessage(getString(R.string.delete_message))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.setMessage(getActivity().getString(R.string.deleting));
                        progressDialog.show();

                        // Only one delete runs at a time. While deleteTask is set, the confirmed
                        // position stays in pendingDeletePosition and no request is sent.
                        if (deleteTask == null) {
                            deleteTask = new DeleteConvoTask();
                            deleteTask.execute(pendingDeletePosition);
                            pendingDeletePosition = -1;
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /*
     * Open a conversation screen.
     */
    public void openConvo(String otherNumber, String otherName) {

        Intent intent = new Intent(getActivity(), ConvosActivity.class);
        Bundle extras = new Bundle();
        // p carries the selected number. The other number and name are added only when known, so
        // openConvo(null, null) opens the screen with just the selected number.
        extras.putString("p", lastNumber);
        if (otherNumber != null) {
            extras.putString("o", otherNumber);
        }
        if (otherName != null) {
            extras.putString("OtherName", otherName);
        }
        intent.putExtras(extras);
        startActivityForResult(intent, 4099);
        getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /*
     * Handle an incoming message by adding the message to the list.
     */
    public void handleIncomingMessage(Intent intent) {
        Bundle message = intent.getExtras();

        String fromNumber = message.getString("p");
        String otherNumber = message.getString("o");
        String text = message.getString("text");

        // Only messages whose p extra equals the number on screen are shown; all others are
        // ignored.
        if (!TextUtils.isEmpty(lastNumber) && fromNumber.equals(lastNumber)) {

            // fetch otherName from contact first
            String resolvedName = null;
            // The contact lookup runs only with contacts permission. Without a match, the
            // formatted number is used as the display name.
            if (hasContactPermission) {
                resolvedName = AppInitializer.lookupContactName(otherNumber);
            }
            if (resolvedName == null) {
                resolvedName = NumberFormatter.formatNumber(otherNumber);
            }

            Convo convo = new Convo();
            convo.setAddress(otherNumber);
            convo.setContactName(resolvedName);
            convo.setText(text);
            convo.setFlagged(true);
            convo.setCreatedAt(new Date());

            // Before a load finishes, convos has just been cleared, so adding directly would be
            // lost or duplicated when the load task appends the server list.
            if (loaded) {
                addOrUpdateConvo(convo);
            }
            else {
                pendingConvos.add(convo);
            }
        }
    }

    /*
     * Add or update the convo message to reflect the new message.
     */
    private void addOrUpdateConvo(Convo convo) {

        boolean found = false;
        // Matches by address. Every matching entry gets the new text, time and flag, and the list
        // order is left unchanged; an unknown address is appended at the end.
        for (Convo c : convos) {
            if (c.getAddress().equals(convo.getAddress())) {
                c.setText(convo.getText());
                c.setCreatedAt(convo.getCreatedAt());
                c.setFlagged(convo.isFlagged());
                found = true;
            }
        }

        if (!found) {
            convos.add(convo);
        }

        convoAdapter.notifyDataSetChanged();
    }

    /*
     * This interface is used to respond to the user's swipe actions.
     */
    private SwipeListener swipeListener = new SwipeListener() {

        @Override
        public void onMove(int position, float offsetX) {

        }

        public void onClickFrontView(int position) {

            // Positions at or beyond convos.size() are logged to Crashlytics and ignored rather
            // than throwing IndexOutOfBoundsException.
            if (position >= convos.size()) {
                FirebaseCrashlytics.getInstance().log("Clicking out of bounds conversation, pos=" + position + " size=" + convos.size());
                Log.d("DashboardFragment", "onClickFrontView: Skipping click");
                return;
            }

            String otherNumber = convos.get(position).getAddress();
            String otherName = convos.get(position).getContactName();
            openConvo(otherNumber, otherName);
        }

        public void onClickBackView(int position) {

            // Tapping the revealed back view only closes the row again.
            convoList.closeAnimate(position);
        }

        public void onOpened(int position, boolean openedRight) {
        }

        public void onClosed(int position, boolean opened) {

        }

        public void onChoiceChanged(int position, boolean selected) {
        }

        // Positions arrive in descending order, so removing higher indices first keeps lower ones
        // valid. For example, [5, 2] removes index 5, then index 2.
        public void onDismiss(int[] reverseSortedPositions) {

            // Now delete the entry of the reverseSortedPositions
            for (int i : reverseSortedPositions) {
                // i is an int, so this is List.remove(int), which removes by index, not by value.
                convos.remove(i);
            }

            // When the list becomes empty, the content is swapped for the empty layout instead of
            // refreshing the adapter.
            if (convos.isEmpty()) {
                contentView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                convoAdapter.notifyDataSetChanged();
            }
        }

        public void onListChanged() {

        }

        public void onStartOpen(int position, int action, boolean fromRight) {

        }
    };

    /*
     * This task is responsible for deleting the conversation from the server.
     */
    private class DeleteConvoTask extends AsyncTask<Integer, Void, JSONObject> {

        /**
         * The list position to delete; -1 until doInBackground reads it from the execute
         * parameters.
         */
        private int position = -1;

        /**
         * Marks a request that was never sent because the position was invalid, so onPostExecute
         * shows no error toast for it.
         */
        private boolean skipped = false;

        @Override
        protected JSONObject doInBackground(Integer... params) {

            if (params.length > 0) {
                position = params[0];
            }

            // An invalid position such as -1 or one beyond the list makes the task finish with
            // null and skipped set to true.
            if (position == -1 || position >= convos.size()) {
                skipped = true;
                return null;
            }

            String otherNumber = convos.get(position).getAddress();

            ApiRequest request = new ApiRequest(String.format("https://api.messaging-backend.example/convos/%s/%s/delete", lastNumber, otherNumber));
            // Cancellation is checked before and after the network call, so a task cancelled in
            // onPause returns without using the response.
            if (isCancelled()) {
                return null;
            }

            try {
                // A thrown exception yields null, which onPostExecute reports with the generic API
                // error toast.
                request.execute(HttpMethod.POST, getActivity());
            }
            catch(Exception error) {
                error.printStackTrace();
                return null;
            }

            if (isCancelled()) {
                return null;
            }

            return request.getResponse();
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            // If the host activity is finishing, nothing else is done and deleteTask is not
            // cleared.
            if (getActivity().isFinishing()) {
                return;
            }

            progressDialog.cancel();
            // Cleared before handling the result, so another delete can start even when this one
            // failed.
            deleteTask = null;

            if (result == null) {

                if (!skipped) {

                    String message = getString(R.string.apierror);
                    Log.d("DashboardFragment", message);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }

                return;
            }

            String status = result.optString("status");
            // On an ok status only the swipe dismiss is started; the row is removed from convos
            // later, in swipeListener.onDismiss.
            if (status.equals("ok")) {
                Analytics.getInstance().trackEvent("Delete conversation");
                convoList.dismiss(position);
            }
            else {
                ApiErrorHandler.handle(getActivity(), result);
            }
        }
    }

    /*
     * This task is responsible for fetching conversations for the dashboard.
     */
    private class LoadConvosTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {

            // Fetches only the conversation list for lastNumber, without credits or numbers.
            ApiRequest request = new ApiRequest(String.format("https://api.messaging-backend.example/convos/%s", lastNumber));
            if (isCancelled()) {
                return null;
            }

            try {
                request.execute(HttpMethod.GET, getActivity());
            }
            catch(Exception error) {
                error.printStackTrace();
                return null;
            }

            if (isCancelled()) {
                return null;
            }

            return request.getResponse();
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            if (getActivity().isFinishing()) {
                return;
            }

            progressDialog.cancel();
            convosTask = null;

            // null covers both an exception and cancellation, and each shows the same toast.
            if (result == null) {

                String message = getString(R.string.apierror);
                Log.d("DashboardFragment", message);
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                return;
            }

            String status = result.optString("status");
            if (status.equals("ok")) {

                // This local JSONArray hides the convoList field (the SwipeListView) inside this
                // block.
                JSONArray convoList = result.optJSONArray("convos");
                // The permission flag is passed along so the parser can decide whether to resolve
                // contact names.
                List<Convo> items = ConvoParser.parseMessages(convoList, hasContactPermission);
                if (items != null) {
                    for (Convo convo : items) {
                        convos.add(convo);
                    }
                }

                convoAdapter.notifyDataSetChanged();
                contentView.setVisibility(View.VISIBLE);
                // loaded becomes true before the queued messages are merged, so messages arriving
                // afterwards go straight into convos.
                loaded = true;

                for (Convo convo : pendingConvos) {
                    addOrUpdateConvo(convo);
                }
                pendingConvos.clear();

                // An empty server list opens ConvosActivity with no other number, leading straight
                // to a new conversation.
                if (convos.isEmpty()) {
                    openConvo(null, null);
                }

            } else {
                ApiErrorHandler.handle(getActivity(), result);
            }
        }
    }

    /*
     * This task is responsible for fetch the data needed to populate the items for the dashboard
     */
    private class LoadDashboardTask extends AsyncTask<Boolean, Void, JSONObject> {

        /**
         * Set from the execute parameter. true means only credits and numbers are refreshed, and
         * convos and lastNumber are left alone.
         */
        private boolean convoMode;

        @Override
        protected JSONObject doInBackground(Boolean... params) {

            // Each execute call in this fragment passes exactly one Boolean, so params[0] is
            // always present.
            convoMode = params[0];

            ApiRequest request = new ApiRequest("https://api.messaging-backend.example/dashboard");

            try {
                request.execute(HttpMethod.GET, getActivity());
            }
            catch(Exception error) {
                error.printStackTrace();
                return null;
            }

            if (isCancelled()) {
                return null;
            }

            return request.getResponse();
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            if (getActivity().isFinishing()) {
                return;
            }

            progressDialog.cancel();
            dashboardTask = null;

            // The preference defaults to true (show), so expired numbers are hidden only after the
            // user turns it off.
            Boolean hideExpired = !PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("show_expired", true);
            Log.d("DashboardFragment", "onPostExecute: hideExpired: "+hideExpired);

            if (result == null) {

                String message = getString(R.string.apierror);
                Log.d("DashboardFragment", message);
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                return;
            }

            String status = result.optString("status");
            if (status.equals("ok")) {

                // optInt yields 0 when the field is missing, which also triggers the low-credit
                // warning.
                credits = result.optInt("credits");

                JSONArray numbers = result.optJSONArray("numbers");
                JSONArray convoList = result.optJSONArray("convos");
                JSONArray expiredList = result.optJSONArray("expired");

                List<String> expiredNumberList = new ArrayList<String>();

                // With no numbers, an unclaimed account goes to ClaimNumberActivity and the
                // dashboard activity closes; a claimed one makes the host show another fragment.
                // Either way nothing else is processed.
                if (numbers.length() == 0) {
                    // No numbers so allow claim
                    boolean hasClaimed = result.optBoolean("has_claimed", false);
                    if (!hasClaimed) {
                        Intent intent = new Intent(getActivity(), ClaimNumberActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                    else {
                        ((DashboardActivity)getActivity()).showFragment(514, true, null, 512);
                    }
                    return;
                }

                // Copied into a list so that contains can be used while filtering numbers below.
                if (expiredList != null) {
                    for (int i = 0; i < expiredList.length(); i++) {
                        String number = expiredList.optString(i);
                        expiredNumberList.add(number);
                    }
                }

                // Check the number of credits. If there are less than 3 show a warning
                if (credits < 3) {
                    creditWarning.setVisibility(View.VISIBLE);
                }
                else {
                    creditWarning.setVisibility(View.GONE);
                }

                if (!convoMode) {

                    // optString returns an empty string when last_number is absent, so lastNumber
                    // is non-null from here on.
                    lastNumber = result.optString("last_number");

                    List<Convo> items = ConvoParser.parseMessages(convoList, hasContactPermission);
                    if (items != null) {
                        for (Convo convo : items) {
                            convos.add(convo);
                        }
                    }

                    convoAdapter.notifyDataSetChanged();
                    getActivity().runOnUiThread(new Runnable() {

                        public void run() {
                            contentView.setVisibility(View.VISIBLE);
                        }
                    });

                    // The title is set only when formatting returns a value.
                    final String title = NumberFormatter.formatNumber(lastNumber);
                    if (title != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                getActivity().setTitle(title);
                            }
                        });
                    }
                }

                // Queued incoming messages are merged after the server list in both modes.
                loaded = true;

                for (Convo convo : pendingConvos) {
                    addOrUpdateConvo(convo);
                }
                pendingConvos.clear();

                // Only the empty view is shown here; contentView stays as it was.
                if (convos.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                }

                // Collect the numbers to show, skipping expired ones when they are hidden
                int selectedIndex = -1;
                // selectedIndex counts only the numbers kept in ids, so it indexes ids, not
                // numbers. For example, with numbers [A, B, C], B hidden as expired and lastNumber
                // C, ids is [A, C] and selectedIndex is 1. It stays -1 when lastNumber is not
                // among the kept ids. Both go to the host's updateConversations.
                ArrayList<String> ids = new ArrayList<String>();
                if (numbers.length() > 0) {
                    int index = 0;
                    for (int i = 0; i < numbers.length(); i++) {

                        String id = numbers.optString(i);
                        if (hideExpired && expiredNumberList.contains(id)) {
                            Log.d("DashboardFragment", "onPostExecute: skipping expired number: "+id);
                        }
                        else {
                            // The match ignores case. lastNumber is non-null here, coming either
                            // from refresh or from optString above.
                            if (lastNumber.equalsIgnoreCase(id)) {
                                selectedIndex = index;
                            }
                            ids.add(id);
                            index++;
                        }
                    }
                }

                ((DashboardActivity) getActivity()).updateConversations(credits, ids, selectedIndex);
            }
            else {
                // Any non-ok status is handed to ApiErrorHandler, and no numbers or credits are
                // reported to the host.
                ApiErrorHandler.handle(getActivity(), result);
            }
        }
    }
}
