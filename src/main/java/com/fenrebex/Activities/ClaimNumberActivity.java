/*
 * Builds its screen in code, as a bare ListView over CountryAdapter, so no layout file is used. A
 * click hands the row's country code to ClaimTask, which sends the claim off the main thread.
 * onPostExecute then sorts the answer: a failed request gives a toast, "ok" goes back to the
 * dashboard, and any other answer shows the backend's message.
 */
package com.fenrebex.Activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrebex.Misc.ApiErrorHandler;
import com.fenrebex.R;
import com.fenrebex.country.CountryAdapter;

import org.json.JSONObject;

import shared.services.ApiRequest;
import shared.services.HttpMethod;

/*
 * Lists the countries; picking one claims a number there and returns to the dashboard.
 */
public class ClaimNumberActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.claim_title);

        final CountryAdapter adapter = new CountryAdapter(this);
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        // The lambda captures the final adapter so that the clicked position resolves to its
        // country. Each click starts its own ClaimTask.
        listView.setOnItemClickListener((parent, view, position, id) ->
                new ClaimTask().execute(adapter.getItem(position).getCode()));
        setContentView(listView);
    }

    /*
     * This task claims a number in the given country.
     */
    private class ClaimTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {

            ApiRequest request = new ApiRequest(String.format("https://api.messaging-backend.example/numbers/claim/%s", params[0]));
            try {
                request.execute(HttpMethod.POST, ClaimNumberActivity.this);
            }
            catch(Exception error) {
                error.printStackTrace();
                // Every exception becomes null, which onPostExecute reports as the generic API
                // error toast.
                return null;
            }
            return request.getResponse();
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            // The task can outlive the screen. Once the activity is finishing, it shows no toast
            // or dialog and does not navigate.
            if (isFinishing()) {
                return;
            }

            if (result == null) {
                Toast.makeText(ClaimNumberActivity.this, R.string.apierror, Toast.LENGTH_SHORT).show();
            }
            else if (result.optString("status").equals("ok")) {
                Intent intent = new Intent(ClaimNumberActivity.this, DashboardActivity.class);
                // With CLEAR_TOP, a dashboard already in the task comes forward and the activities
                // above it are closed, rather than a second dashboard being stacked on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
            else {
                // A non-"ok" answer leaves the country list open, so the user can pick another
                // country.
                ApiErrorHandler.handle(ClaimNumberActivity.this, result);
            }
        }
    }
}
