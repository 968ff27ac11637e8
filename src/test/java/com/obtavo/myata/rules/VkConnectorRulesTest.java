/*
 * Starts VkConnector with a stale token for user 101, a code-5 VkError and a request code, then
 * hands candidate URLs straight to the web view client's shouldOverrideUrlLoading. redirect finds
 * the WebView through its id and returns the client's answer, so no page is loaded. The tests
 * check the side effects: the stored token, whether the connector finishes, which activity it
 * starts, and the finish broadcast.
 */
package com.obtavo.myata.rules;

import android.content.Intent;
import android.webkit.WebView;

import com.obtavo.myata.AppTest;
import com.obtavo.myata.R;
import com.obtavo.myata.activity.LoginActivity;
import com.obtavo.myata.activity.MainActivity;
import com.obtavo.myata.db.domain.response.VkError;
import com.obtavo.myata.util.UserData;
import com.obtavo.myata.util.vk.VkConnector;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * VkConnector's reading of the sign-in page's redirects, in the re-login mode VkR starts it in (a
 * request failed with code 5): only the redirect page's token is taken; a refusal, a cancel or a
 * redirect it can't read logs out and returns to the login screen.
 */
public class VkConnectorRulesTest extends AppTest {

    private static VkConnector relogin() throws InterruptedException {
        UserData.setVkToken("stale-token", 101L);
        VkError error = new VkError();
        error.error_code = 5;
        error.captcha_sid = "relogin";
        return start(VkConnector.class, new Intent().putExtra("captcha_error", error).putExtra("vk_login_code", 10000));
    }

    private static boolean redirect(VkConnector connector, String url) {
        WebView web = connector.findViewById(R.id.vkWebView);
        // Robolectric's shadow exposes the client the activity installed, so each URL is handled
        // as if the page had redirected to it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void refusedCancelledOrUnreadableLoginLogsOutToTheLoginScreen() throws Exception {
        // A main screen is opened first so the finish broadcast has a screen to close.
        MainActivity feed = start(MainActivity.class, new Intent());
        // The cases are two refusals (the description raw and percent-encoded), a cancel, and a
        // token page whose user_id is not a number.
        for (String url : new String[]{
                "http://oauth.vk.com/blank.html#error=access_denied&error_description=User denied your request",
                "http://oauth.vk.com/blank.html#error=access_denied&error_description=User%20denied%20your%20request",
                "https://oauth.vk.com/authorize?cancel=1",
                "http://oauth.vk.com/blank.html#access_token=vk-token-ivan&expires_in=0&user_id=ivan"}) {
            VkConnector connector = relogin();
            redirect(connector, url);
            // Every case logs out, so the stale token is gone.
            assertNull(url, UserData.vkToken());
            assertTrue(url, connector.isFinishing());
            Intent login = started(connector);
            assertEquals(url, LoginActivity.class.getName(), login.getComponent().getClassName());
            assertTrue(login.getBooleanExtra("show_login_screen", false));
            assertEquals("com.obtavo.myata.finish_activity",
                    shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
            // Broadcasts are cleared each round, so get(0) is always the current case's broadcast.
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        }
        assertTrue(feed.isFinishing()); // the broadcast closed the screen behind
    }

    @Test
    public void tokenOutsideTheRedirectPageIsNotTaken() throws Exception {
        // Both URLs carry a token in the fragment, but one is on another host and the other is on
        // the authorize path instead of the blank page.
        for (String url : new String[]{"http://pages.example/blank.html#access_token=vk-token-ivan&user_id=102",
                "http://oauth.vk.com/authorize#access_token=vk-token-ivan&user_id=102"}) {
            VkConnector connector = relogin();
            // false from shouldOverrideUrlLoading lets the WebView load the URL itself; the stale
            // token and the screen are left as they were.
            assertFalse(url, redirect(connector, url));
            assertEquals(url, "stale-token", UserData.vkToken());
            assertFalse(url, connector.isFinishing());
        }
    }
}
