/*
 * Base for the app's Robolectric tests. Before each test, it counts AsyncTasks and starts the
 * backend from stubs/account.json; afterwards it stops the backend. settle() is the sync point the
 * tests call after any step that starts a request. It returns once the background count is zero
 * and the main looper is idle. rows() and texts() flatten list rows into strings, so assertions
 * can compare plain text.
 */
package com.fenrebex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrebex.Activities.DashboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import backend.MessagingBackend;

/** Runs the app against the backend replacement, started with the account of stubs/account.json. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String ME = "+12125550147";
    protected static final String OLD = "+14155550123";
    protected static final String ANN = "+13105550188";
    protected static final String PIC = "+16465550199";

    /**
     * Each test gets a fresh backend. Tests change its account JSON directly to set up cases.
     */
    protected MessagingBackend backend;

    /** Background tasks not yet finished: AsyncTasks run on a pool that counts them. */
    private static final AtomicInteger running = new AtomicInteger();
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    /**
     * Sends every AsyncTask through the pool. The count rises before a task is queued and falls in
     * finally, so it also falls when a task throws.
     */
    public static void countTasks() {
        // The count and the pool are static, so they are shared by all tests. This method runs
        // again before each test.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    @Before
    public void startBackend() throws Exception {
        countTasks();
        backend = MessagingBackend.start(new File("stubs/account.json"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected ActivityController<DashboardActivity> launch() {
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        // Lets the dashboard's first requests finish before the test looks at it.
        settle();
        return controller;
    }

    /** Runs the main looper until no background task is left and nothing more is posted. */
    public static void settle() {
        // Up to 500 rounds, each sleeping 20 ms of real time, which gives about 10 seconds before
        // the AssertionError. Each round also moves the main looper's clock 20 ms, so delayed
        // posts run.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Both checks are needed. The count covers work still on the pool, and the idle check
            // covers results posted back to the main thread.
            if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("the app did not settle");
    }

    /** The shown texts of a list's rows, one string a row. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null view builds a fresh row each time, independent of what is on
            // screen.
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    public static String texts(View view) {
        // Hidden views count as empty, so GONE fields such as a hidden text line never appear.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        // Views that are neither TextViews nor ViewGroups, such as images, yield "". Non-empty
        // child texts are joined with " | ". For example, a row with "Package of 2 credits" and
        // "$0.99" gives "Package of 2 credits | $0.99".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = texts(((ViewGroup) view).getChildAt(i));
            if (!child.isEmpty()) {
                text.append(text.length() > 0 ? " | " : "").append(child);
            }
        }
        return text.toString();
    }
}
