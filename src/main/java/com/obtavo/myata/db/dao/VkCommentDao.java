/*
 * ORMLite DAO for VK comments: counts them, inserts new comments while skipping ones already
 * stored, clears the table, and exposes all rows as an Android Cursor sorted by date.
 */
package com.obtavo.myata.db.dao;

import android.database.Cursor;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.obtavo.myata.db.domain.vk.VkComment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class VkCommentDao extends CommonDao<VkComment, Integer> {

    public VkCommentDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, VkComment.class);
    }

    /**
     * Returns 0 when counting fails.
     */
    public long count() {
        long res = 0;
        try {
            res = countOf();
        } catch (SQLException ignored) {
        }

        return res;
    }

    /**
     * For each comment, counts rows whose cid equals item.id and inserts only when there are none,
     * so repeated saves and repeats within one batch add no duplicates. Each insert contributes
     * persist's result to the list; a failing item is printed and the loop goes on; null input
     * gives an empty list.
     */
    public List<Integer> save(List<VkComment> items) {
        List<Integer> idsList = new ArrayList<>();
        if (items != null) {
            for (VkComment item : items) {
                try {
                    PreparedQuery<VkComment> pq = queryBuilder()
                            .setCountOf(true)
                            .where()
                            .eq("cid", item.id)
                            .prepare();

                    long exist = countOf(pq);
                    if (exist <= 0) {
                        idsList.add(persist(item));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return idsList;
    }

    @Override
    public int persist(VkComment comment) {
        return super.persist(comment);
    }

    public int removeAll() {
        try {
            return deleteBuilder().delete();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Oldest first. The cursor comes straight from the iterator's raw results and stays open, so
     * the caller owns it and must close it.
     */
    public Cursor getCursor() {
        AndroidDatabaseResults results;
        try {
            QueryBuilder<VkComment, Integer> queryBuilder = queryBuilder()
                    .orderBy("date", true);

            results = (AndroidDatabaseResults) iterator(queryBuilder.prepare()).getRawResults();

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return results.getRawCursor();
    }

}
