/*
 * Stores items through DatabaseHelper's VkFeedItemDao and checks how favourites are kept apart
 * from feed rows and how removals treat them. post builds an item for a group: the negated group
 * becomes the source id and the prefix of the combined id, and the feed id is null for items only
 * saved as favourites.
 */
package com.obtavo.myata.rules;

import com.obtavo.myata.AppTest;
import com.obtavo.myata.db.dao.DatabaseHelper;
import com.obtavo.myata.db.dao.VkFeedItemDao;
import com.obtavo.myata.db.domain.categories.Category;
import com.obtavo.myata.db.domain.vk.VkFeedItem;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The feed item table's favourites and removals (jobs 5, 6, 11). */
public class VkFeedItemDaoRulesTest extends AppTest {

    @Test
    public void favouritesAreCopiesUnderTheirOwnFeedWithCategoryTitleAndImage() {
        VkFeedItemDao dao = DatabaseHelper.helper().itemDao();
        VkFeedItem rum = post(7, 1, 100, "main");
        rum.categoryId = "c1";
        rum.categoryTitle = "c1zv35UjHRB5Ромzv35UjHRB5http://img/c1";
        dao.persist(rum);
        // The favourite is a separate row: rum stays in main and also counts as a favourite.
        dao.saveAsFavourite(rum);
        dao.saveAsFavourite(post(8, 2, 200, null));
        dao.persist(post(9, 3, 300, "main"));
        List<VkFeedItem> asked = Arrays.asList(post(7, 1, 0, null), post(8, 2, 0, null), post(9, 3, 0, null));
        // Of the three items asked about, only the two saved as favourites match; post 9 is in
        // main only.
        assertEquals(new HashSet<>(Arrays.asList("-7_1", "-8_2")), dao.existingInFavourites(asked));

        Map<String, Category> categories = dao.favouriteCategoriesTitles();
        // The favourite without a category is listed under my_groups_category_id with no title.
        assertEquals(new HashSet<>(Arrays.asList("c1", "my_groups_category_id")), categories.keySet());
        // The stored categoryTitle packs a title and an image, and both parts are read back.
        assertEquals("Ром", categories.get("c1").title.ru);
        assertEquals("http://img/c1", categories.get("c1").image.large);
        assertNull(categories.get("my_groups_category_id").title.ru);

        dao.removeFavourite(rum);
        assertEquals(new HashSet<>(Arrays.asList("-8_2")), dao.existingInFavourites(asked));
        // Removing the favourite leaves the main row, which countExisting still finds.
        assertEquals(1, dao.countExisting("main", rum));
    }

    @Test
    public void removalsKeepFavouritesOrTakeAllOfAGroup() {
        VkFeedItemDao dao = DatabaseHelper.helper().itemDao();
        for (long date = 100; date <= 300; date += 100) {
            // Group 7 gets posts 100, 200 and 300, each dated like its id.
            dao.persist(post(7, date, date, "main"));
        }
        dao.persist(post(8, 4, 250, "main"));
        dao.saveAsFavourite(post(8, 5, 50, null));

        // Removing group 7 at its post of date 200: the newer rows above it are counted, then all go.
        assertEquals(1, dao.removeSourceBeforeCurrent(-7L, 200));
        dao.removeSourceId(-7L);
        // getByGroupId takes the positive group id and gives null, not an empty list, when nothing
        // is left.
        assertNull(dao.getByGroupId(7L));
        // Group 8 keeps its main post and its favourite.
        assertEquals(2, dao.getByGroupId(8L).size());

        // removeAll deletes the one remaining main row and returns that count, leaving the
        // favourite.
        assertEquals(1, dao.removeAll());
        assertEquals(1, dao.countFavourites());
        // With null, the one remaining row, the favourite, is returned.
        assertEquals(1, dao.getByGroupId(null).size());
    }

    private static VkFeedItem post(long group, long id, long date, String feed) {
        VkFeedItem item = new VkFeedItem();
        item.source_id = -group;
        item.post_id = id;
        item.date = date;
        item.newsFeedId = feed;
        item.combinedId = -group + "_" + id;
        return item;
    }
}
