/*
 * Checks the launcher's login screen. A VK login stores the token, user id and profile and then
 * opens the first category choice. A denied login stores nothing and stays on the screen. Skipping
 * opens the choice without any token.
 */
package com.obtavo.myata.jobs;

import android.content.Intent;

import com.obtavo.myata.AppTest;
import com.obtavo.myata.R;
import com.obtavo.myata.StartApp;
import com.obtavo.myata.activity.FirstChooseCategoryActivity;
import com.obtavo.myata.activity.LoginActivity;
import com.obtavo.myata.util.UserData;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1 and 2: the start shows the login screen; logging in with VK or skipping moves on. */
public class LoginJobTest extends AppTest {

    @Test
    public void launcherShowsLoginScreenWithItsTwoButtons() throws Exception {
        // ACTION_MAIN starts the screen as the launcher would, and it must show both buttons
        // without starting anything on its own.
        LoginActivity login = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(StartApp.visibleTexts(login).containsAll(java.util.Arrays.asList(
                login.getString(R.string.Login), login.getString(R.string.skip_login))));
        assertNull(started(login));
    }

    @Test
    public void loginWithVkStoresTokenAndProfileAndOpensFirstChoice() throws Exception {
        // User 101 is set up with this token before the login, so the VK login button can complete
        // for that user.
        vkUser(101, "vk-token-anna");
        LoginActivity login = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        click(login, R.id.loginVkButton);
        assertEquals("vk-token-anna", UserData.vkToken());
        assertEquals(Long.valueOf(101), UserData.userId());
        assertEquals("Анна", UserData.vkProfile().first_name);
        // After a successful login, the next screen is the first category choice.
        assertEquals(FirstChooseCategoryActivity.class.getName(), started(login).getComponent().getClassName());
    }

    @Test
    public void deniedLoginStoresNothingAndStays() throws Exception {
        // No user is set up here, and the same click must leave the token null and start nothing.
        LoginActivity login = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        click(login, R.id.loginVkButton);
        assertNull(UserData.vkToken());
        assertNull(started(login));
    }

    @Test
    public void skipOpensFirstChoiceWithoutToken() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        // Skipping leaves no token but still moves on to the first category choice.
        click(login, R.id.skipLoginButton);
        assertNull(UserData.vkToken());
        assertEquals(FirstChooseCategoryActivity.class.getName(), started(login).getComponent().getClassName());
    }
}
