/*
 * Robolectric tests of a post's share menu, opened with the row's repostButton and driven through
 * AppTest's click. They check toggling the favourite, copying the link and the text, opening in a
 * browser, reposting to the wall on the stub server and logging in first when no token is held.
 * They also check the rows hidden for posts or devices that cannot use them, and that mail, SMS
 * and album saving carry the post's link and photos. menu opens the menu for a row, and clipboard
 * reads the text of the primary clip.
 */
package com.obtavo.myata.jobs;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.obtavo.myata.AppTest;
import com.obtavo.myata.R;
import com.obtavo.myata.activity.MainActivity;
import com.obtavo.myata.activity.view.VkWallPostCell;
import com.obtavo.myata.util.C;
import com.obtavo.myata.util.UserData;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.server.Servers;

import static com.obtavo.myata.jobs.PostJobTest.cell;
import static com.obtavo.myata.jobs.PostJobTest.favourites;
import static com.obtavo.myata.jobs.PostJobTest.feed;
import static com.obtavo.myata.jobs.PostJobTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the share menu of a post (ShareMenu), opened by the post's share button. */
public class ShareJobTest extends AppTest {

    /**
     * Every post link in these tests is this prefix followed by the combinedId, for example LINK +
     * "-1002_9".
     */
    private static final String LINK = "http://newsapp.example/mint/?id=";

    private static void menu(VkWallPostCell cell) {
        cell.findViewById(R.id.repostButton).performClick();
    }

    private static String clipboard(Context context) {
        // With an empty clipboard getPrimaryClip returns null, so this throws and fails the test.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void repostReachesTheWall_favouriteCopiesAndBrowser() throws Exception {
        MainActivity main = feed(true, 1001L, 1002L);
        VkWallPostCell cell = cell(main, "-1002_9");
        assertFalse(Servers.reposted("-1002_9", 101));

        menu(cell);
        // The favourites row shows Add before the click. Once clicked, favoritesTxt can no longer
        // be found, and after reopening it shows Remove.
        assertEquals(main.getString(R.string.Add_to_Favorites), ((TextView) main.findViewById(R.id.favoritesTxt)).getText());
        click(main, R.id.addRemoveFavorites);
        assertNull(main.findViewById(R.id.favoritesTxt));
        assertTrue(favourites().contains("-1002_9"));
        menu(cell);
        assertEquals(main.getString(R.string.Remove_from_Favorites), ((TextView) main.findViewById(R.id.favoritesTxt)).getText());

        click(main, R.id.copyLink);
        assertEquals(LINK + "-1002_9", clipboard(main));
        assertEquals(main.getString(R.string.Link_copied), toast());
        // copyText from another post, "-1001_6", copies its full text, with the link word as plain
        // text.
        menu(cell(main, "-1001_6"));
        click(main, R.id.copyText);
        assertEquals("Старый добрый Куба либре: ром, кола и долька лайма. Больше рецептов на роме — в Тики-баре.",
                clipboard(main));
        menu(cell);
        click(main, R.id.openInBrowser);
        Intent browser = started(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(LINK + "-1002_9", browser.getDataString());

        menu(cell);
        // Reposting as user 101 must reach the stub server's wall and show the wall toast.
        click(main, R.id.shareVkButton);
        assertTrue(Servers.reposted("-1002_9", 101));
        assertEquals(main.getString(R.string.Post_is_on_the_wall), toast());
    }

    @Test
    public void repostWithoutTokenWaitsForTheVkLogin_rowsThePostCannotUseAreHidden() throws Exception {
        // No token is held, so the repost tap waits for a login. That login leaves "vk-token-ivan"
        // stored, and the repost is made as user 102.
        vkUser(102, "vk-token-ivan");
        MainActivity main = feed(false, 1001L);
        menu(cell(main, "-1001_3"));
        // no photos and no SMS app on the device
        assertEquals(View.GONE, main.findViewById(R.id.saveToAlbum).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.shareSmsButton).getVisibility());
        click(main, R.id.shareVkButton);
        assertEquals("vk-token-ivan", UserData.vkToken());
        assertTrue(Servers.reposted("-1001_3", 102));

        menu(cell(main, "-1001_4"));
        // For "-1001_4" the whole saveToAlbumWrapper is hidden, not only the button.
        assertEquals(View.GONE, main.findViewById(R.id.saveToAlbumWrapper).getVisibility());
    }

    @Test
    public void emailSmsAndAlbumCarryThePostAndItsPhotos() throws Exception {
        // Mounted storage and a ResolveInfo for the mms-sms view intent make the SMS row usable.
        // images waits for the row's bitmaps so the shares have photos to attach.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResolveInfo sms = new ResolveInfo();
        sms.activityInfo = new ActivityInfo();
        sms.activityInfo.packageName = "sms.app";
        sms.activityInfo.name = "sms.app.Send";
        shadowOf(C.context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms"), sms);
        MainActivity main = feed(false, 1001L);
        VkWallPostCell cell = cell(main, "-1001_5");
        PostJobTest.images(cell);

        menu(cell);
        click(main, R.id.shareMailButton);
        // The chooser wraps an ACTION_SEND_MULTIPLE with the i_like_it subject, text containing
        // the post link and two attached files, the second of them non-empty.
        Intent mail = started(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(main.getString(R.string.i_like_it), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(LINK + "-1001_5"));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        assertTrue(new File(files.get(1).getPath()).length() > 0);

        menu(cell);
        click(main, R.id.shareSmsButton);
        // The SMS body is exactly the i_like_it text, " - " and the post link.
        assertEquals(main.getString(R.string.i_like_it) + " - " + LINK + "-1001_5", started(main).getStringExtra("sms_body"));

        menu(cell);
        click(main, R.id.saveToAlbum);
        assertEquals(main.getString(R.string.Saved_to_album), toast());
        String[] saved = C.photosDir().list();
        // File.list gives no defined order, so the names are sorted before checking that the first
        // is photo 0 of "-1001_5".
        Arrays.sort(saved);
        assertEquals(2, saved.length);
        assertTrue(saved[0], saved[0].endsWith("_1001_5_0.jpg"));
    }
}
