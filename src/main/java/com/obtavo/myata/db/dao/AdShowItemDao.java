/*
 * ORMLite DAO for AdShowItem rows that adds a whole-table delete and a full read to the shared
 * CommonDao helpers.
 */
package com.obtavo.myata.db.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.obtavo.myata.db.domain.vk.AdShowItem;

import java.sql.SQLException;
import java.util.List;

public class AdShowItemDao extends CommonDao<AdShowItem, Integer> {

    public AdShowItemDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, AdShowItem.class);
    }

    /**
     * Deletes every row and returns how many; SQL errors become unchecked.
     */
    public int removeAll() {
        try {
            return deleteBuilder().delete();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null rather than throwing when the query fails.
     */
    public List<AdShowItem> getAll() {
        List<AdShowItem> res = null;
        try {
            res = queryForAll();
        } catch (SQLException ignored) {
        }
        return res;
    }

}
