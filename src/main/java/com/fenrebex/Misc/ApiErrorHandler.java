package com.fenrebex.Misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.text.TextUtils;

import com.fenrebex.R;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers for the backend's answers: its dates, its error messages, and dp to pixels.
 */
public class ApiErrorHandler {

    /**
     * Parses the backend's created_at, "yyyy-MM-dd HH:mm:ss" in UTC. Returns null when it can't.
     */
    public static Date parseDate(String value) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /*
     * Show the error message of a backend answer whose status is not "ok".
     */
    public static void handle(Activity activity, JSONObject result) {
        String message = result.optString("message");
        if (TextUtils.isEmpty(message)) {
            message = activity.getString(R.string.apierror);
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
