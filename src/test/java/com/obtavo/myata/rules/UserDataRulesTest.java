/*
 * Checks how UserData writes and reads its SharedPreferences by opening the same files directly
 * and comparing raw strings. file opens a preference file by name, and signedOut opens the
 * per-user file for user id -1, used while nobody is signed in. The tests cover the flat likes
 * stats format and comma-joined sets that skip unreadable items. They also cover how signing in
 * and out switches per-user keys while keys in the default file stay.
 */
package com.obtavo.myata.rules;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.obtavo.myata.AppTest;
import com.obtavo.myata.db.domain.vk.VkProfile;
import com.obtavo.myata.util.UserData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** UserData's stored formats and files, read back by the feed filter, the feeds and login (jobs 2, 4, 10). */
public class UserDataRulesTest extends AppTest {

    private static SharedPreferences file(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static SharedPreferences signedOut() {
        return file(UserData.SHARED_PREFERENCES + ".-1");
    }

    @Test
    public void likesStatsAreStoredFlatAsKeyValuePairs() throws Exception {
        // the start's own likes refresh writes the same key: let it finish first
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in queue order, so once this marker task has
        // run, every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        Map<String, Float> stats = new HashMap<>();
        stats.put("7", 1.5f);
        UserData.setGroupLikesStats(stats);
        // One entry becomes key and value, each followed by a comma, so the string ends with a
        // comma.
        assertEquals("7,1.5,", signedOut().getString("group_likes_stats", null));

        // The trailing odd has no value and is expected to be skipped, leaving two entries.
        signedOut().edit().putString("group_likes_stats", "7,1.5,k_for_min_likes,0.2,odd").commit();
        stats.put("k_for_min_likes", 0.2f);
        assertEquals(stats, UserData.groupLikesStats());
    }

    @Test
    public void setsAreJoinedWithCommasAndUnreadableItemsSkipped() {
        UserData.setChosenGroups(new LinkedHashSet<>(Arrays.asList(3L, 7L)));
        // A LinkedHashSet fixes the order, so the joined string is exactly 3,7.
        assertEquals("3,7", signedOut().getString("chosen_groups", null));

        // x and the empty item are skipped, and an empty stored string gives an empty set.
        signedOut().edit().putString("chosen_groups", "3,x,,7").putString("banned_groups", "").commit();
        assertEquals(new HashSet<>(Arrays.asList(3L, 7L)), UserData.chosenGroups());
        assertTrue(UserData.bannedGroups().isEmpty());
        // Selected subcategories live in the default file, not the per-user one; the leading and
        // doubled commas yield no entries.
        file(UserData.SHARED_PREFERENCES_DEFAULT).edit()
                .putString(UserData.SELECTED_SUBCATEGORIES, ",sub_1,,sub_2").commit();
        assertEquals(new HashSet<>(Arrays.asList("sub_1", "sub_2")), UserData.selectedSubcategories());
    }

    @Test
    public void perUserKeysFollowTheSignedInUserAndLogoutClearsTheSession() {
        UserData.setChosenGroups(Collections.singleton(1L));
        UserData.setSelectedSubcategories(Collections.singleton("sub_1"));

        // Signing in as user 42 stores the token in the default file and moves per-user reads to
        // user 42's file. Chosen groups set while signed out are therefore no longer seen, while
        // subcategories, kept in the default file, still are.
        UserData.setVkToken("tok", 42L);
        assertEquals("tok", file(UserData.SHARED_PREFERENCES_DEFAULT).getString(UserData.VK_TOKEN, null));
        assertEquals(Long.valueOf(42), UserData.userId());
        assertTrue(UserData.chosenGroups().isEmpty());
        assertEquals(Collections.singleton("sub_1"), UserData.selectedSubcategories());
        UserData.setShowRestoreGroups(true);
        // The flag's key includes the user id, and the flag is also stored in that user's file.
        assertTrue(file(UserData.SHARED_PREFERENCES + ".42").getBoolean("user_id_groups42", false));
        VkProfile profile = new VkProfile();
        profile.bdate = "14.2.1991";
        UserData.setVkProfile(profile);
        // Age is derived from the birth date when read, so only a lower bound is checked.
        assertTrue(Integer.parseInt(UserData.vkProfile().age) >= 33);

        // Logging out clears the token and profile and returns to user -1, whose chosen groups
        // from before sign-in come back.
        UserData.setVkToken(null, null);
        assertNull(UserData.vkToken());
        assertEquals(Long.valueOf(-1), UserData.userId());
        assertNull(UserData.vkProfile());
        assertEquals(Collections.singleton(1L), UserData.chosenGroups());
    }
}
