/*
 * Starts the backend from the optional account file, launches DashboardActivity, and follows the
 * next started activity once if the dashboard finished. It then prints the title and the texts on
 * screen, and draws the decor view into a bitmap saved as PNG. NATIVE graphics mode makes the
 * drawing produce real pixels. The finally block stops the backend even when launching or saving
 * fails.
 */
package com.fenrebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fenrebex.Activities.DashboardActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.MessagingBackend;

/**
 * The start (see README): the backend replacement with the account of -Dfenrebex.account (a new
 * account when unset), and the app launched from DashboardActivity under Robolectric. Prints what
 * the screen shows and saves it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // An unset property or an empty path both give a new account.
        String account = System.getProperty("fenrebex.account", "");
        MessagingBackend backend = account.isEmpty() ? MessagingBackend.start((JSONObject) null) : MessagingBackend.start(new File(account));
        try {
            AppTest.countTasks();
            Activity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
            AppTest.settle();
            // Only one redirect is followed; an activity started by that second screen is not
            // launched.
            if (activity.isFinishing()) {
                System.out.println("DashboardActivity finished, started " + shadowOf(activity).peekNextStartedActivity());
                Class<? extends Activity> next = (Class<? extends Activity>) Class.forName(
                        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
                activity = Robolectric.buildActivity(next).setup().get();
                AppTest.settle();
            }
            View window = activity.getWindow().getDecorView();
            System.out.println("Activity: " + activity.getClass().getSimpleName());
            System.out.println("Title: " + activity.getTitle());
            // Each " | " separator becomes a line break with an indent, so every text prints on
            // its own line.
            System.out.println("Screen: " + AppTest.texts(window).replace(" | ", "\n  "));

            // The bitmap takes the decor view's size; Bitmap.createBitmap throws if the width or
            // height is 0.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // mkdirs lets FileOutputStream create the file; its false result when target already
            // exists is ignored.
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/start.png");
        } finally {
            backend.stop();
        }
    }
}
