/*
 * Checks the drawer menu of the main feed. The rating entries start intents: low stars send
 * feedback by email, while high stars and the rate entry open the store page. The favourites entry
 * shows a hint while none are saved and opens the favourites screen once one is. For a logged-in
 * user, the menu joins the app's group and hides the chosen groups from the VK feed. It then
 * offers to restore them, and the server's joined and hidden lists are checked after each step.
 */
package com.obtavo.myata.jobs;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obtavo.myata.AppTest;
import com.obtavo.myata.R;
import com.obtavo.myata.StartApp;
import com.obtavo.myata.activity.FavouritesActivity;
import com.obtavo.myata.activity.MainActivity;
import com.obtavo.myata.db.dao.DatabaseHelper;
import com.obtavo.myata.util.UserData;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import stubs.server.VkServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 12: the main menu in the drawer of the main feed. */
public class MainMenuJobTest extends AppTest {

    /**
     * Feedback and rating entries start a chooser, so the intent actually chosen is read from its
     * EXTRA_INTENT.
     */
    private static Intent chosen(Intent chooser) {
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * The vkGroups entry's label switches between hiding and restoring groups, so it shows which
     * action a click will take.
     */
    private static String label(MainActivity main) {
        return ((TextView) main.findViewById(R.id.vkGroupsLabel)).getText().toString();
    }

    @Test
    public void feedbackRatePolicyAndFavouritesOrItsHint() throws Exception {
        // One chosen group is enough to give the feed items; a mutable HashSet copy is passed
        // rather than the Set.of set.
        UserData.setChosenGroups(new java.util.HashSet<>(Set.of(1001L)));
        MainActivity main = start(MainActivity.class, new Intent());
        // The child count is recorded first, because the hint is added at that index and hiding it
        // must bring the count back.
        int views = main.feed.mainLayout.getChildCount();
        click(main, R.id.openFavourites);
        View hint = main.feed.mainLayout.getChildAt(views);
        assertEquals(main.getString(R.string.favourites_empty_hint),
                ((TextView) hint.findViewById(R.id.hintDescription)).getText().toString());
        hint.findViewById(R.id.hideHintButton).performClick();
        assertEquals(views, main.feed.mainLayout.getChildCount());

        // Two stars leads to an email send intent, while five stars and the rate entry both lead
        // to the same store page.
        click(main, R.id.twoStars);
        Intent email = chosen(started(main));
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"feedback@app.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        for (int stars : new int[]{R.id.fiveStars, R.id.rateMe}) {
            click(main, stars);
            assertEquals("market://details?id=com.obtavo.myata", chosen(started(main)).getDataString());
        }
        click(main, R.id.privacyPolicy);
        assertEquals("http://policy.example/legal.html", started(main).getDataString());

        // Saving the first feed item makes favourites non-empty, so the same entry now starts
        // FavouritesActivity instead of the hint.
        DatabaseHelper.helper().itemDao().saveAsFavourite(main.feed.items.get(0));
        click(main, R.id.openFavourites);
        assertEquals(FavouritesActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void loggedInJoinsAppGroupHidesAndRestoresGroupsInVkFeed() throws Exception {
        vkUser(103, "vk-token-maria");
        MainActivity main = start(MainActivity.class, new Intent());
        // Opening the menu as logged-in user 103 shows the hide label first.
        click(main, R.id.currentUserLayout);
        assertEquals(main.getString(R.string.main_menu_hide_groups), label(main));

        // Suggesting the group joins it on the server, adds it to the chosen groups and hides the
        // suggestion entry.
        click(main, R.id.suggestGroup);
        assertEquals(main.getString(R.string.you_joined_myata_group), ShadowToast.getTextOfLatestToast());
        assertTrue(VkServer.joined(103).contains(56477499L));
        assertTrue(UserData.chosenGroups().contains(56477499L));
        assertEquals(View.GONE, main.findViewById(R.id.suggestGroup).getVisibility());

        click(main, R.id.vkGroups);
        // Hiding waits for the dialog's positive button; afterwards the server lists group 1001 as
        // hidden for user 103.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertEquals(main.getString(R.string.Feed_cleaned), ShadowToast.getTextOfLatestToast());
        assertTrue(VkServer.hidden(103).contains(1001L));

        click(main, R.id.feedSettingsButton); // the menu opens again, now offering the restore
        assertEquals(main.getString(R.string.main_menu_restore_groups), label(main));
        click(main, R.id.vkGroups);
        // Restoring also needs confirmation, and it leaves the server's hidden list empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertEquals(main.getString(R.string.Feed_restored), ShadowToast.getTextOfLatestToast());
        assertTrue(VkServer.hidden(103).isEmpty());
    }
}
