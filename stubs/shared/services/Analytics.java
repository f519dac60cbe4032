/*
 * Stand-in for the analytics service (not available here): writes to the Android log.
 */
package shared.services;

import android.app.Activity;
import android.util.Log;

/**
 * Logs each call at debug level under the tag Analytics, through one shared instance.
 */
public class Analytics {

    private static final Analytics INSTANCE = new Analytics();

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public void attach(Activity activity) {
        Log.d("Analytics", "attach " + activity);
    }

    public void detach(Activity activity) {
        Log.d("Analytics", "detach " + activity);
    }

    public void trackEvent(String event) {
        Log.d("Analytics", "event " + event);
    }

    public void trackScreen(String screen) {
        Log.d("Analytics", "screen " + screen);
    }
}
