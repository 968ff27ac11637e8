package com.obtavo.myata.jobs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.obtavo.myata.AppTest;
import com.obtavo.myata.R;
import com.obtavo.myata.StartApp;
import com.obtavo.myata.activity.MainActivity;
import com.obtavo.myata.activity.view.VkWallPostCell;
import com.obtavo.myata.db.domain.vk.VkFeedItem;
import com.obtavo.myata.util.UserData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 and 5: the main feed (pages, refresh, backend or VK, likes filter, ads) and the narrow feeds. */
public class FeedJobTest extends AppTest {

    @Before
    public void adsAndLikesStatsLoaded() throws Exception {
        VkWallPostCell.viewedAdsCounter = 0; // static: no ad seen yet in this run
        VkWallPostCell.currentAd = 0;
        VkWallPostCell.numberOfSequentialNonAdPosts = 0;
        StartApp.settle(); // the start's requests for the likes stats and the ads have answered
    }

    @Test
    public void mainFeedFromBackendWithAdsRefreshesOnPullAndPagesOnScroll() throws Exception {
        UserData.setSelectedSubcategories(set("sub_1001", "sub_1004", "sub_1002", "sub_1003"));
        MainActivity main = start(MainActivity.class, new Intent());
        List<String> first = ids(main);
        // The backend's first page (20 posts of groups 1001-1004), the ads after the 3rd post, then every 6th.
        assertEquals(23, first.size());
        assertEquals(Arrays.asList("-1001_1", "-1002_7", "-1003_13", "ad_espresso", "-1004_19"), first.subList(0, 5));
        assertEquals("ad_lemonade", first.get(10));
        assertEquals("ad_barware", first.get(17));
        assertTrue(StartApp.visibleTexts(main).contains("Коктейльная карта"));

        // Pull to refresh: the two newest posts, gone from the list, come back on top, nothing twice.
        main.feed.items.subList(0, 2).clear();
        adapter(main).notifyDataSetChanged();
        pull(main);
        assertEquals(first, ids(main));

        // Scrolling to the end loads the older page: the last 4 posts less -1002_12, dropped by the likes stats.
        main.feed.feedListView.setSelection(first.size());
        StartApp.settle();
        List<String> all = ids(main);
        assertEquals(first, all.subList(0, first.size()));
        all.removeAll(first);
        all.removeIf(id -> id.startsWith("ad_"));
        assertEquals(Arrays.asList("-1004_23", "-1003_18", "-1004_24"), all);
        assertEquals(0, main.feed.feedListView.getFooterViewsCount());
    }

    @Test
    public void aPullWhileAnOlderPageLoadsLeavesPagingOn_afterATurnTheShownFeedIsServed() throws Exception {
        UserData.setSelectedSubcategories(set("sub_1001", "sub_1004", "sub_1002", "sub_1003"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        StartApp.settle();
        MainActivity main = controller.get();
        int first = main.feed.items.size();
        main.feed.feedListView.setSelection(first); // asks for the older page...
        shadowOf(Looper.getMainLooper()).idle();
        main.feed.onRefreshStarted(null); // ...and a pull comes before its answer
        StartApp.settle();
        main.feed.feedListView.setSelection(main.feed.items.size());
        StartApp.settle();
        assertTrue(main.feed.items.size() > first);

        controller.recreate();
        StartApp.settle();
        main = controller.get();
        assertSame(main.getSupportFragmentManager().findFragmentById(R.id.container), main.feed);
        assertTrue(main.feed.isAdded());
    }

    @Test
    public void withTokenFeedsComeFromVkAndAGroupTitleOpensItsFeed() throws Exception {
        UserData.setVkToken("vk-token-anna", 101L);
        MainActivity main = start(MainActivity.class, new Intent());
        // Nothing chosen: Anna's own VK news feed, of the groups she joined (1001-1003 at start), less
        // -1002_12 (likes stats). The backend has nothing for no choice.
        assertTrue(groups(main).containsAll(set(1001L, 1002L, 1003L)));
        assertTrue(ids(main).containsAll(Arrays.asList("-1001_1", "-1002_7", "-1003_13")));
        assertFalse(ids(main).contains("-1002_12"));

        clickText(main, "Бар на кухне");
        Intent intent = started(main);
        assertEquals("Бар на кухне", intent.getStringExtra("feedTitle"));
        assertArrayEquals(new long[]{1002}, intent.getLongArrayExtra("groupIds"));
        MainActivity group = start(MainActivity.class, intent);
        // One group is read from its VK wall.
        assertEquals(set(1002L), groups(group));
        assertEquals(5, posts(group));
        assertTrue(StartApp.visibleTexts(group).contains("Бар на кухне"));
    }

    @Test
    public void categoryAndSubcategoryFeedsShowOnlyTheirGroups() throws Exception {
        // As ChooseCategoriesActivity opens a chosen category: its selected subcategories and its title.
        Intent category = new Intent().putExtra("feedTitle", "Классика")
                .putExtra("subcategories", new String[]{"sub_1001", "sub_1004"});
        MainActivity main = start(MainActivity.class, category);
        assertEquals(set(1001L, 1004L), groups(main));
        assertTrue(StartApp.visibleTexts(main).contains("Классика"));
        clickText(main, "Коктейльная карта");
        assertArrayEquals(new long[]{1001}, started(main).getLongArrayExtra("groupIds"));

        // One subcategory: its group only, and a post's group title opens nothing narrower.
        main = start(MainActivity.class, new Intent().putExtra("subcategories", new String[]{"sub_1005"}));
        assertEquals(set(1005L), groups(main));
        ((View) find(main.getWindow().getDecorView(), "Лимонады и морсы").getParent().getParent()).performClick();
        assertNull(started(main));
    }

    @Test
    public void myGroupsFeedWhenLoggedIn() throws Exception {
        UserData.setVkToken("vk-token-anna", 101L);
        Intent mine = new Intent().putExtra("groupIds", new long[]{1003, 1005}).putExtra("feedTitle", "Мои группы");
        MainActivity main = start(MainActivity.class, mine);
        assertEquals(set(1003L, 1005L), groups(main));
        assertEquals(12, posts(main));
        assertTrue(StartApp.visibleTexts(main).contains("Мои группы"));
    }

    @SafeVarargs
    static <T> Set<T> set(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /** The feed's posts as VK ids ("-1001_1"), its ads as their ad ids. */
    static List<String> ids(MainActivity main) {
        List<String> ids = new ArrayList<>();
        for (VkFeedItem item : main.feed.items) {
            ids.add(item.isAd() ? item.adItemId : item.combinedId);
        }
        return ids;
    }

    static Set<Long> groups(MainActivity main) {
        Set<Long> groups = new HashSet<>();
        for (VkFeedItem item : main.feed.items) {
            if (!item.isAd()) {
                groups.add(item.groupId());
            }
        }
        return groups;
    }

    private static long posts(MainActivity main) {
        return main.feed.items.stream().filter(item -> !item.isAd()).count();
    }

    private static BaseAdapter adapter(MainActivity main) {
        return (BaseAdapter) ((HeaderViewListAdapter) main.feed.feedListView.getAdapter()).getWrappedAdapter();
    }

    /** A finger drawn down half the list's height, as pull to refresh takes it. */
    private static void pull(MainActivity main) throws InterruptedException {
        View layout = main.findViewById(R.id.ptr_layout);
        float x = layout.getWidth() / 2f;
        float y = layout.getHeight() / 4f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            float at = i == 0 ? y : y + layout.getHeight() / 2f;
            layout.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, actions[i], x, at, 0));
        }
        StartApp.settle();
    }

    /** Taps the shown text: the nearest view around it that takes clicks. */
    static void clickText(Activity activity, String text) throws InterruptedException {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        StartApp.settle();
    }

    private static View find(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
