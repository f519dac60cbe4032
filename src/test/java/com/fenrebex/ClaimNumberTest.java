/*
 * Follows a number claim from an account with no numbers. The dashboard opens the claim screen,
 * and every country row shows a flag. A refused country shows the backend's message and keeps the
 * screen open. An accepted one finishes it and reopens the dashboard, whose title is then the new
 * number.
 */
package com.fenrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenrebex.Activities.ClaimNumberActivity;
import com.fenrebex.Activities.DashboardActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ClaimNumberTest extends AppTest {

    @Test
    public void pickedCountryGivesANumberThatTheDashboardLoads() throws Exception {
        // With the numbers emptied and has_claimed false, the launched dashboard starts another
        // activity. Its intent builds the claim screen.
        backend.account.put("numbers", new JSONArray()).put("has_claimed", false);
        Intent claim = shadowOf(launch().get()).getNextStartedActivity();
        ClaimNumberActivity activity = Robolectric.buildActivity(ClaimNumberActivity.class, claim).setup().get();
        // The claim screen's content is a bare ListView, so it is the content view's first child.
        ListView countries = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("United States | +1", rows(countries).get(0));
        for (int i = 0; i < countries.getCount(); i++) {
            ImageView flag = countries.getAdapter().getView(i, null, countries).findViewById(R.id.flag_image_view);
            // The row's text is the failure message, so a missing flag names its country.
            assertNotNull(rows(countries).get(i), flag.getDrawable());
        }

        // Row 3 is refused with the backend's message. The activity stays open.
        countries.performItemClick(null, 3, 3);
        settle();
        assertEquals("No numbers available in FR", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());

        countries.performItemClick(null, 0, 0);
        settle();
        assertTrue(activity.isFinishing());
        // A successful claim started the dashboard. Building it from that intent and settling lets
        // it load the new number.
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), back.getComponent().getClassName());
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, back).setup().get();
        settle();
        assertEquals("+1 555-000-1000", dashboard.getTitle().toString());
    }
}
