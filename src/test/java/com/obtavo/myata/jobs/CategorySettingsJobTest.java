/*
 * Drives ChooseCategoriesActivity through its two lists. The tests cover selecting categories and
 * subcategories, opening a feed from a row, signing in from the groups row and banning one group,
 * and recovering from a failed load. row lays a list out at a tall fixed size, then finds the
 * CategoryCell whose title matches. The tests expect the counters to read selected over total, as
 * 0/3 turning into 3/3 shows.
 */
package com.obtavo.myata.jobs;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtavo.myata.AppTest;
import com.obtavo.myata.R;
import com.obtavo.myata.StartApp;
import com.obtavo.myata.activity.ChooseCategoriesActivity;
import com.obtavo.myata.activity.MainActivity;
import com.obtavo.myata.activity.view.CategoriesListView;
import com.obtavo.myata.activity.view.CategoryCell;
import com.obtavo.myata.util.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 10: category settings (ChooseCategoriesActivity). */
public class CategorySettingsJobTest extends AppTest {

    /** The row of the visible page showing this title (the header row of "my groups" is row 0). */
    static CategoryCell row(ChooseCategoriesActivity a, int list, String title) throws Exception {
        ListView view = (ListView) a.findViewById(list);
        // A height of 4000 pixels makes the ListView create children for every row that fits in
        // it, so rows beyond a normal screen can be found. A missing title fails with the visible
        // texts listed.
        view.measure(0, 0);
        view.layout(0, 0, 480, 4000);
        StartApp.settle();
        for (int i = 0; i < view.getChildCount(); i++) {
            CategoryCell cell = (CategoryCell) view.getChildAt(i);
            if (title.contentEquals(cell.categoryTitle.getText())) {
                return cell;
            }
        }
        throw new AssertionError("no row " + title + " in " + StartApp.visibleTexts(a));
    }

    @Test
    public void selectCategoryOpenItsFeedAndRead() throws Exception {
        ChooseCategoriesActivity a = start(ChooseCategoriesActivity.class, new Intent());
        a.onBackPressed();
        // Back with nothing selected only shows a toast; the activity stays open.
        assertEquals(a.getString(R.string.no_selected_categories), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        CategoryCell classic = row(a, R.id.chooseCategoryList, "Классика");
        classic.selectCategory.performClick();
        // Selecting a category stores all its subcategories, here two, so the counter reads 2/2.
        assertEquals(new HashSet<>(Arrays.asList("sub_1001", "sub_1004")), UserData.selectedSubcategories());
        assertEquals("2/2", classic.categoriesNumber.getText().toString());

        // Tapping the image opens the feed of the category's subcategories; the order of the array
        // is not checked.
        classic.categoryImage.performClick();
        Intent feed = started(a);
        assertEquals(MainActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals("Классика", feed.getStringExtra("feedTitle"));
        assertEquals(new HashSet<>(Arrays.asList("sub_1001", "sub_1004")),
                new HashSet<>(Arrays.asList(feed.getStringArrayExtra("subcategories"))));

        // Tapping the row itself opens the subcategory list in the same activity. Back later
        // returns to the categories with their title.
        row(a, R.id.chooseCategoryList, "Домашний бар").performClick();
        CategoryCell barware = row(a, R.id.chooseSubcategoryList, "Барный инвентарь");
        barware.selectCategory.performClick();
        assertTrue(UserData.selectedSubcategories().contains("sub_1007"));
        barware.performClick();
        feed = started(a);
        assertArrayEquals(new String[]{"sub_1007"}, feed.getStringArrayExtra("subcategories"));
        assertEquals("Барный инвентарь", feed.getStringExtra("feedTitle"));
        a.onBackPressed();
        assertEquals(a.getString(R.string.choose_categories_title), ((TextView) a.findViewById(R.id.titleLabel)).getText().toString());
        // One of the three subcategories of Домашний бар is selected, so its counter reads 1/3.
        assertEquals("1/3", row(a, R.id.chooseCategoryList, "Домашний бар").categoriesNumber.getText().toString());

        // Read opens MainActivity and finishes this activity.
        click(a, R.id.readButton);
        assertEquals(MainActivity.class.getName(), started(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void loginFromGroupsRowThenSelectAllDeselectOneAndOpenGroups() throws Exception {
        // The VK sign-in answers as user 101 with this token. The groups row then becomes the my
        // groups header over that user's three groups.
        vkUser(101, "vk-token-anna");
        ChooseCategoriesActivity a = start(ChooseCategoriesActivity.class, new Intent());
        row(a, R.id.chooseCategoryList, a.getString(R.string.login_to_read_your_groups)).performClick();
        StartApp.settle();
        assertEquals("vk-token-anna", UserData.vkToken());
        CategoryCell header = row(a, R.id.chooseCategoryList, a.getString(R.string.my_groups));
        assertEquals("0/3", header.categoriesNumber.getText().toString());

        header.selectCategory.performClick();
        // Selecting the header chooses all three groups at once.
        assertEquals(new HashSet<>(Arrays.asList(1001L, 1002L, 1003L)), UserData.chosenGroups());
        assertEquals("3/3", header.categoriesNumber.getText().toString());

        header.performClick();
        // Deselecting a single group in the subcategory list stores it as banned.
        row(a, R.id.chooseSubcategoryList, "Коктейльная карта").selectCategory.performClick();
        assertEquals(new HashSet<>(Arrays.asList(1001L)), UserData.bannedGroups());
        row(a, R.id.chooseSubcategoryList, "Бар на кухне").performClick();
        Intent feed = started(a);
        assertArrayEquals(new long[]{1002}, feed.getLongArrayExtra("groupIds"));
        assertEquals("Бар на кухне", feed.getStringExtra("feedTitle"));

        a.onBackPressed();
        row(a, R.id.chooseCategoryList, a.getString(R.string.my_groups)).categoryImage.performClick();
        feed = started(a);
        assertEquals("Мои группы", feed.getStringExtra("feedTitle"));
        // The my groups feed is expected to hold the chosen groups minus the banned ones: 1001,
        // 1002 and 1003 minus 1001 leaves 1002 and 1003.
        assertEquals(new HashSet<>(Arrays.asList(1002L, 1003L)), set(feed.getLongArrayExtra("groupIds")));
    }

    @Test
    public void failedLoadIsRetriedWhileShown_theHintNamesTheFirstCategory_aRestartTakesStoredChoices() throws Exception {
        // The first load runs with the backend address unreachable, so it fails and the error
        // toast shows. The address is restored before the retry.
        ActivityController<ChooseCategoriesActivity> controller = offline("myata.backend.url", () -> {
            ActivityController<ChooseCategoriesActivity> c = Robolectric.buildActivity(ChooseCategoriesActivity.class, new Intent()).setup();
            StartApp.settle();
            return c;
        });
        ChooseCategoriesActivity a = controller.get();
        assertEquals(a.getString(R.string.category_error), ShadowToast.getTextOfLatestToast());
        // Two seconds on the main looper let the retry fire while the screen is shown, and this
        // time the list loads.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        StartApp.settle();
        CategoriesListView list = (CategoriesListView) a.findViewById(R.id.chooseCategoryList);
        assertEquals(View.VISIBLE, list.getVisibility());
        TextView hint = (TextView) a.findViewById(R.id.hintLayout).findViewById(R.id.categoryTitle);
        // The hint names the first loaded category by its ru title.
        assertEquals(list.categories.get(0).title.ru, hint.getText().toString());

        // The categories came after the first onStart; a choice changed elsewhere shows on the next.
        row(a, R.id.chooseCategoryList, "Классика").selectCategory.performClick();
        assertTrue(a.findViewById(R.id.readButton).isEnabled());
        // The stored choice is cleared while the activity is stopped. Restart and resume read it
        // again, so read is disabled.
        controller.pause().stop();
        UserData.setSelectedSubcategories(new HashSet<String>());
        controller.restart().resume();
        assertFalse(a.findViewById(R.id.readButton).isEnabled());
    }

    /**
     * Boxes the ids so they compare as a set, regardless of order.
     */
    private static HashSet<Long> set(long[] ids) {
        HashSet<Long> s = new HashSet<>();
        for (long id : ids) s.add(id);
        return s;
    }
}
