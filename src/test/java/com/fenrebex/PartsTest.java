/*
 * Robolectric tests of parts used without an activity, all built on the application context.
 * ActionAdapter rows are checked for their button text, enabled state, click listener and colour,
 * including a completed row reused for an open one. ItemAdapter rows are laid out in a real
 * ListView and scrolled, so most visible rows are recycled views. Events are posted through
 * SharedInstanceHolder.getInstance() to a registered Subscriber and read back from its fields.
 */
package com.fenrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrebex.events.FlagCountHolder;
import com.fenrebex.events.SharedInstanceHolder;
import com.fenrebex.events.ValueHolder;
import com.fenrebex.menu.MenuItem2;
import com.fenrebex.messages.ActionAdapter;
import com.fenrebex.selection.ItemAdapter;
import com.fenrebex.selection.ListItem;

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
        // A one-element array lets the lambda record the click, since lambdas can capture only
        // effectively final locals.
        boolean[] clicked = {false};
        // The two items differ in the fourth argument and the listener; the assertions show that
        // the second renders as completed.
        ActionAdapter adapter = new ActionAdapter(context, List.of(
                new MenuItem2("Invite a friend", "INVITE", true, false, view -> clicked[0] = true),
                new MenuItem2("Rate the app", "RATE", true, true, null)));
        FrameLayout parent = new FrameLayout(context);

        Button open = adapter.getView(0, null, parent).findViewById(R.id.actionItemButton);
        assertEquals("INVITE", open.getText().toString());
        assertTrue(open.isEnabled());
        open.performClick();
        assertTrue(clicked[0]);

        View doneRow = adapter.getView(1, null, parent);
        Button done = doneRow.findViewById(R.id.actionItemButton);
        assertEquals("COMPLETED!", done.getText().toString());
        assertFalse(done.isEnabled());
        // A completed row has a disabled button reading COMPLETED! in green.
        assertEquals(Color.GREEN, done.getCurrentTextColor());

        // A completed row recycled for an open action loses the green
        adapter.getView(0, doneRow, parent);
        assertEquals(open.getCurrentTextColor(), done.getCurrentTextColor());
    }

    @Test
    public void recycledListRowsKeepTheirLayoutAndHighlight() {
        Context context = RuntimeEnvironment.getApplication();
        ListItem[] items = new ListItem[40];
        for (int i = 0; i < items.length; i++) {
            // Items at i % 3 == 1 (1, 4, 7, ...) get 257 instead of 256, and their rows have three
            // children instead of two.
            items[i] = new ListItem(i, "Item " + i, i % 3 == 1 ? 257 : 256);
        }
        ItemAdapter adapter = new ItemAdapter(context, items, -1);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        // Measuring and laying out at 480x400 makes the ListView create child rows; scrolling by
        // 400 pixels moves the first visible position past 0, so the visible rows include recycled
        // views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 400);
        list.scrollListBy(400);
        // After setSelectedPosition(1), no visible row's text may use highlight_text.
        adapter.setSelectedPosition(1);

        int white = context.getColor(R.color.highlight_text);
        assertTrue(list.getFirstVisiblePosition() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            int position = list.getFirstVisiblePosition() + i;
            assertEquals(position % 3 == 1 ? 3 : 2, row.getChildCount());
            TextView text = row.findViewById(R.id.list_item_text_view);
            assertEquals("Item " + position, text.getText().toString());
            assertFalse(text.getCurrentTextColor() == white);
        }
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
        // The assertions come after unregister, so they pass only if both events were delivered
        // during post.
        SharedInstanceHolder.getInstance().unregister(subscriber);
        assertEquals(3, subscriber.value);
        assertEquals(2, subscriber.count);
    }
}
