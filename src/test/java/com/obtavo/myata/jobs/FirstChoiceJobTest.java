/*
 * Checks the first category choice, which is built from the backend's categories. Tapping a
 * category selects only its best subcategories. The read button then starts the main feed for them
 * and finishes the choice screen. Pressing read with nothing chosen shows an error toast and
 * starts nothing.
 */
package com.obtavo.myata.jobs;

import android.content.Intent;

import com.obtavo.myata.AppTest;
import com.obtavo.myata.R;
import com.obtavo.myata.StartApp;
import com.obtavo.myata.activity.FirstChooseCategoryActivity;
import com.obtavo.myata.activity.MainActivity;
import com.obtavo.myata.util.UserData;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.obtavo.myata.jobs.FeedJobTest.clickText;
import static com.obtavo.myata.jobs.FeedJobTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 3: the first choice of categories, from the backend's categories, opens the feed. */
public class FirstChoiceJobTest extends AppTest {

    @Test
    public void choosingACategoryTakesItsBestSubcategoriesAndReadOpensTheirFeed() throws Exception {
        FirstChooseCategoryActivity choice = start(FirstChooseCategoryActivity.class, new Intent());
        assertTrue(StartApp.visibleTexts(choice).containsAll(Arrays.asList("Классика", "Домашний бар", "Без алкоголя")));

        clickText(choice, "Классика");
        assertEquals(set("sub_1001"), UserData.selectedSubcategories()); // not sub_1004, which is not among the best
        // The read button starts MainActivity and finishes the choice screen, so pressing back
        // does not return to it.
        click(choice, R.id.readButton);
        Intent feed = started(choice);
        assertEquals(MainActivity.class.getName(), feed.getComponent().getClassName());
        assertTrue(choice.isFinishing());

        // Starting the captured intent shows that it alone carries the choice, as the feed holds
        // only the chosen subcategory's group.
        MainActivity main = start(MainActivity.class, feed);
        assertEquals(set(1001L), FeedJobTest.groups(main)); // the group of sub_1001
        assertTrue(StartApp.visibleTexts(main).contains("Коктейльная карта"));
    }

    @Test
    public void readingWithNothingChosenShowsTheErrorAndStays() throws Exception {
        FirstChooseCategoryActivity choice = start(FirstChooseCategoryActivity.class, new Intent());
        // With no category tapped, read shows the select_category toast, starts no activity and
        // keeps the screen open.
        click(choice, R.id.readButton);
        assertEquals(choice.getString(R.string.select_category), ShadowToast.getTextOfLatestToast());
        assertNull(started(choice));
        assertFalse(choice.isFinishing());
    }
}
