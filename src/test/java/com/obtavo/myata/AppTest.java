package com.obtavo.myata;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.obtavo.myata.db.dao.DatabaseHelper;
import com.vk.sdk.VKSdk;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubs.server.Servers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app: the server replacements are up before the application is
 * created, and what the app keeps in static fields is reset after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServers() {
        Servers.start();
    }

    @After
    public void resetStatics() {
        VKSdk.logout();
        System.clearProperty("myata.vk.user_id");
        System.clearProperty("myata.vk.access_token");
        DatabaseHelper.releaseHelper();
    }

    /** Names a user of the VK replacement for the sign-in stand-in (see stubs/data/users.json). */
    protected static void vkUser(long id, String token) {
        System.setProperty("myata.vk.user_id", String.valueOf(id));
        System.setProperty("myata.vk.access_token", token);
    }

    protected static <A extends Activity> A start(Class<A> type, Intent intent) throws InterruptedException {
        A activity = Robolectric.buildActivity(type, intent).setup().get();
        StartApp.settle();
        return activity;
    }

    protected static void click(Activity activity, int id) throws InterruptedException {
        View view = activity.findViewById(id);
        view.performClick();
        StartApp.settle();
    }

    /** Runs the step while nothing answers at the server address the property names. */
    protected static <T> T offline(String property, Callable<T> step) throws Exception {
        return at(property, "http://127.0.0.1:1/", step);
    }

    /** Runs the step with the server address the property names pointed at the given one. */
    protected static <T> T at(String property, String url, Callable<T> step) throws Exception {
        String was = System.getProperty(property);
        System.setProperty(property, url);
        try {
            return step.call();
        } finally {
            System.setProperty(property, was);
        }
    }

    /** The activity the given one started last, or null. */
    protected static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
