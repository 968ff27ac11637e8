/*
 * Checks ad rows in the feed of MainActivity opened on three groups. Backend ads show their label
 * and action button and report clicks and shows to the backend; a native ad row hides its group
 * header and button. adRow finds an ad by its adItemId in the feed's items, scrolls the list to it
 * and settles, so the cell is bound before it is returned.
 */
package com.obtavo.myata.jobs;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtavo.myata.AppTest;
import com.obtavo.myata.R;
import com.obtavo.myata.StartApp;
import com.obtavo.myata.activity.MainActivity;
import com.obtavo.myata.activity.view.VkWallPostCell;
import com.obtavo.myata.db.domain.vk.AdItem;
import com.obtavo.myata.db.domain.vk.AdResponse;
import com.obtavo.myata.db.domain.vk.VkFeedItem;
import com.obtavo.myata.util.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import stubs.server.BackendServer;
import stubs.server.VkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 13: sponsored posts of the backend and native ad rows in the feed. */
public class AdsJobTest extends AppTest {

    private static final Intent FEED = new Intent().putExtra("feedTitle", "Коктейли")
            .putExtra("groupIds", new long[]{1001, 1002, 1003});

    /** Scrolls the feed to the first row holding this ad and gives the row. */
    static VkWallPostCell adRow(MainActivity main, String ad) throws Exception {
        // Walks the items until the id matches. An id that is not in the list ends in an
        // IndexOutOfBoundsException from get rather than a clear assertion.
        int position = 0;
        while (!ad.equals(main.feed.items.get(position).adItemId)) {
            position++;
        }
        ListView list = main.feed.feedListView;
        list.setSelection(position + 1); // after the header spacer
        StartApp.settle();
        // The child index subtracts the first visible position, since ListView only holds children
        // for visible rows. For item 4, the list position is 5, and with position 3 first visible
        // that is child 2.
        return (VkWallPostCell) list.getChildAt(position + 1 - list.getFirstVisiblePosition());
    }

    @Test
    public void adButtonsJoinThenOpenGroupOrOpenLinkWithClicksAndShowsReported() throws Exception {
        StartApp.settle(); // the ads asked for at the start are stored
        UserData.setVkToken("vk-token-ivan", 102L);
        // The servers live for the whole test class, so counts are read first and compared as
        // differences.
        int clicks = BackendServer.clicks("ad_espresso");
        int shows = BackendServer.shows("ad_espresso");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, FEED).setup();
        StartApp.settle();
        MainActivity main = controller.get();

        VkWallPostCell espresso = adRow(main, "ad_espresso");
        assertEquals(main.getString(R.string.Ad_post), ((TextView) espresso.findViewById(R.id.dateLabel)).getText());
        View button = espresso.findViewById(R.id.adButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        StartApp.settle();
        assertTrue(VkServer.joined(102).contains(1006L));
        assertEquals(clicks + 2, BackendServer.clicks("ad_espresso")); // the click, then the join done
        button.performClick();
        // The second tap, after the join, opens the group page instead of joining again.
        assertEquals("http://vk.com/club1006", started(main).getDataString());

        controller.pause().resume(); // taps are handled again
        adRow(main, "ad_barware").findViewById(R.id.adButton).performClick();
        assertEquals("https://barware.example/glasses", started(main).getDataString());

        controller.pause().stop();
        StartApp.settle();
        // The test expects shows to have reached the backend once the activity has stopped and
        // settled.
        assertTrue(BackendServer.shows("ad_espresso") > shows);
    }

    @Test
    public void withoutServerAdsTheNativeAdRowFallsBackEmpty() throws Exception {
        StartApp.settle();
        // What the app stores when the backend has no ads: one native ad item.
        AdItem native_ = new AdItem();
        native_.setItemId("yandex_ad_item_id");
        VkFeedItem item = new VkFeedItem();
        item.setAdItem(native_);
        AdResponse settings = new AdResponse();
        settings.items = new ArrayList<>(java.util.List.of(item));
        // With frequency 6 and start offset 3 the native item is placed among the posts. adRow
        // finds it by its id, so the test does not depend on the exact position.
        settings.frequency = 6;
        settings.startOffset = 3;
        UserData.setAppSettings(settings);

        MainActivity main = start(MainActivity.class, FEED);
        VkWallPostCell row = adRow(main, "yandex_ad_item_id");
        assertEquals(View.GONE, row.findViewById(R.id.groupTitleLayout).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.adButton).getVisibility());
    }
}
