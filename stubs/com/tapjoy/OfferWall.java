/*
 * Stand-in for the offer wall of the ad service (not available here): it says that no offers can
 * be shown.
 */
package com.tapjoy;

import android.app.Activity;
import android.widget.Toast;

public class OfferWall {

    public static void show(Activity activity) {
        Toast.makeText(activity, "No offers are available", Toast.LENGTH_SHORT).show();
    }
}
