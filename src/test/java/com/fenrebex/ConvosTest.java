/*
 * Covers the conversation screen. It opens a conversation from the dashboard and sends while out
 * of credits, which ends on Buy Credits. It also sends to a typed number, and a message the
 * backend cannot deliver. The rest covers resending or deleting failed messages, and saving a
 * picture message. Each test opens ConvosActivity from an intent and settles, so the GET of the
 * messages has finished. The tests then check both the shown rows and the backend's stored account
 * JSON.
 */
package com.fenrebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.fenrebex.Activities.ConvosActivity;
import com.fenrebex.Activities.DashboardActivity;
import com.fenrebex.Library.SwipeListView.SwipeListView;
import com.fenrebex.fragments.BuyCreditsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

public class ConvosTest extends AppTest {

    /**
     * Settling here lets the messages request finish before the test reads the list.
     */
    private ConvosActivity open(Intent intent) {
        ConvosActivity activity = Robolectric.buildActivity(ConvosActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private ConvosActivity open(String other) {
        // Always from ME. The other number is the one given.
        return open(new Intent(RuntimeEnvironment.getApplication(), ConvosActivity.class).putExtra("p", ME).putExtra("o", other));
    }

    private static ListView messages(Activity activity) {
        return activity.findViewById(R.id.messageList);
    }

    private static void type(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.messageText)).setText(text);
        // Sets the text and clicks send. Callers settle afterwards to wait for the request.
        activity.findViewById(R.id.sendButton).performClick();
    }

    @Test
    public void rowOpensItsConversationWhichAsksForCreditsWhenNoneAreLeft() throws Exception {
        DashboardActivity dashboard = launch().get();
        SwipeListView list = dashboard.findViewById(R.id.listView);
        // The first row of the dashboard's list is the conversation with ANN. It is started for a
        // result, so the dashboard can react to RESULT_OK.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(ME, intent.getStringExtra("p"));
        assertEquals(ANN, intent.getStringExtra("o"));

        ConvosActivity convo = open(intent);
        // The title is the formatted other number, and the backend holds two messages for this
        // conversation.
        assertEquals("+1 310-555-0188", convo.getTitle().toString());
        List<String> rows = rows(messages(convo));
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Are we still on for tonight? | Thu, Dec 17, "));

        // With no credits left, the send is refused for credits. The screen finishes with
        // RESULT_OK.
        backend.account.put("credits", 0);
        type(convo, "See you");
        settle();
        assertTrue(convo.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(convo).getResultCode());
        // Passing that result to the dashboard switches its container to Buy Credits.
        shadowOf(dashboard).receiveResult(intent, Activity.RESULT_OK, null);
        settle();
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BuyCreditsFragment);
    }

    @Test
    public void newMessageGoesToATypedNumberAndCostsACredit() throws Exception {
        DashboardActivity dashboard = launch().get();
        dashboard.findViewById(R.id.newmessagebtn).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        // The new-message button starts the screen with no other number, so the recipient field is
        // used.
        assertEquals(null, intent.getStringExtra("o"));

        ConvosActivity convo = open(intent);
        ((EditText) convo.findViewById(R.id.toText)).setText("+13125550111");
        type(convo, "Hi Bob");
        TextView status = messages(convo).getAdapter().getView(0, null, messages(convo)).findViewById(R.id.statusText);
        // Read before settling: the row already shows the pending state, because sendMessage sets
        // it before the request leaves.
        assertEquals("Sending...", status.getText().toString());
        settle();

        assertEquals("+1 312-555-0111", convo.getTitle().toString());
        status = messages(convo).getAdapter().getView(0, null, messages(convo)).findViewById(R.id.statusText);
        assertEquals("Delivered", status.getText().toString());
        assertEquals(convo.getColor(R.color.green_black_dark), status.getCurrentTextColor());
        // A delivered message costs one credit, taking the count from 5 to 4. The backend stores
        // it under ME, then the recipient.
        assertEquals(4, backend.account.getInt("credits"));
        assertEquals("Hi Bob", backend.account.getJSONObject("messages").getJSONObject(ME)
                .getJSONArray("+13125550111").getJSONObject(0).getString("text"));
    }

    @Test
    public void messageTheBackendCannotDeliverShowsItsErrorAndStaysFailed() throws Exception {
        // The backend cannot deliver to this number. The error dialog shows, and the row ends as
        // "Not Delivered".
        ConvosActivity convo = open("12345");
        type(convo, "Hello");
        settle();
        assertEquals("Cannot deliver to 12345", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(rows(messages(convo)).get(0).endsWith("Not Delivered"));
        // A failed send costs nothing: the credits stay at 5.
        assertEquals(5, backend.account.getInt("credits"));
    }

    @Test
    public void failedMessageIsResentOrDeleted() throws Exception {
        JSONArray stored = backend.account.getJSONObject("messages").getJSONObject(ME).getJSONArray(PIC);
        // Appends a copy of the second stored message with id "b3" and new text. The conversation
        // then has three rows.
        stored.put(new JSONObject(stored.getJSONObject(1).toString()).put("id", "b3").put("text", "Second try"));
        ConvosActivity convo = open(PIC);
        ListView list = messages(convo);

        // Retry on row 1, then dialog item 0, resends it. The row becomes "Delivered", and the
        // backend's third stored message is "Nice picture", delivered.
        list.getAdapter().getView(1, null, list).findViewById(R.id.imageRetry).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        assertTrue(rows(list).get(1).endsWith("Delivered"));
        assertEquals("Nice picture", stored.getJSONObject(2).getString("text"));
        assertEquals("delivered", stored.getJSONObject(2).getString("state"));

        // The appended copy also shows its retry button.
        View retry = list.getAdapter().getView(2, null, list).findViewById(R.id.imageRetry);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        // Dialog item 1 deletes it. Both the list and the backend's store drop back to 2 messages.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, stored.length());
    }

    @Test
    public void pictureShowsInsteadOfTextAndSavesToPictures() {
        ConvosActivity convo = open(PIC);
        // The first message of this conversation is a picture. Its text line is hidden and the
        // image has a drawable.
        View row = messages(convo).getAdapter().getView(0, null, messages(convo));
        assertEquals(View.GONE, row.findViewById(R.id.messageLineText).getVisibility());
        ImageView image = (ImageView) ((ViewGroup) row.findViewById(R.id.message_imageview_container)).getChildAt(0);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());

        ContextMenuBuilder menu = new ContextMenuBuilder(convo);
        image.createContextMenu(menu);
        assertEquals("Save image", menu.getItem(0).getTitle().toString());
        // Without the storage permission, "Save image" only asks for it.
        menu.performIdentifierAction(0, 0);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(convo).getLastRequestedPermission().requestedPermissions);

        shadowOf(convo.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once granted, the same menu item writes one PNG to Pictures, named after the other
        // number's digits and two numbers.
        menu.performIdentifierAction(0, 0);
        File[] saved = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("16465550199-\\d+-\\d+\\.png"));
    }
}
