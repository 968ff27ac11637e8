/*
 * Runs the app under Robolectric with native graphics. The server replacements start once per
 * class, the launcher intent builds LoginActivity through setup, and settle drains the main looper
 * and the AsyncTask pool before the screen is read. settle, visibleTexts and screenshot are public
 * static so that the test classes call them directly.
 */
package com.obtavo.myata;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtavo.myata.activity.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.server.Servers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (scripts/start.sh): starts the server replacements, then the app as Android
 * does, prints the visible texts of the launcher's screen and writes its screenshot. Left out of
 * the test run; its helpers serve the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @BeforeClass
    public static void startServers() {
        Servers.start();
    }

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        settle();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : visibleTexts(activity)) {
            System.out.println("  " + text);
        }
        System.out.println("Screenshot: " + screenshot(activity, "screen").getAbsolutePath());
    }

    /** Runs the main looper until the background requests (AsyncTasks) have answered and nothing is left. */
    public static void settle() throws InterruptedException {
        // Counts consecutive rounds that found the looper idle and no AsyncTask running. Six in a
        // row end the wait; 400 rounds of 25 ms cap it near ten seconds, after which it returns
        // without failing.
        int quiet = 0;
        for (int i = 0; i < 400 && quiet < 6; i++) {
            // Idleness is read before idle() runs queued work, so any round that had something to
            // do resets the count to zero.
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle()
                    && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
            shadowOf(Looper.getMainLooper()).idle();
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(25);
        }
    }

    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * A hidden view ends the walk for its whole subtree, so texts inside a gone parent are left
     * out; empty texts are skipped too.
     */
    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    public static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 480 by 800 pixels, so the picture has
        // the same size in every run. The PNG goes to target/ relative to the working directory
        // and overwrites a file of the same name.
        int width = 480;
        int height = 800;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
