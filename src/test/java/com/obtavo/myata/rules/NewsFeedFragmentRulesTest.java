/*
 * Drives a NewsFeedFragment inside a started MainActivity and checks two rules on its items list.
 * The first is how updateFeed merges a batch of newer or older items. The second is how
 * removeGroup shrinks the feed and what the activity does once nothing is left. post and ad build
 * items; ids reads them back, an ad by its adItemId and a post by its combined id, and groups
 * collects the group of each post.
 */
package com.obtavo.myata.rules;

import android.content.Intent;

import com.obtavo.myata.AppTest;
import com.obtavo.myata.activity.ChooseCategoriesActivity;
import com.obtavo.myata.activity.MainActivity;
import com.obtavo.myata.activity.fragments.NewsFeedFragment;
import com.obtavo.myata.db.domain.vk.VkFeedItem;
import com.obtavo.myata.util.UserData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** NewsFeedFragment.updateFeed (merging newer and older items) and removeGroup. */
public class NewsFeedFragmentRulesTest extends AppTest {

    @Test
    public void updateFeedPutsNewerOnTopInOrderAndOlderBelowWithoutDuplicates() throws Exception {
        NewsFeedFragment feed = start(MainActivity.class, new Intent().putExtra("groupIds", new long[]{1007})).feed;
        // Clearing first leaves only the two seeded posts, dated 200 and 100, whatever the started
        // feed may already hold.
        feed.items.clear();
        feed.updateFeed(Arrays.asList(post(2, 200), post(3, 100)), false);

        // Newer: kept in their order on top; a known id and a post older than the newest shown are left out.
        feed.updateFeed(Arrays.asList(post(1, 300), post(9, 250), post(2, 200), post(8, 150)), true);
        // A null batch is passed too, and the next assertion shows that it changes nothing.
        feed.updateFeed(null, true);
        // From the newer batch, posts 1 (dated 300) and 9 (dated 250) go on top in batch order.
        // Post 2 is already shown, and post 8 (dated 150) is older than the newest shown, 200.
        assertEquals(Arrays.asList("-1_1", "-1_9", "-1_2", "-1_3"), ids(feed));

        // Older: appended whatever their date unless the id is known; an ad never right after an ad.
        feed.updateFeed(Arrays.asList(post(4, 50), ad("a"), ad("b"), post(1, 300), post(7, 400), ad("c")), false);
        // Trace: post 4 is appended though dated 50, then ad a. Ad b is dropped because it would
        // follow a, and post 1 is already known. Post 7 is appended despite its date of 400, and
        // ad c stays because post 7 now separates it from a.
        assertEquals(Arrays.asList("-1_1", "-1_9", "-1_2", "-1_3", "-1_4", "a", "-1_7", "c"), ids(feed));
    }

    @Test
    public void removingAGroupFromAGroupsFeedDropsItsPostsAndTheLastOneLeaves() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent().putExtra("groupIds", new long[]{1001, 1002}));
        main.feed.removeGroup(1001);
        assertEquals(Collections.singleton(1002L), groups(main.feed));
        assertFalse(main.isFinishing());
        main.feed.removeGroup(1002);
        assertTrue(groups(main.feed).isEmpty());
        // Removing the last group of a feed opened by group ids finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void removingAGroupFromASubcategoriesFeedDropsItsSubEntryOnly() throws Exception {
        // The feed is opened by subcategory entries; removing group 1005 is expected to drop its
        // sub_1005 entry and its posts while the screen stays open.
        MainActivity main = start(MainActivity.class,
                new Intent().putExtra("subcategories", new String[]{"sub_1005", "sub_1003"}));
        main.feed.removeGroup(1005);
        assertEquals(Collections.singleton(1003L), groups(main.feed));
        assertFalse(main.isFinishing());
    }

    @Test
    public void theMainFeedAsksForCategoriesOnlyWhenNothingIsChosenAnyMore() throws Exception {
        // The choice is stored before start, so the main feed, opened with no extras, covers both
        // groups.
        UserData.setChosenGroups(new HashSet<>(Arrays.asList(1001L, 1003L)));
        MainActivity main = start(MainActivity.class, new Intent());
        // The test updates the stored choice itself before each removal; what happens next depends
        // on whether any chosen group remains.
        UserData.setChosenGroups(Collections.singleton(1003L));
        main.feed.removeGroup(1001);
        assertEquals(Collections.singleton(1003L), groups(main.feed));
        // Nothing has been started, since group 1003 is still chosen.
        assertNull(started(main));

        UserData.setChosenGroups(Collections.<Long>emptySet());
        main.feed.removeGroup(1003);
        // With the choice empty, the category chooser is started and the main activity stays open,
        // unlike a feed opened by group ids.
        assertEquals(ChooseCategoriesActivity.class.getName(), started(main).getComponent().getClassName());
        assertFalse(main.isFinishing());
    }

    private static VkFeedItem post(long id, long date) {
        VkFeedItem item = new VkFeedItem();
        // Source id -1 gives combined ids of the form -1_<id>, which ids reports for posts.
        item.source_id = -1L;
        item.post_id = id;
        item.date = date;
        item.combinedId = "-1_" + id;
        return item;
    }

    private static VkFeedItem ad(String id) {
        // An ad reuses a post shell dated 0; the adItemId set here is what ids reports for it.
        VkFeedItem item = post(100, 0);
        item.adItemId = id;
        return item;
    }

    private static List<String> ids(NewsFeedFragment feed) {
        List<String> ids = new ArrayList<>();
        for (VkFeedItem item : feed.items) {
            ids.add(item.isAd() ? item.adItemId : item.combinedId);
        }
        return ids;
    }

    /** The groups of the feed's posts, ads left aside. */
    private static Set<Long> groups(NewsFeedFragment feed) {
        Set<Long> groups = new HashSet<>();
        for (VkFeedItem item : feed.items) {
            if (!item.isAd()) {
                groups.add(item.groupId());
            }
        }
        return groups;
    }
}
