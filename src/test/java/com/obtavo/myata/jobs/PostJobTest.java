/*
 * Robolectric tests of the actions on a post row in MainActivity's feed, plus static helpers that
 * the other job tests import. feed stores the user data and starts MainActivity. cell scrolls to a
 * post and returns its VkWallPostCell, and image, images, favourites, item and toast read from
 * that row, the database or the latest toast. Posts are named by combinedId, the source id and the
 * post id joined by an underscore, as in "-1001_5". The tests cover expanding text and following
 * its link, like and unlike against the stub server, favourites by button and double tap, removing
 * a group, and opening a video.
 */
package com.obtavo.myata.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obtavo.myata.AppTest;
import com.obtavo.myata.R;
import com.obtavo.myata.StartApp;
import com.obtavo.myata.activity.MainActivity;
import com.obtavo.myata.activity.view.VkWallPostCell;
import com.obtavo.myata.activity.view.WallPostImageView;
import com.obtavo.myata.db.dao.DatabaseHelper;
import com.obtavo.myata.db.domain.vk.VkFeedItem;
import com.obtavo.myata.util.UserData;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubs.server.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the actions of a post in the feed of MainActivity. */
public class PostJobTest extends AppTest {

    /** The main feed of the given groups, for a user of the VK replacement signed in (or not). */
    static MainActivity feed(boolean signedIn, Long... groups) throws Exception {
        // When signedIn is false no token is written here, so the feed runs with whatever token
        // UserData already holds.
        if (signedIn) {
            UserData.setVkToken("vk-token-anna", 101L);
        }
        // The varargs become the chosen set, and a repeated group collapses in the HashSet.
        UserData.setChosenGroups(new HashSet<>(Arrays.asList(groups)));
        UserData.setCategoriesHintIsShown();
        UserData.setWhatsNewHintIsShown();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as a finger leaves it
        return start(MainActivity.class, new Intent());
    }

    /** Scrolls the feed to the post ("-1001_5") and gives its row. */
    static VkWallPostCell cell(MainActivity main, String post) throws Exception {
        // Row positions are one ahead of items because a header spacer sits at position 0. The
        // loop walks items until the combinedId matches; for a missing post items.get runs off the
        // end and throws IndexOutOfBoundsException. For a post at items[4], position becomes 5.
        ListView list = main.feed.feedListView;
        int position = 1; // the header spacer comes first
        while (!post.equals(main.feed.items.get(position - 1).combinedId)) {
            position++;
        }
        // setSelection scrolls the row into view, and settle lets the list lay it out before it is
        // read.
        list.setSelection(position);
        StartApp.settle();
        // A ListView holds only its visible rows, so the child index is the adapter position minus
        // the first visible position.
        return (VkWallPostCell) list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Lets the feed's frame loop fetch the row's images. */
    static void images(VkWallPostCell cell) throws Exception {
        // Polls at most 40 × 500 ms, which is 20 s of looper time, until the cell holds
        // numberOfFrames bitmaps. If they never arrive, the assertion below fails.
        for (int i = 0; i < 40 && cell.bitmaps().size() < cell.numberOfFrames; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            StartApp.settle();
        }
        assertEquals(cell.numberOfFrames, cell.bitmaps().size());
    }

    static WallPostImageView image(VkWallPostCell cell, int i) {
        // Returns the i-th child of the row's imagesLayout. A child of another type throws
        // ClassCastException.
        return (WallPostImageView) ((android.view.ViewGroup) cell.findViewById(R.id.imagesLayout)).getChildAt(i);
    }

    /**
     * Collects the combinedIds from the favourites cursor, queried with a null argument, in cursor
     * order, and closes the cursor. With an empty table moveToFirst leaves the cursor after the
     * last row, so the list is empty.
     */
    static List<String> favourites() {
        List<String> ids = new ArrayList<>();
        Cursor c = DatabaseHelper.helper().itemDao().getCursorForFavourites(null);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            ids.add(VkFeedItem.fromCursor(c).combinedId);
        }
        c.close();
        return ids;
    }

    /**
     * A linear search over the feed's items that fails with an AssertionError naming the post when
     * it is absent.
     */
    static VkFeedItem item(MainActivity main, String post) {
        for (VkFeedItem item : main.feed.items) {
            if (post.equals(item.combinedId)) {
                return item;
            }
        }
        throw new AssertionError("no post " + post);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void tapOnTextExpandsAndCollapsesIt_itsLinksOpen() throws Exception {
        // Post "-1001_1" starts truncated with "..." and its like buttons hidden. A click shows
        // the full text and the buttons, and a second click truncates it again.
        MainActivity main = feed(false, 1001L);
        VkWallPostCell cell = cell(main, "-1001_1");
        TextView text = cell.findViewById(R.id.itemDescription);
        View likes = cell.findViewById(R.id.likeButtons);
        assertTrue(text.getText().toString().endsWith("..."));
        assertEquals(View.GONE, likes.getVisibility());

        text.performClick();
        assertTrue(text.getText().toString().endsWith("иначе будет горчить."));
        assertEquals(View.VISIBLE, likes.getVisibility());
        text.performClick();
        assertTrue(text.getText().toString().endsWith("..."));

        cell = cell(main, "-1001_6");
        text = cell.findViewById(R.id.itemDescription);
        text.performClick();
        Spannable shown = (Spannable) text.getText();
        assertTrue(shown.toString().endsWith("в Тики-баре."));
        // The expanded text of "-1001_6" must hold exactly one link, and calling its onClick
        // directly stands in for a tap on the span.
        ClickableSpan[] links = shown.getSpans(0, shown.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("Тики-баре", shown.subSequence(shown.getSpanStart(links[0]), shown.getSpanEnd(links[0])).toString());
        links[0].onClick(text);
        assertEquals("http://vk.com/club1004", started(main).getDataString());
    }

    @Test
    public void likeAndUnlikeReachVk() throws Exception {
        MainActivity main = feed(true, 1001L, 1002L);
        VkWallPostCell cell = cell(main, "-1002_8");
        View like = cell.findViewById(R.id.likeButton);
        // The starting like state and server count are read first, so the test holds either way.
        // The expected count is count + 1 for a like or count − 1 for an unlike.
        boolean liked = like.isSelected();
        int count = Servers.likes("-1002_8");

        like.performClick();
        // The row shows another post before VK answers: the answer stays with the post tapped.
        VkFeedItem tapped = item(main, "-1002_8");
        VkFeedItem other = item(main, "-1002_7");
        boolean otherLikes = other.user_likes;
        // Repopulating the row with "-1002_7" before settle checks that VK's answer updates the
        // tapped item and leaves the item now shown in the row unchanged.
        cell.populate(other, 0, false, false);
        StartApp.settle();
        assertEquals(!liked, tapped.user_likes);
        assertEquals(otherLikes, other.user_likes);
        cell.populate(tapped, 0, false, false);
        assertEquals(!liked, like.isSelected());
        assertEquals(count + (liked ? -1 : 1), Servers.likes("-1002_8"));

        // The second click reverses the first, so both the button and the server count return to
        // where they began.
        like.performClick();
        StartApp.settle();
        assertEquals(liked, like.isSelected());
        assertEquals(count, Servers.likes("-1002_8"));
    }

    @Test
    public void favouriteByButtonAndDoubleTapGoesToTheFavouritesFeed() throws Exception {
        MainActivity main = feed(false, 1001L);
        VkWallPostCell cell = cell(main, "-1001_2");
        View button = cell.findViewById(R.id.addToFavourites);

        // The button adds the post, and the favourites table then holds only "-1001_2".
        button.performClick();
        assertTrue(button.isSelected());
        assertEquals(Arrays.asList("-1001_2"), favourites());
        // the first favourite shows the hint, until it is dismissed
        main.findViewById(R.id.hideHintButton).performClick();
        assertTrue(UserData.favoritesHintIsShown());

        // Each double tap on the text toggles the favourite. The first removes it with one toast,
        // and the second adds it back with another.
        doubleTap(cell.findViewById(R.id.itemDescription));
        assertFalse(button.isSelected());
        assertEquals(Arrays.asList(), favourites());
        assertEquals(main.getString(R.string.Removed_from_favourites), toast());

        doubleTap(cell.findViewById(R.id.itemDescription));
        assertEquals(Arrays.asList("-1001_2"), favourites());
        assertEquals(main.getString(R.string.Added_to_favourites), toast());
    }

    private static void doubleTap(View view) throws Exception {
        // Sends DOWN at t, UP at t+60, DOWN at t+120 and UP at t+180, all at (20, 10) inside the
        // view, which makes two taps close enough to count as a double tap.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + 60 * i, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 20, 10, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        StartApp.settle();
    }

    @Test
    public void removingAGroupDropsItsPostsAndBansIt() throws Exception {
        // A subcategory for group 1002 is selected first so the test can show that removing the
        // group clears it.
        UserData.setSelectedSubcategories(new HashSet<>(Arrays.asList("sub_1002")));
        MainActivity main = feed(true, 1001L, 1002L);
        cell(main, "-1002_7").findViewById(R.id.removeGroup).performClick();
        // The remove button opens a confirmation dialog, and the action runs only after its
        // positive button is clicked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle();

        // After confirming, every non-ad item comes from -1001. Only 1001 stays chosen, the
        // subcategory set is empty and 1002 is banned.
        for (VkFeedItem item : main.feed.items) {
            if (!item.isAd()) { // the backend's sponsored posts come from groups of their own
                assertEquals(-1001L, (long) item.source_id);
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(1001L)), UserData.chosenGroups());
        assertTrue(UserData.selectedSubcategories().isEmpty());
        assertTrue(UserData.bannedGroups().contains(1002L));
        assertEquals(main.getString(R.string.Group_unsubscribed), toast());
    }

    @Test
    public void videoOpensThePlayerThatVideoGetGives_withoutLoginThePostPage() throws Exception {
        // Signed in, tapping the video image starts ACTION_VIEW on the video_ext URL that the stub
        // server on localhost gives, whatever its port.
        MainActivity main = feed(true, 1001L);
        VkWallPostCell cell = cell(main, "-1001_4");
        image(cell, 0).performClick();
        StartApp.settle();
        Intent player = started(main);
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertTrue(player.getDataString(), player.getDataString().matches(
                "http://127.0.0.1:\\d+/video_ext.php\\?oid=-1001&id=456239017&hash=a3f9c2"));

        // With the token cleared, the same tap opens the post's page on m.vk.com instead.
        UserData.setVkToken(null, null);
        image(cell, 0).performClick();
        assertEquals("https://m.vk.com/wall-1001_4", started(main).getDataString());
    }
}
