/*
 * Robolectric tests that open the photo browser by tapping a photo of post "-1001_5" in a
 * signed-out feed of group 1001, then drive it with synthetic drags and button clicks. open builds
 * the feed with PostJobTest's helpers, checks that the tap started PhotoBrowser, starts it with
 * that same intent and runs the main looper. idle advances the paused main looper and then calls
 * StartApp.settle. drag sends a whole gesture through dispatchTouchEvent and then idles. One test
 * covers paging and the copy, save and share buttons; the other covers a swipe down closing the
 * browser or springing back.
 */
package com.obtavo.myata.jobs;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obtavo.myata.AppTest;
import com.obtavo.myata.R;
import com.obtavo.myata.StartApp;
import com.obtavo.myata.activity.MainActivity;
import com.obtavo.myata.activity.PhotoBrowser;
import com.obtavo.myata.util.C;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;

import static com.obtavo.myata.jobs.PostJobTest.cell;
import static com.obtavo.myata.jobs.PostJobTest.feed;
import static com.obtavo.myata.jobs.PostJobTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the photo browser, opened from a photo of a post in the feed. */
public class PhotoBrowserJobTest extends AppTest {

    /**
     * photo is the index of the tapped image inside the post's imagesLayout, and the browser is
     * expected to open at that page. The 500 ms idle lets the pager lay out before callers read
     * it.
     */
    private static PhotoBrowser open(int photo) throws Exception {
        MainActivity main = feed(false, 1001L);
        image(cell(main, "-1001_5"), photo).performClick();
        // started(main) is the intent the feed launched for the tap. Checking its class fails
        // early if the tap opened something else.
        Intent intent = started(main);
        assertEquals(PhotoBrowser.class.getName(), intent.getComponent().getClassName());
        PhotoBrowser browser = start(PhotoBrowser.class, intent);
        idle(500);
        return browser;
    }

    private static void idle(int ms) throws Exception {
        // Robolectric's main looper is paused, so posted callbacks and animations run only when
        // its clock is moved on; idleFor runs everything due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        StartApp.settle();
    }

    /** A one-finger drag from (x, y) by (dx, dy), in four moves. */
    private static void drag(View view, float x, float y, float dx, float dy) throws Exception {
        // All events share the down time t and are spaced 10 ms apart. For i from 0 to 5, f is 0,
        // 0.25, 0.5, 0.75, 1 and 1, so there is a DOWN at the start, four MOVEs and an UP at the
        // end point. For drag(…, 40, 200, 250, 0), x goes 40, 102.5, 165, 227.5, 290 and the
        // finger lifts at 290.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(i, 4) / 4f;
            MotionEvent e = MotionEvent.obtain(t, t + 10 * i, action, x + dx * f, y + dy * f, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        // One second lets a page settle or a close animation finish before the caller asserts.
        idle(1000);
    }

    @Test
    public void photoOpensAtItsPage_pagesTurn_photoIsSavedCopiedAndShared() throws Exception {
        // Tapping the second photo means the pager must start at page 1, while the intent still
        // carries both photo URLs.
        PhotoBrowser browser = open(1);
        GalleryViewPager pager = browser.findViewById(R.id.viewer);
        List<String> photos = browser.getIntent().getStringArrayListExtra("photos");
        assertEquals(2, photos.size());
        assertTrue(photos.get(1), photos.get(1).endsWith("/img/lemon-600x800.png"));
        assertEquals(1, pager.getCurrentItem());

        // A 250 px drag to the right turns back to page 0.
        drag(browser.findViewById(R.id.wrapper), 40, 200, 250, 0);
        assertEquals(0, pager.getCurrentItem());
        // Polls at most 40 × 250 ms, which is 10 s of looper time, until the current view has a
        // drawable.
        for (int i = 0; i < 40 && pager.mCurrentView.getDrawable() == null; i++) {
            idle(250); // the full photo arrives
        }
        assertNotNull(pager.mCurrentView.getDrawable());

        // Copy puts the URL of the current page's photo, photos.get(0), on the clipboard.
        browser.findViewById(R.id.copy_btn).performClick();
        ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(photos.get(0), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The storage permission is granted first so that save writes the file. The saved name
        // ends with the post id and photo index 0.
        shadowOf(browser.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        browser.findViewById(R.id.save_btn).performClick();
        assertEquals(browser.getString(R.string.Saved_to_album), ShadowToast.getTextOfLatestToast());
        String[] saved = C.photosDir().list();
        assertEquals(1, saved.length);
        assertTrue(saved[0], saved[0].endsWith("_1001_5_0.jpg"));

        browser.findViewById(R.id.share_btn).performClick();
        // The started intent is a chooser, and the ACTION_SEND it wraps carries the photo URL as
        // text and a non-empty file as the stream.
        Intent share = started(browser).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(photos.get(0)));
        Uri photo = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(photo.getPath()).length() > 0);
    }

    @Test
    public void swipeDownClosesTheBrowser_aShortOneSpringsBack() throws Exception {
        PhotoBrowser browser = open(0);
        View wrapper = browser.findViewById(R.id.wrapper);
        // A 30 px drag down leaves the browser open, and a 300 px drag finishes it.
        drag(wrapper, 150, 100, 0, 30);
        assertFalse(browser.isFinishing());
        drag(wrapper, 150, 100, 0, 300);
        assertTrue(browser.isFinishing());
    }
}
