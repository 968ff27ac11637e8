/*
 * Tests the comments screen against a local replacement of the VK API, whose base address comes
 * from the system property myata.vk.api_url. The helpers open the screen for an owner and post
 * pair, type and send text, and read the server's comment count straight from wall.getComments.
 * Assertions then compare what the screen shows with what the server holds. Server state carries
 * over between calls, so tests read a count before acting and compare against it rather than
 * against fixed totals.
 */
package com.obtavo.myata.jobs;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtavo.myata.AppTest;
import com.obtavo.myata.R;
import com.obtavo.myata.activity.CommentsActivity;
import com.obtavo.myata.db.dao.DatabaseHelper;
import com.obtavo.myata.util.UserData;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.obtavo.myata.StartApp.settle;
import static com.obtavo.myata.StartApp.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 7: the comments of a post, with their authors, paging, refresh and sending. */
public class CommentsJobTest extends AppTest {

    /** Calls the VK replacement directly, e.g. to add comments as another user; gives the answer. */
    static String vk(String method, String query) throws Exception {
        // The query is appended without URL encoding, so callers pass only values that need no
        // escaping, such as the ASCII texts used here; try-with-resources closes the stream.
        try (InputStream in = new URL(System.getProperty("myata.vk.api_url") + "/" + method + "?" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The number of comments the VK replacement holds for the post. */
    static int count(long owner, long post) throws Exception {
        // The count is taken with a regex on the raw JSON answer, so it is the first "count" field
        // found; if none is found, assertTrue fails the test before parseInt runs.
        Matcher m = Pattern.compile("\"count\":(\\d+)").matcher(vk("wall.getComments", "owner_id=" + owner + "&post_id=" + post));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    /**
     * The owner id goes in the extra source_id and the post id in post_id, both as longs; group
     * owners are negative, as in -1001.
     */
    static CommentsActivity open(long owner, long post) throws Exception {
        return start(CommentsActivity.class, new Intent().putExtra("source_id", owner).putExtra("post_id", post));
    }

    /**
     * The text is set directly on the field and the send button is clicked, so no keyboard events
     * are involved.
     */
    static void send(CommentsActivity comments, String text) throws Exception {
        ((EditText) comments.findViewById(R.id.commentTextArea)).setText(text);
        click(comments, R.id.sendComment);
    }

    @Test
    public void showsCommentsWithTheirAuthors() throws Exception {
        // The two authors and their two comments are all expected on screen, which shows that
        // authors are loaded alongside the comment texts.
        List<String> texts = visibleTexts(open(-1001, 1));
        assertTrue(texts.toString(), texts.containsAll(List.of("Иван Петров", "А если без рома?",
                "Анна Смирнова", "Тогда это уже лимонад :)")));
    }

    @Test
    public void failedFirstLoadShowsTheLoadButtonWhichLoadsThem() throws Exception {
        // Only the opening runs inside offline(...) for the VK address property, so the first load
        // fails; the click on the load button afterwards runs outside it.
        CommentsActivity comments = offline("myata.vk.api_url", () -> open(-1001, 1));
        String loadMore = comments.getString(R.string.load_more_comments);
        assertTrue(visibleTexts(comments).contains(loadMore));
        FeedJobTest.clickText(comments, loadMore);
        assertTrue(visibleTexts(comments).contains("А если без рома?"));
    }

    @Test
    public void loadMoreGetsTheOlderPageAndRefreshTheNewComment() throws Exception {
        // Adding 103 comments makes the total exceed the first page of 100; for example, with 110
        // in all, the load button names 10 more.
        for (int i = 0; i < 103; i++) {
            vk("wall.addComment", "owner_id=-1002&post_id=9&text=page" + i + "&access_token=vk-token-ivan");
        }
        int total = count(-1002, 9);
        CommentsActivity comments = open(-1002, 9);
        ListView list = comments.findViewById(R.id.commentsList);
        TextView more = comments.findViewById(R.id.loadMoreTitle);
        // The first load stores exactly one page of 100 comments in the local table.
        assertEquals(100, DatabaseHelper.helper().commentsDao().count());
        assertTrue(more.getText().toString(), more.getText().toString().contains(String.valueOf(total - 100)));

        // Selecting row 0 scrolls to the top, where the load button sits; settle lets the
        // resulting work finish before the click.
        list.setSelection(0);
        settle();
        more.performClick();
        settle();
        assertEquals(total, DatabaseHelper.helper().commentsDao().count());
        // Once every comment is stored nothing older remains, so the load button header is removed
        // from the list.
        assertEquals(0, list.getHeaderViewsCount());

        // This comment is added with a different token, so it comes from another user; the update
        // button must fetch it.
        vk("wall.addComment", "owner_id=-1002&post_id=9&text=fresh&access_token=vk-token-maria");
        click(comments, R.id.updateButton);
        assertTrue(visibleTexts(comments).contains("fresh"));
    }

    @Test
    public void sentCommentShowsInTheListAndOnTheServer() throws Exception {
        // The token and user id are set first so that sending is allowed.
        UserData.setVkToken("vk-token-anna", 101L);
        CommentsActivity comments = open(-1001, 4);
        int before = count(-1001, 4);
        // System.nanoTime() makes the text unique among the comments, so the contains checks can
        // only match this send.
        String text = "Отличный рецепт " + System.nanoTime();
        send(comments, text);
        assertEquals(before + 1, count(-1001, 4));
        assertTrue(vk("wall.getComments", "owner_id=-1001&post_id=4").contains(text));
        assertTrue(visibleTexts(comments).contains(text));
        // After a successful send, the input field is cleared.
        assertEquals("", ((EditText) comments.findViewById(R.id.commentTextArea)).getText().toString());
    }

    @Test
    public void blankCommentIsNotSent() throws Exception {
        UserData.setVkToken("vk-token-anna", 101L);
        CommentsActivity comments = open(-1001, 4);
        int before = count(-1001, 4);
        // Text made only of spaces counts as blank and leaves the server count unchanged.
        send(comments, "   ");
        assertEquals(before, count(-1001, 4));
        // No dialog appears and the send button stays enabled, so nothing was started for the
        // blank text.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(comments.findViewById(R.id.sendComment).isEnabled());
    }
}
