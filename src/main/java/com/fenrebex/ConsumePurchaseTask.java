/*
 * Callers must call setActivity and setPurchase, then execute with the purchase's JSON as the
 * first parameter and its signature as the second. The POST runs off the main thread. The answer
 * then produces a toast with the credits, a generic error toast, or the backend's error dialog.
 */
package com.fenrebex;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.fenrebex.Misc.ApiErrorHandler;
import com.fenrebex.error.Purchase;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

import shared.services.ApiRequest;
import shared.services.HttpMethod;

/*
 * Hands a finished purchase (its JSON and signature) to the backend, which adds its credits.
 */
public class ConsumePurchaseTask extends AsyncTask<String, Void, JSONObject> {

    private Activity activity;

    private Purchase purchase;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    @Override
    protected JSONObject doInBackground(String... params) {

        // Both values are URL-encoded because they go into the query string. Raw JSON holds quotes
        // and braces.
        ApiRequest request = new ApiRequest(String.format("https://api.messaging-backend.example/purchase?data=%s&signature=%s",
                Uri.encode(params[0]), Uri.encode(params[1])));
        try {
            request.execute(HttpMethod.POST, activity);
        }
        catch(Exception error) {
            // Failures are recorded with Crashlytics. The null result then becomes the generic
            // error toast.
            FirebaseCrashlytics.getInstance().recordException(error);
            return null;
        }
        return request.getResponse();
    }

    @Override
    protected void onPostExecute(JSONObject result) {

        // Requires setActivity to have been called. Results for a finishing activity are dropped.
        if (activity.isFinishing()) {
            return;
        }

        if (result == null) {
            Toast.makeText(activity, R.string.apierror, Toast.LENGTH_SHORT).show();
        }
        else if (result.optString("status").equals("ok")) {
            // Requires setPurchase to have been called. This line is the only one that reads the
            // purchase.
            Log.d("ConsumePurchaseTask", "consumed " + purchase.getOriginalJson());
            // Shows the "credits" value from the answer. With 5 credits and a 5-credit package,
            // the toast reads "Credits: 10".
            Toast.makeText(activity, activity.getString(R.string.credits, result.optInt("credits")), Toast.LENGTH_SHORT).show();
        }
        else {
            ApiErrorHandler.handle(activity, result);
        }
    }
}
