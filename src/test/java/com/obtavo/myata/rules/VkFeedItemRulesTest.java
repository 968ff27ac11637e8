/*
 * Checks how VkFeedItem packs attachments into string columns and reads them back from the
 * database, how createFrames lays images into rows, and how ad states are packed and stepped.
 * attachments parses single-quoted JSON into VkAttachment objects with the RUtils mapper. frames
 * builds an item from width and height lists, with small URLs s<i> and mid URLs m<i>. assertFrame
 * compares a frame's size, URL and row.
 */
package com.obtavo.myata.rules;

import android.database.Cursor;

import com.obtavo.myata.AppTest;
import com.obtavo.myata.activity.view.WallPostImageFrame;
import com.obtavo.myata.db.dao.DatabaseHelper;
import com.obtavo.myata.db.domain.vk.AdItem;
import com.obtavo.myata.db.domain.vk.AdItemState;
import com.obtavo.myata.db.domain.vk.VkAttachment;
import com.obtavo.myata.db.domain.vk.VkFeedItem;
import com.obtavo.myata.util.C;
import com.obtavo.myata.util.RUtils;

import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** VkFeedItem: attachments packed into the stored columns, image frames, ad states (jobs 4, 6, 9, 13). */
public class VkFeedItemRulesTest extends AppTest {

    @Test
    public void attachmentsArePackedIntoColumnsAndReadBackFromTheDatabase() throws Exception {
        String title = "Мохито дома: рецепт, лёд, мята и лайм за пять минут";
        VkFeedItem item = new VkFeedItem();
        item.source_id = -7L;
        item.post_id = 1L;
        item.date = 100L;
        item.newsFeedId = "rules";
        // The list holds a photo, a null entry, a link and a video with its access key. The photo
        // and the video take image slots, the link fills its own columns, and the null is skipped.
        item.setAttachments(attachments("[{'photo':{'width':800,'height':600,'photo_130':'s','photo_604':'m',"
                + "'photo_807':'f'}}, null, {'link':{'url':'u','title':'t','description':'d'}},"
                + "{'video':{'imageSmall':'vs','image':'vm','imageBig':'vb','access_key':'k','player':'p',"
                + "'duration':65,'title':'" + title + "','owner_id':-7,'vid':9}}]"));
        assertFalse(item.hasForbiddenAttachments);
        DatabaseHelper.helper().itemDao().persist(item);

        // The item is read back through a cursor on the rules feed, so the asserts check what the
        // columns held.
        Cursor cursor = DatabaseHelper.helper().itemDao().getCursor("rules");
        assertTrue(cursor.moveToFirst());
        VkFeedItem read = VkFeedItem.fromCursor(cursor);
        // Types follow slot order: photo, then video.
        assertEquals("photo,video", read.atTypes);
        // The video slot gets 320 by 240 although the JSON gives it no size.
        assertArrayEquals(new int[]{800, 320}, read.widths());
        assertArrayEquals(new int[]{600, 240}, read.heights());
        // The video's small, mid and full URLs come from imageSmall, image and imageBig.
        assertArrayEquals(new String[]{"s", "vs"}, read.getPhotos());
        assertArrayEquals(new String[]{"m", "vm"}, read.getMidPhotos());
        assertArrayEquals(new String[]{"f", "vb"}, read.getFullPhotos());
        // The photo slot has a duration of 0.
        assertArrayEquals(new int[]{0, 65}, read.videoDurations());
        assertTrue(read.isVideo());
        // Per-slot strings are joined with |,| and the photo's slot is empty; the vid and owner
        // lists use a plain comma.
        assertEquals("|,|k", read.accessKeys);
        assertEquals("|,|p", read.atPlayers);
        assertEquals(",9", read.atVids);
        assertEquals(",-7", read.atVideoOwners);
        // The video title is cut to its first 50 characters.
        assertEquals("|,|" + title.substring(0, 50), read.atVideoDescriptions);
        assertEquals(Arrays.asList("u", "t", "d"), Arrays.asList(read.atLink, read.atLinkTitle, read.atLinkDescription));

        // Anything else, a video without its access key included, is forbidden and takes no slot.
        for (String other : new String[]{"[{'doc':{}}]", "[{'video':{'image':'v'}}]"}) {
            VkFeedItem forbidden = new VkFeedItem();
            forbidden.setAttachments(attachments(other));
            assertTrue(other, forbidden.hasForbiddenAttachments);
            // A forbidden attachment leaves atTypes null.
            assertNull(forbidden.atTypes);
        }
    }

    @Test
    public void framesFillRowsOfAsManyImagesAsTheTotalHeightAllows() {
        int width = C.width();
        // One or two images: each a row of its own at the full width.
        WallPostImageFrame[] two = frames("800,600", "600,600");
        assertEquals(2, two.length);
        // 800 by 600 scaled to full width gives a height of width*3/4, and 600 by 600 gives a
        // square.
        assertFrame(two[0], width, width * 3 / 4, "m0", 0);
        assertFrame(two[1], width, width, "m1", 1);
        // A single image also takes a full row with its mid URL.
        WallPostImageFrame[] one = frames("800", "600");
        assertEquals(1, one.length);
        assertFrame(one[0], width, width * 3 / 4, "m0", 0);

        // Ten 4:3 images: rows of three, small ones take the small URL, the last alone is full width.
        WallPostImageFrame[] ten = frames("800,800,800,800,800,800,800,800,800,800",
                "600,600,600,600,600,600,600,600,600,600");
        for (int i = 0; i < 9; i++) {
            // Images 0 to 8 fall into rows 0, 1 and 2, three per row, each sharing its row's first
            // height and taking about a third of the width.
            assertEquals(i / 3, ten[i].layout);
            assertEquals(ten[i / 3 * 3].height, ten[i].height);
            assertTrue(Math.abs(ten[i].width - width / 3) <= 1);
            assertEquals("s" + i, ten[i].image_url);
        }
        assertTrue("a row frame under 200 px takes the small URL", ten[0].width < 200);
        // The tenth image is alone in row 3, at full width with its mid URL.
        assertFrame(ten[9], width, width * 3 / 4, "m9", 3);

        // Sizes missing or not pairing up: no frames.
        VkFeedItem unsized = new VkFeedItem();
        // With no sizes at all, createFrames returns null.
        assertNull(unsized.createFrames());
        unsized.atXs = "800,600";
        unsized.atYs = "600";
        // Two widths with one height also give null.
        assertNull(unsized.createFrames());
    }

    @Test
    public void adStatesArePackedInPairsAndStepForward() {
        VkFeedItem item = new VkFeedItem();
        // Stepping an item with no ad states leaves adState at 0.
        item.nextAdState();
        assertEquals(0, item.adState);

        AdItem ad = new AdItem();
        ad.itemId = "ad_espresso";
        ad.adItemStates = Arrays.asList(state("subscribe_group", "b1"), state("open_group", "b2"), state("http://x", "b3"));
        item.setAdItem(ad);
        assertTrue(item.isAd());
        // Each state is stored as its action and then its button image, every field followed by
        // |,|.
        assertEquals("subscribe_group|,|b1|,|open_group|,|b2|,|http://x|,|b3|,|", item.adStates);
        // One step at a time, then the last state stays.
        for (int expected : new int[]{1, 2, 2}) {
            item.nextAdState();
            assertEquals(expected, item.adState);
        }
    }

    private static List<VkAttachment> attachments(String json) throws Exception {
        // Single quotes are swapped for double quotes before parsing, since JSON strings need
        // them.
        return RUtils.mapper().readValue(json.replace('\'', '"'), new TypeReference<List<VkAttachment>>() {
        });
    }

    private static WallPostImageFrame[] frames(String xs, String ys) {
        VkFeedItem item = new VkFeedItem();
        item.atXs = xs;
        item.atYs = ys;
        // n counts the widths, and both URL lists get one entry per width, joined with |,| as the
        // item stores them.
        int n = xs.split(",").length;
        String[] small = new String[n];
        String[] mid = new String[n];
        for (int i = 0; i < n; i++) {
            small[i] = "s" + i;
            mid[i] = "m" + i;
        }
        item.atPics = String.join("|,|", small);
        item.atMidPics = String.join("|,|", mid);
        return item.createFrames();
    }

    private static void assertFrame(WallPostImageFrame frame, int width, int height, String url, int layout) {
        // sizes come from float arithmetic: one pixel either way
        assertTrue(frame.width + " by " + frame.height, Math.abs(frame.width - width) <= 1 && Math.abs(frame.height - height) <= 1);
        assertEquals(url, frame.image_url);
        assertEquals(layout, frame.layout);
    }

    private static AdItemState state(String action, String image) {
        AdItemState state = new AdItemState();
        state.actionUrl = action;
        state.buttonImage = image;
        return state;
    }
}
