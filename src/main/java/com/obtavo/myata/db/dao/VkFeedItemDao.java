/*
 * ORMLite DAO for VK feed items. The table holds both ordinary feeds, keyed by news_feed_id, and
 * favourite copies stored under the fixed feed id favourites_news_feed_id. Items are saved, looked
 * up by source, checked for prior presence by combined id, and listed as Android Cursors.
 * saveAsFavourite creates separate rows flagged is_favourite, so removeAll keeps them while
 * removeFeed with a null id clears everything; favourite categories are parsed back from a packed
 * categoryTitle column.
 */
package com.obtavo.myata.db.dao;

import android.database.Cursor;
import android.util.Log;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.obtavo.myata.db.domain.categories.Category;
import com.obtavo.myata.db.domain.categories.CategoryPhoto;
import com.obtavo.myata.db.domain.categories.CategoryTitle;
import com.obtavo.myata.db.domain.vk.VkFeedItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VkFeedItemDao extends CommonDao<VkFeedItem, Integer> {

    public VkFeedItemDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, VkFeedItem.class);
    }

    /**
     * A null gid returns every item; otherwise source_id must equal -gid, e.g. gid 123 matches
     * source_id -123. An empty result comes back as null, never as an empty list.
     */
    public List<VkFeedItem> getByGroupId(Long gid) {
        List<VkFeedItem> res = null;
        try {
            if (gid == null) {
                res = queryBuilder().query();
            } else {
                res = queryBuilder()
                        .where()
                        .eq("source_id", -gid)
                        .query();
            }
            if (res == null || res.isEmpty())
                res = null;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return res;
    }

    /**
     * Inserts every item with no duplicate check, unlike VkCommentDao.save, collecting persist's
     * result for each.
     */
    public List<Integer> save(List<VkFeedItem> items) {
        List<Integer> idsList = new ArrayList<>();
        if (items != null) {
            for (VkFeedItem item : items)
                idsList.add(persist(item));
        }

        return idsList;
    }

    @Override
    public int persist(VkFeedItem feedItem) {
        // Clears nonOpenedText when text is null, so no row is stored with nonOpenedText but
        // without text.
        if (feedItem.text == null)
            feedItem.nonOpenedText = null;

        return super.persist(feedItem);
    }

    /**
     * Deletes only rows not flagged favourite, so favourites survive a clear.
     */
    public int removeAll() {
        try {
            DeleteBuilder<VkFeedItem, Integer> deleteBuilder = deleteBuilder();

            deleteBuilder
                    .where()
                    .eq("is_favourite", false);

            return deleteBuilder.delete();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With a null id no filter is added and the whole table, favourites included, is deleted.
     */
    public int removeFeed(String newsFeedId) {
        try {
            DeleteBuilder<VkFeedItem, Integer> deleteBuilder = deleteBuilder();

            if (newsFeedId != null)
                deleteBuilder
                        .where()
                        .eq("news_feed_id", newsFeedId);

            return deleteBuilder.delete();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null id lists every feed in the table; rows come newest first. The returned cursor stays
     * open and belongs to the caller.
     */
    public Cursor getCursor(String newsFeedId) {
        AndroidDatabaseResults results;
        try {
            QueryBuilder<VkFeedItem, Integer> queryBuilder = queryBuilder();
            if (newsFeedId != null)
                queryBuilder
                        .where()
                        .eq("news_feed_id", newsFeedId);

            queryBuilder
                    .orderBy("date", false);

            results = (AndroidDatabaseResults) iterator(queryBuilder.prepare()).getRawResults();

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return results.getRawCursor();
    }

    /**
     * Deletes this source's rows whose date is greater than the given value; a null source or an
     * SQL error returns 0.
     */
    public int removeSourceBeforeCurrent(Long source_id, long date) {
        int res = 0;
        try {
            if (source_id != null) {
                DeleteBuilder<VkFeedItem, Integer> deleteBuilder = deleteBuilder();
                deleteBuilder.where()
                        .eq("source_id", source_id)
                        .and()
                        .gt("date", date);

                res = deleteBuilder.delete();
            }
        } catch (SQLException ignored) {
        }

        return res;
    }

    /**
     * Does nothing for a null source; SQL errors are swallowed.
     */
    public void removeSourceId(Long source_id) {
        try {
            if (source_id != null) {
                DeleteBuilder<VkFeedItem, Integer> deleteBuilder = deleteBuilder();
                deleteBuilder.where()
                        .eq("source_id", source_id);

                deleteBuilder.delete();
            }
        } catch (SQLException ignored) {
        }
    }

    /**
     * Returns the subset of the items' combinedIds already stored, within one feed when newsFeedId
     * is set. The items must already carry combinedId, unlike existingInFavourites, which fills it
     * in. Any SQL error yields an empty set, the same as finding nothing.
     */
    public Set<String> existing(String newsFeedId, List<VkFeedItem> items) {
        String[] ids = new String[items.size()];
        for (int i = 0; i < items.size(); i++)
            ids[i] = items.get(i).combinedId;

        Set<String> res;
        try {
            QueryBuilder<VkFeedItem, Integer> queryBuilder = queryBuilder();
            Where<VkFeedItem, Integer> where = queryBuilder
                    .where()
                    .in("combined_id", (Object[]) ids);
            if (newsFeedId != null)
                where.and().eq("news_feed_id", newsFeedId);

            // Only combined_id is selected, so each raw row's first element is the id.
            queryBuilder.selectColumns("combined_id");
            res = new HashSet<>();
            GenericRawResults<String[]> rows = queryRaw(queryBuilder.prepareStatementString());
            for (String[] row : rows)
                res.add(row[0]);
        } catch (SQLException e) {
            res = new HashSet<>();
        }

        return res;
    }

    public Set<String> existingInFavourites(List<VkFeedItem> items) {
        String[] ids = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            VkFeedItem item = items.get(i);
            // Writes combinedId back onto the passed items as source_id, underscore, post_id, e.g.
            // source -5 and post 42 give -5_42; callers see this change.
            item.combinedId = item.source_id + "_" + item.post_id;
            ids[i] = item.combinedId;
        }

        Set<String> res;
        try {
            QueryBuilder<VkFeedItem, Integer> queryBuilder = queryBuilder();
            Where<VkFeedItem, Integer> where = queryBuilder
                    .where()
                    .in("combined_id", (Object[]) ids);
            where.and().eq("news_feed_id", "favourites_news_feed_id");

            queryBuilder.selectColumns("combined_id");
            res = new HashSet<>();
            GenericRawResults<String[]> rows = queryRaw(queryBuilder.prepareStatementString());
            for (String[] row : rows)
                res.add(row[0]);
        } catch (SQLException e) {
            res = new HashSet<>();
        }

        return res;
    }

    /**
     * Counts rows with the same source_id and post_id, limited to one feed when newsFeedId is set;
     * 0 on error.
     */
    public int countExisting(String newsFeedId, VkFeedItem item) {
        int res = 0;
        try {
            Where<VkFeedItem, Integer> where = queryBuilder()
                    .setCountOf(true)
                    .where()
                    .eq("source_id", item.source_id)
                    .and()
                    .eq("post_id", item.post_id);
            if (newsFeedId != null)
                where.and().eq("news_feed_id", newsFeedId);

            res = (int) countOf(where.prepare());
        } catch (SQLException ignored) {
        }

        return res;
    }

    /**
     * Unlike the other counts here, an SQL error throws instead of returning 0.
     */
    public int countFavourites() {
        long res;
        try {
            res = countOf(queryBuilder()
                    .setCountOf(true)
                    .where()
                    .eq("news_feed_id", "favourites_news_feed_id")
                    .prepare());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return (int) res;
    }

    /**
     * Copies the stored row when item._id is found, else reuses the passed item. Setting _id to 0
     * makes persist insert a new favourites row and leaves the feed row in place. Only the stored
     * copy takes user_likes from the passed item.
     */
    public void saveAsFavourite(VkFeedItem item) {
        VkFeedItem toSave = getById(item._id);
        if (toSave != null) {
            toSave.newsFeedId = "favourites_news_feed_id";
            toSave._id = 0;
            toSave.isFavourite = true;
            toSave.isOpened = false;
            toSave.user_likes = item.user_likes;
            toSave.favouriteDate = System.currentTimeMillis();
            persist(toSave);
        } else {
            item.newsFeedId = "favourites_news_feed_id";
            item._id = 0;
            item.isFavourite = true;
            item.isOpened = false;
            item.favouriteDate = System.currentTimeMillis();
            persist(item);
        }
    }

    /**
     * Builds a map of the distinct categories among favourites, keyed by category id; each
     * category appears once even if many favourites share it.
     */
    public Map<String, Category> favouriteCategoriesTitles() {
        Map<String, Category> res;
        try {
            res = new HashMap<>();
            QueryBuilder<VkFeedItem, Integer> queryBuilder = queryBuilder();
            queryBuilder
                    .where()
                    .eq("news_feed_id", "favourites_news_feed_id");
            queryBuilder
                    .distinct()
                    .selectColumns("categoryTitle");

            GenericRawResults<String[]> rows = queryRaw(queryBuilder.prepareStatementString());
            for (String[] row : rows) {
                // Значение колонки склеено из нескольких частей через разделитель
                String categoryTitleString = row[0];
                // Splits on a fixed separator: the first part is the id, and title and image are
                // read only when there are at least three parts, else they stay null.
                String[] split = categoryTitleString == null ? null : categoryTitleString.split("zv35UjHRB5");
                String categoryId = split == null ? null : split[0];

                String categoryTitle = null;
                String categoryImage = null;
                if (split != null && split.length > 2) {
                    categoryTitle = split[1];
                    categoryImage = split[2];
                }

                Category category = new Category();
                // A null column maps to the my_groups_category_id key, matching the isNull filter
                // in getCursorForFavourites.
                category.id = categoryId == null ? "my_groups_category_id" : categoryId;
                category.title = new CategoryTitle(categoryTitle);
                category.image = new CategoryPhoto(categoryImage);
                res.put(category.id, category);
            }
        } catch (SQLException e) {
            Log.e("VkFeedItemDao", "SQLException", e);
            // Returns null, not an empty map, on SQL failure.
            res = null;
        }

        return res;
    }

    public Cursor getCursorForFavourites(String categoryId) {
        AndroidDatabaseResults results;
        try {
            QueryBuilder<VkFeedItem, Integer> queryBuilder = queryBuilder();
            // Rows with an ad_item_id are left out of every favourites listing.
            Where<VkFeedItem, Integer> where = queryBuilder
                    .where()
                    .eq("news_feed_id", "favourites_news_feed_id")
                    .and()
                    .isNull("ad_item_id");
            // A null categoryId adds no category filter, listing all favourites.
            if (categoryId != null) {
                // Записи из своих групп хранятся без категории
                if (categoryId.equals("my_groups_category_id"))
                    where.and().isNull("categoryId");
                else
                    where.and().eq("categoryId", categoryId);
            }

            // All favourites sort by when they were favourited; a single category sorts by post
            // date; both newest first.
            queryBuilder
                    .orderBy(categoryId == null ? "favourite_date" : "date", false);

            results = (AndroidDatabaseResults) iterator(queryBuilder.prepare()).getRawResults();

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return results.getRawCursor();
    }

    public void removeFavourite(VkFeedItem item) {
        try {
            DeleteBuilder<VkFeedItem, Integer> deleteBuilder = deleteBuilder();
            // Matches by source and post, not by _id, so every favourite copy of the post goes
            // whatever id the passed item holds; SQL errors are swallowed.
            deleteBuilder.where()
                    .eq("news_feed_id", "favourites_news_feed_id")
                    .and()
                    .eq("source_id", item.source_id)
                    .and()
                    .eq("post_id", item.post_id);

            int deleted = deleteBuilder.delete();
            Log.d("VkFeedItemDao", "Removed from favourites: " + deleted);
        } catch (SQLException ignored) {
        }
    }

}
