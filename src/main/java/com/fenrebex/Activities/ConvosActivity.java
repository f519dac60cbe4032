/*
 * Loads the conversation's messages with a GET when the other number is known. For a new message
 * it waits until a number is typed. Every backend call goes through RequestTask, which builds its
 * URL from both numbers and sends each answer to done(), failed() or the out-of-credits exit. The
 * messages list is the adapter's data. Each change to it is made on the main thread and followed
 * by notifyDataSetChanged. Sending first shows a local Convo as pending, and the backend's version
 * replaces it when the answer is "ok".
 */
package com.fenrebex.Activities;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrebex.Helpers.NumberFormatter;
import com.fenrebex.Misc.ApiErrorHandler;
import com.fenrebex.R;
import com.fenrebex.messages.Convo;
import com.fenrebex.messages.ConvoParser;
import com.fenrebex.messages.MessageAdapter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import shared.services.ApiRequest;
import shared.services.HttpMethod;

/*
 * The messages between my number ("p") and another ("o", typed in when absent). Answers RESULT_OK
 * when the backend refuses a message for want of credits.
 */
public class ConvosActivity extends AppCompatActivity {

    private String myNumber;

    /**
     * Null for a new message until sendTyped fills it from toText. Each RequestTask reads it when
     * it is constructed.
     */
    private String otherNumber;

    /**
     * Shared with the adapter, so every add, set or remove here needs notifyDataSetChanged to be
     * shown.
     */
    private ArrayList<Convo> messages = new ArrayList<Convo>();

    private MessageAdapter adapter;

    private EditText toText;

    private EditText messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convos);

        Bundle extras = getIntent().getExtras();
        myNumber = extras.getString("p");
        otherNumber = extras.getString("o");
        String otherName = extras.getString("OtherName");

        toText = findViewById(R.id.toText);
        messageText = findViewById(R.id.messageText);
        adapter = new MessageAdapter(this, messages);
        ((ListView) findViewById(R.id.messageList)).setAdapter(adapter);
        findViewById(R.id.sendButton).setOnClickListener(view -> sendTyped());

        // No other number yet: the recipient field is shown, and nothing is fetched because the
        // URL needs that number.
        if (otherNumber == null) {
            toText.setVisibility(View.VISIBLE);
            setTitle(R.string.new_message);
            return;
        }
        setTitle(otherName != null ? otherName : NumberFormatter.formatNumber(otherNumber));

        // Only an "ok" answer reaches done(). The list stays empty on failure, because this task
        // does not override failed().
        new RequestTask(HttpMethod.GET, "messages") {
            @Override
            void done(JSONObject result) {
                List<Convo> items = ConvoParser.parseMessages(result.optJSONArray("messages"), false);
                // A null from the parser is skipped, and the adapter is still told to redraw.
                if (items != null) {
                    messages.addAll(items);
                }
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Takes the recipient before checking the text, so a typed number is fixed even when the
     * message is empty. For example, "+13125550111" with no text hides toText and sets the
     * formatted title, but sends nothing.
     */
    private void sendTyped() {
        String text = messageText.getText().toString();
        // Once otherNumber is set, this branch never runs again, so later sends go to the same
        // number.
        if (otherNumber == null) {
            if (TextUtils.isEmpty(toText.getText())) {
                return;
            }
            otherNumber = toText.getText().toString();
            toText.setVisibility(View.GONE);
            setTitle(NumberFormatter.formatNumber(otherNumber));
        }
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // A fresh Convo has no id, so sendMessage sends it without the "&id=" part.
        Convo message = new Convo();
        message.setAddress(otherNumber);
        message.setText(text);
        message.setCreatedAt(new Date());
        messages.add(message);
        messageText.setText("");
        sendMessage(message);
    }

    /*
     * Send a new message, or resend a failed one, which the backend then replaces.
     */
    public void sendMessage(final Convo message) {
        // The row shows as pending right away, before the request leaves.
        message.setState("pending");
        adapter.notifyDataSetChanged();

        // The text is URL-encoded because it travels in the query string. For example, "Hi there"
        // becomes "Hi%20there".
        String path = "send?text=" + Uri.encode(message.getText());
        // An id marks a resend of a message the backend already holds.
        if (message.getId() != null) {
            path += "&id=" + Uri.encode(message.getId());
        }
        new RequestTask(HttpMethod.POST, path) {
            @Override
            void done(JSONObject result) {
                // The local entry is swapped, at its own position, for the Convo built from the
                // answer's "message" object.
                messages.set(messages.indexOf(message), new Convo(result.optJSONObject("message")));
                adapter.notifyDataSetChanged();
            }

            @Override
            void failed() {
                // A failed message stays in the list, marked "failed", so it can be resent or
                // deleted later.
                message.setState("failed");
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    public void deleteMessage(final Convo message) {
        // A message without an id was never stored by the backend, so it is only removed locally.
        if (message.getId() == null) {
            messages.remove(message);
            adapter.notifyDataSetChanged();
            return;
        }
        // The row is removed only after the backend confirms. If the request fails, the message
        // stays.
        new RequestTask(HttpMethod.POST, "messages/" + Uri.encode(message.getId()) + "/delete") {
            @Override
            void done(JSONObject result) {
                messages.remove(message);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /*
     * A request about this conversation; done() gets an "ok" answer, failed() any other.
     */
    private abstract class RequestTask extends AsyncTask<Void, Void, JSONObject> {

        private HttpMethod method;

        private String url;

        /**
         * The URL is fixed here, from the numbers as they stand now. This is why sendTyped sets
         * otherNumber before sendMessage creates the task.
         */
        RequestTask(HttpMethod method, String path) {
            this.method = method;
            this.url = String.format("https://api.messaging-backend.example/convos/%s/%s/%s", myNumber, otherNumber, path);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            ApiRequest request = new ApiRequest(url);
            try {
                request.execute(method, ConvosActivity.this);
            }
            catch(Exception error) {
                error.printStackTrace();
                // Any exception becomes null, which onPostExecute treats as a failed request.
                return null;
            }
            return request.getResponse();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // A task can finish after the activity. Once it is finishing, no callback runs.
            if (isFinishing()) {
                return;
            }

            // A request that got no answer toasts and then calls failed(), so a pending message
            // turns "failed".
            if (result == null) {
                Toast.makeText(ConvosActivity.this, R.string.apierror, Toast.LENGTH_SHORT).show();
                failed();
            }
            else if (result.optString("status").equals("ok")) {
                done(result);
            }
            else if (result.optString("reason").equals("credits")) {
                // Out of credits: the dashboard opens Buy Credits
                setResult(RESULT_OK);
                finish();
            }
            else {
                ApiErrorHandler.handle(ConvosActivity.this, result);
                failed();
            }
        }

        abstract void done(JSONObject result);

        /**
         * A no-op by default. Only sendMessage overrides it.
         */
        void failed() {
        }
    }
}
