/*
 * Robolectric tests of recovering from VK errors and of logging in and out. A failing request
 * starts CaptchaActivity or VkConnector from the application context. The test plays the user's
 * part there and checks that the original request is repeated and its result shown. startedByApp
 * takes the next activity started on the application context and checks its class, and sid reads
 * the captcha id from its VkError extra. commentAsCaptchaUser sends a comment as user 104, for
 * whom the stub server asks a captcha. count, open, send and vk come from CommentsJobTest and read
 * the stub server's comments. find and groupFeed serve the login tests.
 */
package com.obtavo.myata.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.obtavo.myata.AppTest;
import com.obtavo.myata.R;
import com.obtavo.myata.StartApp;
import com.obtavo.myata.activity.CaptchaActivity;
import com.obtavo.myata.activity.CommentsActivity;
import com.obtavo.myata.activity.LoginActivity;
import com.obtavo.myata.activity.MainActivity;
import com.obtavo.myata.activity.view.VkWallPostCell;
import com.obtavo.myata.db.domain.response.VkError;
import com.obtavo.myata.util.UserData;
import com.obtavo.myata.util.vk.VkConnector;
import com.vk.sdk.VKSdk;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import stubs.server.VkServer;

import static com.obtavo.myata.StartApp.visibleTexts;
import static com.obtavo.myata.jobs.CommentsJobTest.count;
import static com.obtavo.myata.jobs.CommentsJobTest.open;
import static com.obtavo.myata.jobs.CommentsJobTest.send;
import static com.obtavo.myata.jobs.CommentsJobTest.vk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 14: a captcha asked by VK is answered on CaptchaActivity and the request repeated; a bad token
 * is renewed through VkConnector's web login and the request repeated. Job 2: logging in from an
 * action that needs a token continues that action; logging out from the main menu.
 */
public class VkErrorsJobTest extends AppTest {

    /** The activity the app started from its application context (VkR's error handling does so). */
    static Intent startedByApp(Class<?> type) {
        // getNextStartedActivity takes the intent out of the queue, so each call sees the next
        // one; when nothing was started, getComponent throws on the null intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static String sid(Intent intent) {
        // A missing extra makes the cast yield null and the field read throw.
        return ((VkError) intent.getSerializableExtra("captcha_error")).captcha_sid;
    }

    /** User 104 gets a captcha for each comment. */
    static CommentsActivity commentAsCaptchaUser(String text) throws Exception {
        UserData.setVkToken("vk-token-oleg", 104L);
        CommentsActivity comments = open(-1003, 18);
        send(comments, text);
        return comments;
    }

    @Test
    public void answeredCaptchaRepeatsTheCommentWithTheCode() throws Exception {
        int before = count(-1003, 18);
        // A nanoTime suffix keeps the text unique, so its presence in wall.getComments proves this
        // run's comment arrived. Until the captcha is answered the count stays the same.
        String text = "captcha " + System.nanoTime();
        CommentsActivity comments = commentAsCaptchaUser(text);
        assertEquals(before, count(-1003, 18));
        Intent intent = startedByApp(CaptchaActivity.class);
        // key is what the stub server expects for this sid. The code is typed with spaces around
        // it, and the count going up by one shows it was still accepted.
        String key = VkServer.captchaKey(sid(intent));
        ActivityController<CaptchaActivity> controller = Robolectric.buildActivity(CaptchaActivity.class, intent).setup();
        controller.recreate(); // the device is turned while the captcha shows
        CaptchaActivity captcha = controller.get();
        assertFalse(captcha.isFinishing());
        ((EditText) captcha.findViewById(R.id.enterCode)).setText(" " + key + " ");
        click(captcha, R.id.sendCaptcha);
        assertTrue(captcha.isFinishing());
        assertEquals(before + 1, count(-1003, 18));
        assertTrue(vk("wall.getComments", "owner_id=-1003&post_id=18").contains(text));
        assertTrue(visibleTexts(comments).contains(text));
    }

    @Test
    public void emptyCaptchaCodeIsNotSentAndCancelFailsTheComment() throws Exception {
        int before = count(-1003, 18);
        CommentsActivity comments = commentAsCaptchaUser("never sent");
        Intent intent = startedByApp(CaptchaActivity.class);
        String sid = sid(intent);
        String key = VkServer.captchaKey(sid);
        CaptchaActivity captcha = start(CaptchaActivity.class, intent);
        // With an empty field, send leaves the captcha open, and the stub still holds the same key
        // for the sid.
        click(captcha, R.id.sendCaptcha);
        assertFalse(captcha.isFinishing());
        assertEquals(key, VkServer.captchaKey(sid));

        // Cancel finishes the captcha and fails the comment with a toast. The send button is
        // enabled again, the typed text is kept and no comment is added.
        click(captcha, R.id.cancelCaptcha);
        assertTrue(captcha.isFinishing());
        assertEquals(comments.getString(R.string.unable_to_send_comment), ShadowToast.getTextOfLatestToast());
        assertTrue(comments.findViewById(R.id.sendComment).isEnabled());
        assertEquals("never sent", ((EditText) comments.findViewById(R.id.commentTextArea)).getText().toString());
        assertEquals(before, count(-1003, 18));
    }

    @Test
    public void badTokenIsRenewedByWebLoginAndTheRequestRepeated() throws Exception {
        // The expired token makes loading the comments fail into VkConnector, and user 102's login
        // is ready to renew it.
        UserData.setVkToken("expired-token", 101L);
        vkUser(102, "vk-token-ivan");
        CommentsActivity comments = open(-1001, 1);
        assertFalse(visibleTexts(comments).contains("А если без рома?"));
        VkConnector connector = start(VkConnector.class, startedByApp(VkConnector.class));
        WebView web = connector.findViewById(R.id.vkWebView);
        // Robolectric's WebView loads nothing: the sign-in page's redirect is fetched here.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // With redirects off, the Location header holds the redirect target. Passing it to
        // shouldOverrideUrlLoading must return true, and the token for 102 is stored.
        page.setInstanceFollowRedirects(false);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
        StartApp.settle();
        // After renewal the connector finishes and the repeated request shows the comment.
        assertEquals("vk-token-ivan", UserData.vkToken());
        assertEquals(Long.valueOf(102), UserData.userId());
        assertTrue(connector.isFinishing());
        assertTrue(visibleTexts(comments).contains("А если без рома?"));
    }

    /**
     * A depth-first, pre-order search that checks the view itself before its children. It returns
     * the first match, or null when no view in the tree has the type.
     */
    static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static MainActivity groupFeed() throws Exception {
        // Opens a feed for the single group 1001 through the feedTitle and groupIds extras.
        return start(MainActivity.class, new Intent().putExtra("feedTitle", "Мохито").putExtra("groupIds", new long[]{1001}));
    }

    @Test
    public void commentWhileLoggedOutLogsInThenOpensTheComments() throws Exception {
        // With no token, tapping comment logs in as user 103 first. The tap then goes on to start
        // CommentsActivity for source -1001; the 0 default makes a missing extra fail.
        vkUser(103, "vk-token-maria");
        MainActivity main = groupFeed();
        VkWallPostCell cell = find(main.getWindow().getDecorView(), VkWallPostCell.class);
        assertNotNull(cell);
        cell.findViewById(R.id.commentButton).performClick();
        StartApp.settle();
        assertEquals("vk-token-maria", UserData.vkToken());
        Intent opened = started(main);
        assertEquals(CommentsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(-1001, opened.getLongExtra("source_id", 0));
    }

    @Test
    public void loginFromTheMenuThenLogoutForgetsTheUser() throws Exception {
        vkUser(101, "vk-token-anna");
        MainActivity main = groupFeed();
        // Tapping the user row logs in with user 101's token. The feed reloads from "-1001_1" and
        // the user's name is shown.
        click(main, R.id.currentUserLayout);
        assertEquals("vk-token-anna", UserData.vkToken());
        assertEquals("-1001_1", main.feed.items.get(0).combinedId); // the feed starts over from VK's first page
        assertEquals("Анна Смирнова", ((TextView) main.findViewById(R.id.currentUserName)).getText().toString());
        // Logout clears the token and the SDK's login and starts LoginActivity with
        // show_login_screen set. It also finishes the main activity.
        click(main, R.id.logoutVkButton);
        assertNull(UserData.vkToken());
        assertFalse(VKSdk.isLoggedIn());
        Intent login = started(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("show_login_screen", false));
        assertTrue(main.isFinishing());
    }
}
