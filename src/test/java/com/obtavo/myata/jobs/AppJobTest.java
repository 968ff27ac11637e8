/*
 * Exercises MainActivity's start-up jobs against the server replacements: the version check with
 * its deprecated and obsolete dialogs, the hourly settings upload, opening from a notification,
 * the share dialog and the first-start hints, plus the PhotoBrowser hint. checked clears the
 * stored version result and settles until it reappears, since that answer comes on other threads.
 * The @After hook returns the backend's version answer to its default, so one test's answer does
 * not carry into the next.
 */
package com.obtavo.myata.jobs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtavo.myata.AppTest;
import com.obtavo.myata.R;
import com.obtavo.myata.StartApp;
import com.obtavo.myata.activity.MainActivity;
import com.obtavo.myata.activity.PhotoBrowser;
import com.obtavo.myata.db.domain.vk.VkFeedItem;
import com.obtavo.myata.util.UserData;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.server.BackendServer;
import stubs.server.VkServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: version check, settings upload, notification intent, share-the-app dialog, hints. */
public class AppJobTest extends AppTest {

    @After
    public void versionsAsInTheFile() {
        BackendServer.answerVersion(null, null);
    }

    private static MainActivity main() throws Exception {
        return start(MainActivity.class, new Intent());
    }

    /** Starts the feed and waits for its version check, answered on OkHttp's own threads. */
    private static MainActivity checked() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(UserData.SHARED_PREFERENCES_DEFAULT, 0);
        // Removing actuality first makes its reappearance the signal that this start's check has
        // answered. Up to 100 settles are tried, after which the method returns in whatever state
        // the app is in.
        prefs.edit().remove("actuality").commit();
        MainActivity main = main();
        for (int i = 0; i < 100 && !prefs.contains("actuality"); i++) StartApp.settle();
        return main;
    }

    @Test
    public void deprecatedVersionDialogOncePerWeekObsoleteOneCannotBeLeft() throws Exception {
        checked();
        assertNull(ShadowDialog.getLatestDialog()); // 1.6.9 is actual

        BackendServer.answerVersion("1.6.9", "deprecated");
        MainActivity main = checked();
        Dialog deprecated = ShadowDialog.getLatestDialog();
        assertTrue(deprecated.isShowing());
        deprecated.findViewById(R.id.update_tv).performClick();
        Intent market = started(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("market://details?id=com.obtavo.myata", market.getDataString());
        deprecated.findViewById(R.id.dismiss_button).performClick();
        assertFalse(deprecated.isShowing());
        // Within the week a further check shows no new dialog, so the latest dialog is still the
        // dismissed instance.
        checked();
        assertSame(deprecated, ShadowDialog.getLatestDialog());

        BackendServer.answerVersion("1.6.9", "obsolete");
        checked();
        Dialog obsolete = ShadowDialog.getLatestDialog();
        assertNotSame(deprecated, obsolete);
        assertTrue(obsolete.isShowing());
        // The obsolete dialog cannot be cancelled and has no dismiss button, so the user cannot
        // leave it.
        assertFalse(shadowOf(obsolete).isCancelable());
        assertEquals(View.GONE, obsolete.findViewById(R.id.dismiss_button).getVisibility());
    }

    @Test
    public void settingsUploadedOnStartThenAtMostHourly() throws Exception {
        // Chosen group 1003 must reach the backend as this device's settings on the first start.
        UserData.setChosenGroups(new HashSet<>(Set.of(1003L)));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.settle();
        SharedPreferences prefs = controller.get().getSharedPreferences(UserData.SHARED_PREFERENCES_DEFAULT, 0);
        assertTrue(prefs.getLong("lastSendSettings", 0) > 0);
        assertEquals(List.of(1003), BackendServer.settings(UserData.deviceId()).get("chosen_groups"));

        long halfAnHourAgo = System.currentTimeMillis() - 1800_000;
        // Half an hour since the last send is under the hour, so the resume must not send, and the
        // stored time stays exactly as set.
        prefs.edit().putLong("lastSendSettings", halfAnHourAgo).commit();
        controller.pause().resume();
        StartApp.settle();
        assertEquals(halfAnHourAgo, prefs.getLong("lastSendSettings", 0));

        long anHourAgo = System.currentTimeMillis() - 3600_000;
        // A full hour ago is due, so the resume sends again and stores a newer time.
        prefs.edit().putLong("lastSendSettings", anHourAgo).commit();
        controller.pause().resume();
        StartApp.settle();
        assertTrue(prefs.getLong("lastSendSettings", 0) > anHourAgo);
    }

    @Test
    public void notificationOpensTitledFeedOfItsGroups() throws Exception {
        // Type, push id, title and a data string of GR-prefixed group ids make this a notification
        // intent. The push id is expected in the saved push stats and the groups in the feed's
        // groupIds.
        Intent push = new Intent().setType("com.obtavo.myata.notification_intent")
                .putExtra("com.obtavo.myata.notification_push_id", "push-7")
                .putExtra("com.obtavo.myata.notification_title", "Тики и кофе")
                .putExtra("com.obtavo.myata.notification_data", "GR1004,GR1006");
        MainActivity old = start(MainActivity.class, new Intent());
        MainActivity main = start(MainActivity.class, push);
        assertTrue(old.isFinishing()); // finish_activity closes the screens behind
        assertFalse(main.isFinishing());
        assertEquals("push-7", UserData.getAllSavedPushes().get(0).localPushId);
        Intent feed = started(main);
        assertArrayEquals(new long[]{1004, 1006}, feed.getLongArrayExtra("groupIds"));
        // The feed opened from the notification reads its groups without VK, as vkAllowed is
        // false.
        assertFalse(feed.getBooleanExtra("vkAllowed", true));

        MainActivity titled = start(MainActivity.class, feed);
        assertEquals("Тики и кофе", ((TextView) titled.findViewById(R.id.feedTitle)).getText().toString());
        Set<Long> sources = new HashSet<>();
        // The test expects the posts' source_id to be the negated group id, so groups 1004 and
        // 1006 appear as -1004 and -1006; ad items are left out.
        for (VkFeedItem item : titled.feed.items) if (!item.isAd()) sources.add(item.source_id);
        assertEquals(Set.of(-1004L, -1006L), sources);
    }

    @Test
    public void shareTheAppDialogAfterTwoMinutesSignedInSharesOnce() throws Exception {
        UserData.setVkToken("vk-token-maria", 103L);
        MainActivity main = main();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2)); // the app's timer
        StartApp.settle();
        main.feed.checkAndShowDistMessage(); // as when the 100th post is watched
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.Like_the_app), shadowOf(dialog).getTitle().toString());
        int shares = VkServer.shares(103);
        // The positive button is expected to share once for user 103 and mark the message shown,
        // so the next check opens no new dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertEquals(shares + 1, VkServer.shares(103));
        assertTrue(UserData.distMessageWasShown());
        main.feed.checkAndShowDistMessage();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void categoriesHintOnFirstStartOnlyThenNoWhatsNew() throws Exception {
        MainActivity main = main();
        assertEquals(View.VISIBLE, main.findViewById(R.id.hintLayout).getVisibility());
        // The what's-new view is expected to be absent from the layout, not merely gone, on a
        // first start.
        assertNull(main.findViewById(R.id.flWhatsNew));
        click(main, R.id.hintReadFeedButton);
        assertEquals(View.GONE, main.findViewById(R.id.hintLayout).getVisibility());
        main = main();
        assertEquals(View.GONE, main.findViewById(R.id.hintLayout).getVisibility());
        assertNull(main.findViewById(R.id.flWhatsNew));
    }

    @Test
    public void whatsNewAfterAnUpdateOnce() throws Exception {
        // Marking the categories hint as read makes this start look like one after an update,
        // which shows what's new instead.
        UserData.setCategoriesHintIsShown(); // read in the version before
        MainActivity main = main();
        main.findViewById(R.id.flWhatsNew).findViewById(R.id.hideHintButton).performClick();
        assertNull(main.findViewById(R.id.flWhatsNew));
        // After hiding, the view is removed, and a fresh start does not add it again.
        assertNull(main().findViewById(R.id.flWhatsNew));
    }

    @Test
    public void photoBrowserHintUntilFirstTouch() throws Exception {
        // Builds the photo URL from the backend address the tests use, taking an image from its
        // img path.
        String photo = System.getProperty("myata.backend.url").replace("/api", "/img/mint-400x300.png");
        Intent photos = new Intent().putStringArrayListExtra("photos", new ArrayList<>(List.of(photo)));
        PhotoBrowser browser = start(PhotoBrowser.class, photos);
        ViewGroup layout = (ViewGroup) browser.findViewById(R.id.mainLayout);
        int withHint = layout.getChildCount();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN on the wrapper removes the hint, leaving one child fewer, and the
        // next start remembers the removal.
        browser.findViewById(R.id.wrapper).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(withHint - 1, layout.getChildCount());
        browser = start(PhotoBrowser.class, photos);
        assertEquals(withHint - 1, ((ViewGroup) browser.findViewById(R.id.mainLayout)).getChildCount());
    }
}
