/*
 * Checks that signing in restores the favourites held on the server into the local database only
 * once. It also checks the favourites screen, whose rows are "by date" first and then each
 * category that has saved posts. Clicking a row starts a feed restricted to those favourites. The
 * last test leaves the screen while the backend is unreachable, then expects the category list to
 * load when the screen comes back.
 */
package com.obtavo.myata.jobs;

import android.content.Intent;
import android.widget.ListView;

import com.obtavo.myata.AppTest;
import com.obtavo.myata.StartApp;
import com.obtavo.myata.activity.ChooseCategoriesActivity;
import com.obtavo.myata.activity.FavouritesActivity;
import com.obtavo.myata.activity.MainActivity;
import com.obtavo.myata.activity.view.CategoryCell;
import com.obtavo.myata.db.dao.DatabaseHelper;
import com.obtavo.myata.db.dao.VkFeedItemDao;
import com.obtavo.myata.util.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 11: favourites restored from the server once, and the favourites screen. */
public class FavouritesJobTest extends AppTest {

    /**
     * getChildCount() counts only the rows that are laid out, so this returns the visible titles,
     * which is enough for lists this short.
     */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((CategoryCell) list.getChildAt(i)).categoryTitle.getText().toString());
        }
        return titles;
    }

    @Test
    public void bookmarksRestoredOnceThenShownByCategoryAndByDate() throws Exception {
        UserData.setVkToken("vk-token-anna", 101L);
        start(ChooseCategoriesActivity.class, new Intent()); // the catalogue is known, as after the first choice
        start(MainActivity.class, new Intent());
        // The toast reports the two favourites restored, and the local table then counts exactly
        // 2.
        assertEquals("Восстановлено избранных записей: 2", ShadowToast.getTextOfLatestToast());
        VkFeedItemDao dao = DatabaseHelper.helper().itemDao();
        assertEquals(2, dao.countFavourites());

        FavouritesActivity favourites = start(FavouritesActivity.class, new Intent());
        ListView list = (ListView) favourites.findViewById(com.obtavo.myata.R.id.favouritesList);
        assertEquals(List.of("По дате", "Классика"), titles(list));

        // Row 1 is the category row; its intent carries the category id and title, and that feed
        // holds exactly the two favourites in this order.
        list.getChildAt(1).performClick();
        Intent byCategory = started(favourites);
        assertEquals("cat_classic", byCategory.getStringExtra("categoryId"));
        assertEquals("Классика", byCategory.getStringExtra("feedTitle"));
        MainActivity feed = start(MainActivity.class, byCategory);
        assertEquals(List.of("-1001_4", "-1004_22"), FeedJobTest.ids(feed));

        // Row 0, "by date", opens the favourites feed with both saved posts.
        list.getChildAt(0).performClick();
        feed = start(MainActivity.class, started(favourites));
        assertTrue(feed.feed.isFavouriteFeed);
        assertEquals(2, feed.feed.items.size());

        // A second start restores nothing: a favourite removed stays removed.
        dao.removeFavourite(feed.feed.items.get(0));
        start(MainActivity.class, new Intent());
        // settle waits for any restore the new start might request before the count is checked.
        StartApp.settle();
        assertEquals(1, dao.countFavourites());
    }

    @Test
    public void leftBeforeTheCategoriesCameTheyLoadOnReturn() throws Exception {
        // The activity is built and then paused and stopped while the backend address is offline,
        // so its category request fails while it is away.
        ActivityController<FavouritesActivity> controller = offline("myata.backend.url", () -> {
            ActivityController<FavouritesActivity> c = Robolectric.buildActivity(FavouritesActivity.class, new Intent()).setup();
            StartApp.settle();
            return c.pause().stop();
        });
        // Restarting and resuming outside offline loads the categories; only the "by date" row
        // shows, because this test saved no favourites.
        controller.restart().resume();
        StartApp.settle();
        ListView list = (ListView) controller.get().findViewById(com.obtavo.myata.R.id.favouritesList);
        assertEquals(List.of("По дате"), titles(list));
    }
}
