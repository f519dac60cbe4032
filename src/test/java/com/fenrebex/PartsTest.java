package com.fenrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;
import android.widget.FrameLayout;

import com.fenrebex.events.FlagCountHolder;
import com.fenrebex.events.SharedInstanceHolder;
import com.fenrebex.events.ValueHolder;
import com.fenrebex.menu.MenuItem2;
import com.fenrebex.messages.ActionAdapter;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    public void actionItemsShowTheirActionOrThatTheyAreCompleted() {
        Context context = RuntimeEnvironment.getApplication();
        boolean[] clicked = {false};
        ActionAdapter adapter = new ActionAdapter(context, List.of(
                new MenuItem2("Invite a friend", "INVITE", true, false, view -> clicked[0] = true),
                new MenuItem2("Rate the app", "RATE", true, true, null)));
        FrameLayout parent = new FrameLayout(context);

        Button open = adapter.getView(0, null, parent).findViewById(R.id.actionItemButton);
        assertEquals("INVITE", open.getText().toString());
        assertTrue(open.isEnabled());
        open.performClick();
        assertTrue(clicked[0]);

        Button done = adapter.getView(1, null, parent).findViewById(R.id.actionItemButton);
        assertEquals("COMPLETED!", done.getText().toString());
        assertFalse(done.isEnabled());
        assertEquals(Color.GREEN, done.getCurrentTextColor());
    }

    public static class Subscriber {
        int value;
        int count;

        @Subscribe
        public void onValue(ValueHolder holder) {
            value = holder.getValue();
        }

        @Subscribe
        public void onFlagCount(FlagCountHolder holder) {
            count = holder.getCount();
        }
    }

    @Test
    public void eventsReachTheSubscribersOfTheSharedBus() {
        Subscriber subscriber = new Subscriber();
        SharedInstanceHolder.getInstance().register(subscriber);
        SharedInstanceHolder.getInstance().post(new ValueHolder(3));
        SharedInstanceHolder.getInstance().post(new FlagCountHolder("unread", true, 2));
        SharedInstanceHolder.getInstance().unregister(subscriber);
        assertEquals(3, subscriber.value);
        assertEquals(2, subscriber.count);
    }
}
