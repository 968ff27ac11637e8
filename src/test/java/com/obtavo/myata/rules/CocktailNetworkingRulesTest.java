/*
 * Tests of CocktailNetworking.processFeed on hand-built VkFeedResponse pages. They check which
 * items it drops, the per-group likes threshold that rises with a post's age, where ads are
 * inserted from the AdResponse settings and VkWallPostCell's static counters, and the fields it
 * fills on kept posts. The @Before method waits for start-up background work, resets the app
 * settings and ad counters and installs the likes stats. post, ad, category and feed build the
 * inputs, and order turns the result into a comma-separated list of post ids and ad ids.
 */
package com.obtavo.myata.rules;

import android.os.AsyncTask;

import com.obtavo.myata.AppTest;
import com.obtavo.myata.StartApp;
import com.obtavo.myata.activity.view.VkWallPostCell;
import com.obtavo.myata.db.dao.DatabaseHelper;
import com.obtavo.myata.db.domain.categories.Category;
import com.obtavo.myata.db.domain.categories.CategoryPhoto;
import com.obtavo.myata.db.domain.categories.CategoryTitle;
import com.obtavo.myata.db.domain.response.VkFeedResponse;
import com.obtavo.myata.db.domain.vk.AdResponse;
import com.obtavo.myata.db.domain.vk.VkFeedItem;
import com.obtavo.myata.db.domain.vk.VkGroup;
import com.obtavo.myata.net.CocktailNetworking;
import com.obtavo.myata.util.UserData;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** CocktailNetworking.processFeed, the filter behind every feed page (job 4): what stays, where ads go. */
public class CocktailNetworkingRulesTest extends AppTest {

    @Before
    public void startRefreshesLanded() throws Exception {
        // The start's own refreshes (likes stats, ads) write the same settings: let them finish first.
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so once this countDown runs, every
        // task queued before it has finished. The 20 s limit fails the setup otherwise.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        StartApp.settle();
        UserData.setAppSettings(null);
        // These counters are static and outlive a single test, so each test starts them from zero.
        VkWallPostCell.viewedAdsCounter = 0;
        VkWallPostCell.numberOfSequentialNonAdPosts = 0;
        VkWallPostCell.currentAd = 0;
        // The line: 10 min → 0.2, 70 min → 0.8 of the group's mean likes; group 7's mean is 100.
        Map<String, Float> stats = new HashMap<>();
        stats.put("minutes_for_min_likes", 10f);
        stats.put("minutes_for_max_likes", 70f);
        stats.put("k_for_min_likes", 0.2f);
        stats.put("k_for_max_likes", 0.8f);
        stats.put("7", 100f);
        UserData.setGroupLikesStats(stats);
    }

    @Test
    public void dropsIncompleteAndForbiddenPostsAndThoseBelowTheLikesLine() {
        // Each of these four posts lacks a required field or has forbidden attachments, and all
        // four are dropped.
        VkFeedItem noSource = post(7, 1, 0, 0);
        noSource.source_id = null;
        VkFeedItem noId = post(7, 2, 0, 0);
        noId.post_id = null;
        VkFeedItem noDate = post(7, 3, 0, 0);
        noDate.date = null;
        VkFeedItem forbidden = post(7, 4, 0, 0);
        forbidden.hasForbiddenAttachments = true;
        VkFeedResponse feed = feed(noSource, noId, noDate, forbidden,
                post(7, 5, 5, 0),      // younger than 10 min: never filtered
                post(7, 6, 40, 48),    // 40 min: needs 100 × 0.5
                post(7, 7, 40, 52),
                post(7, 8, 200, 78),   // past 70 min the line stays at 0.8
                post(7, 9, 200, 82),
                post(8, 10, 200, 0));  // a group without stats is not filtered
        // At 40 min the line is 0.2 + (40 − 10) / (70 − 10) × 0.6 = 0.5, or 50 likes, so 48 is
        // dropped and 52 kept. At 200 min the line is 80 likes, so 78 is dropped and 82 kept.
        assertTrue(CocktailNetworking.processFeed(feed, false, "main"));
        assertEquals("5,7,9,10", order(feed));
        assertTrue(feed.hasMoreItems);
        // Kept posts get combinedId "-group_post" and the newsFeedId passed in.
        assertEquals("-7_5", feed.items.get(0).combinedId);
        assertEquals("main", feed.items.get(0).newsFeedId);

        // The page's only post falls below the line, and here processFeed returns false.
        assertFalse(CocktailNetworking.processFeed(feed(post(7, 11, 40, 0)), false, "main"));
    }

    @Test
    public void adsGoInAfterStartOffsetUntilOneIsViewedThenByFrequency() {
        // With startOffset 2 and frequency 3 on a fresh start, the first ad follows two kept posts
        // and the next follows three more. The forbidden post is dropped and does not count.
        AdResponse settings = new AdResponse();
        settings.frequency = 3;
        settings.startOffset = 2;
        settings.items = Arrays.asList(ad("ad1"), ad("ad2"));
        UserData.setAppSettings(settings);

        VkFeedItem forbidden = post(7, 99, 0, 0);
        forbidden.hasForbiddenAttachments = true;
        VkFeedResponse first = feed(post(8, 1, 0, 0), forbidden, post(8, 2, 0, 0), post(8, 3, 0, 0),
                post(8, 4, 0, 0), post(8, 5, 0, 0), post(8, 6, 0, 0));
        CocktailNetworking.processFeed(first, false, "main");
        assertEquals("1,2,ad1,3,4,5,ad2,6", order(first));
        // An inserted ad takes a date one second before the post it follows.
        assertEquals(first.items.get(1).date - 1, (long) first.items.get(2).date);
        assertEquals("main", first.items.get(2).newsFeedId);

        // An ad was viewed, two posts since: the next ad is frequency − 2 = 1 post away on a refresh...
        VkWallPostCell.viewedAdsCounter = 1;
        VkWallPostCell.numberOfSequentialNonAdPosts = 2;
        VkFeedResponse fresh = feed(post(8, 11, 0, 0), post(8, 12, 0, 0), post(8, 13, 0, 0), post(8, 14, 0, 0));
        // The second ad again follows three posts, and each page starts its ads from ad1.
        CocktailNetworking.processFeed(fresh, true, "main");
        assertEquals("11,ad1,12,13,14,ad2", order(fresh));
        // ...but never sooner than startOffset on an older page.
        VkFeedResponse older = feed(post(8, 21, 0, 0), post(8, 22, 0, 0), post(8, 23, 0, 0));
        CocktailNetworking.processFeed(older, false, "main");
        assertEquals("21,22,ad1,23", order(older));
    }

    @Test
    public void keptPostsTakeGroupNameFavouriteMarkAndPackedCategory() {
        // Group 7 belongs to the titled category "c1" and group 8 to the untitled "c2". Saving
        // "-7_2" as a favourite marks post 2.
        Category rum = category("c1", "Ром", 7L);
        Category untitled = category("c2", null, 8L);
        UserData.setAllCategories(Arrays.asList(rum, untitled));
        VkFeedItem favourite = post(7, 2, 0, 0);
        favourite.combinedId = "-7_2";
        DatabaseHelper.helper().itemDao().saveAsFavourite(favourite);
        VkGroup group = new VkGroup();
        group.id = 7L;
        group.name = "Бар";
        VkFeedResponse feed = feed(post(7, 1, 0, 0), post(7, 2, 0, 0), post(8, 3, 0, 0));
        feed.groups = Collections.singletonList(group);

        CocktailNetworking.processFeed(feed, false, "main");
        VkFeedItem first = feed.items.get(0);
        assertEquals("c1", first.categoryId);
        // categoryTitle packs the category id, its title and its image URL, joined by the fixed
        // separator shown.
        assertEquals("c1zv35UjHRB5Ромzv35UjHRB5http://img/c1", first.categoryTitle);
        // The group name comes from feed.groups, matched by id 7 to source -7.
        assertEquals("Бар", first.groupName);
        assertFalse(first.isFavourite);
        assertTrue(feed.items.get(1).isFavourite);
        // a category without a Russian title is left out
        assertNull(feed.items.get(2).categoryId);
    }

    private static VkFeedItem post(long group, long id, long minutesAgo, int likes) {
        VkFeedItem item = new VkFeedItem();
        item.source_id = -group;
        item.post_id = id;
        // source_id is the negated group id. The date is in seconds, set minutesAgo minutes and 30
        // s back, so post(7, 6, 40, 48) is 40.5 minutes old.
        item.date = System.currentTimeMillis() / 1000 - minutesAgo * 60 - 30;
        item.likes_count = likes;
        return item;
    }

    private static VkFeedItem ad(String id) {
        // An ad is an ordinary post of group 9 with an adItemId, and order prints that id in its
        // place.
        VkFeedItem item = post(9, 500, 0, 0);
        item.adItemId = id;
        return item;
    }

    private static Category category(String id, String title, long group) {
        // Each category has one subcategory holding the single group, and a null title is passed
        // through unchanged.
        Category sub = new Category();
        sub.group_ids = Collections.singletonList(group);
        Category c = new Category();
        c.id = id;
        c.title = new CategoryTitle(title);
        c.image = new CategoryPhoto("http://img/" + id);
        c.subcategories = Collections.singletonList(sub);
        return c;
    }

    private static VkFeedResponse feed(VkFeedItem... items) {
        VkFeedResponse feed = new VkFeedResponse();
        // Arrays.asList is fixed-size, so the items are copied into an ArrayList that processFeed
        // can remove from and insert into.
        feed.items = new ArrayList<>(Arrays.asList(items));
        return feed;
    }

    private static String order(VkFeedResponse feed) {
        StringBuilder s = new StringBuilder();
        for (VkFeedItem item : feed.items) {
            s.append(s.length() == 0 ? "" : ",").append(item.isAd() ? item.adItemId : String.valueOf(item.post_id));
        }
        return s.toString();
    }
}
