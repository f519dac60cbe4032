/*
 * Robolectric tests that launch DashboardActivity against the account held in backend.account and
 * check what the screen shows: the title, the conversation rows of the current number, the numbers
 * list, the credit warning, the empty view, the contacts permission flow, dialogs and toasts. A
 * test that needs a different account edits backend.account before calling launch(), then reads
 * views. After clicks, new intents or refreshes it calls settle() before asserting, so work
 * started by the screen has finished. Row text is checked with endsWith or contains, so only the
 * tail or a part of each row is pinned.
 */
package com.fenrebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.fenrebex.Activities.ClaimNumberActivity;
import com.fenrebex.Activities.DashboardActivity;
import com.fenrebex.Library.SwipeListView.SwipeListView;
import com.fenrebex.fragments.BuyCreditsFragment;
import com.fenrebex.fragments.DashboardFragment;
import com.fenrebex.messages.Convo;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class DashboardTest extends AppTest {

    /**
     * Every conversation assertion reads this SwipeListView with id listView, so a change of id or
     * view type shows up in all tests at once.
     */
    private static SwipeListView conversations(DashboardActivity activity) {
        return activity.findViewById(R.id.listView);
    }

    @Test
    public void dashboardShowsTheLastNumbersConversationsAndTheNumbers() {
        DashboardActivity activity = launch().get();

        // With the default account the screen opens on its last number, shown formatted in the
        // title.
        assertEquals("+1 212-555-0147", activity.getTitle().toString());
        List<String> rows = rows(conversations(activity));
        assertEquals(2, rows.size());
        // Row 0 is the newest conversation; its text ends with the other number, the date, an
        // arrow and the last message text.
        assertTrue(rows.get(0), rows.get(0).endsWith("+1 310-555-0188 | Dec 17 > | Yes, at 8"));
        // Five credits keep the warning hidden; lowCreditsWarningBuysOrEarns shows it with two,
        // and the exact threshold between them is not pinned here.
        assertEquals(View.GONE, activity.findViewById(R.id.creditWarningLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyLayout).getVisibility());
        assertEquals("Credits: 5", ((TextView) activity.findViewById(R.id.creditsText)).getText().toString());
        // Both numbers of the account appear, formatted, with the current one first.
        assertEquals(List.of("+1 212-555-0147", "+1 415-555-0123"), rows(activity.findViewById(R.id.numbersList)));
        // With READ_CONTACTS not granted and no rationale to show, launching requests the
        // permission at once; contactsRationaleOffersToAskAgain covers the rationale case.
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void newAccountClaimsANumberAndOneThatClaimedBeforeGetsScreen514() throws Exception {
        // An account with no numbers that has never claimed one is sent to ClaimNumberActivity and
        // the dashboard finishes.
        backend.account.put("numbers", new JSONArray()).put("has_claimed", false);
        DashboardActivity activity = launch().get();
        assertEquals(ClaimNumberActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Once has_claimed is true the claim screen still starts, but the dashboard stays open.
        backend.account.put("has_claimed", true);
        activity = launch().get();
        assertEquals(ClaimNumberActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pickingANumberLoadsItsConversationsAndExpiredOnesCanBeHidden() throws Exception {
        DashboardActivity activity = launch().get();
        ListView numbers = activity.findViewById(R.id.numbersList);
        // performItemClick(view, position, id) picks the second number; settle() lets its
        // conversations load before the title and rows are read.
        numbers.performItemClick(numbers.getChildAt(1), 1, 1);
        settle();

        assertEquals("+1 415-555-0123", activity.getTitle().toString());
        // Picking a number is recorded by the backend as last_number, so the next launch opens on
        // it.
        assertEquals(OLD, backend.account.getString("last_number"));
        List<String> rows = rows(conversations(activity));
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).endsWith("Sent from the old number"));
        TextView picked = numbers.getChildAt(1).findViewById(R.id.list_item_text_view);
        // The picked row is marked by a ColorDrawable background of highlight_bg; the cast fails
        // if the highlight ever uses another drawable.
        assertEquals(activity.getColor(R.color.highlight_bg), ((ColorDrawable) picked.getBackground()).getColor());

        // commit() writes synchronously, so the relaunch below already sees show_expired as false.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show_expired", false).commit();
        // last_number goes back to ME so the relaunch opens on that number; with expired numbers
        // hidden the list then holds only its formatted number.
        backend.account.put("last_number", ME);
        activity = launch().get();
        assertEquals(List.of("+1 212-555-0147"), rows(activity.findViewById(R.id.numbersList)));
    }

    @Test
    public void deletingConversationsRemovesTheirRowsThenShowsTheEmptyView() throws Exception {
        DashboardActivity activity = launch().get();
        SwipeListView list = conversations(activity);
        // left is the row count expected after each deletion, 1 then 0; child 0 is always deleted
        // because the list shrinks after each confirmed delete.
        for (int left = 1; left >= 0; left--) {
            list.getChildAt(0).findViewById(R.id.deleteButton).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Deletion happens only after the positive button of the confirmation dialog is
            // pressed.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            assertEquals(left, list.getAdapter().getCount());
        }
        // The backend's conversations for ME are empty too, so the deletes reached the server and
        // not only the adapter.
        assertEquals(0, backend.account.getJSONObject("messages").getJSONObject(ME).length());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyLayout).getVisibility());
    }

    @Test
    public void incomingMessageAddsOrUpdatesARowOrWaitsForTheList() {
        ActivityController<DashboardActivity> controller = launch();
        SwipeListView list = conversations(controller.get());
        // An incoming message arrives through newIntent with extras p (own number), o (other
        // number) and text; a number with no row yet adds a third row at index 2.
        controller.newIntent(new Intent().putExtra("p", ME).putExtra("o", "+13125550111").putExtra("text", "Hello"));
        settle();
        assertEquals(3, list.getAdapter().getCount());
        // The expected date part is built from the current date when the test runs.
        assertTrue(rows(list).get(2).endsWith("+1 312-555-0111 | " + new i.a.a.c_2().b(new java.util.Date()) + " > | Hello"));

        // While the list reloads, the message waits for it
        ((DashboardFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container)).refresh();
        // This message arrives while the refresh is still loading; after settle() the reloaded
        // list has two rows, because the +13125550111 row existed only on screen and never in
        // backend.account.
        controller.newIntent(new Intent().putExtra("p", ME).putExtra("o", ANN).putExtra("text", "Again"));
        settle();
        assertEquals(2, list.getAdapter().getCount());
        // The conversation that got the message moves to row 0, shows the new text, and its Convo
        // is flagged.
        assertTrue(rows(list).get(0).endsWith("Again"));
        assertTrue(((Convo) list.getAdapter().getItem(0)).isFlagged());
    }

    @Test
    public void contactNamesShowWhenContactsMayBeRead() {
        // Granting READ_CONTACTS and registering Contacts under ContactsContract.AUTHORITY makes
        // the app's contact lookups reach this provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(Contacts.class).create(info);

        List<String> rows = rows(conversations(launch().get()));
        assertTrue(rows.get(0), rows.get(0).contains("Ann Lee"));
        // A number with no matching contact keeps its formatted number.
        assertTrue(rows.get(1), rows.get(1).contains("+1 646-555-0199"));
    }

    @Test
    public void contactsRationaleOffersToAskAgain() {
        // With a rationale to show, launching shows a snackbar and requests nothing (asserted null
        // below) until its OK action is clicked.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        DashboardActivity activity = launch().get();
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());

        // The snackbar action view has the Material library's id, not one of the app's.
        TextView ok = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void lowCreditsWarningBuysOrEarns() throws Exception {
        // Two credits make the low-credit warning visible.
        backend.account.put("credits", 2);
        DashboardActivity activity = launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.creditWarningLayout).getVisibility());

        activity.findViewById(R.id.creditWarningEarnButton).performClick();
        // Earn with no offers only shows a toast.
        assertEquals("No offers are available", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.creditWarningBuyButton).performClick();
        // settle() lets the fragment transaction run before the container is read.
        settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BuyCreditsFragment);
    }

    /** The contacts: one person, Ann Lee. */
    public static class Contacts extends ContentProvider {

        /**
         * Returns a cursor with the caller's projection and one row holding "Ann Lee" only when
         * the URI's last segment equals ANN, else no rows; the row has one value, so
         * MatrixCursor.addRow throws for a projection of any other width.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getLastPathSegment().equals(ANN)) {
                cursor.addRow(new Object[]{"Ann Lee"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded, so queries can reach it.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not supported: insert gives null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
