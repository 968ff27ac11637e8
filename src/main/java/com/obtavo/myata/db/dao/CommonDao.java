/*
 * Base ORMLite DAO that wraps create, upsert and id lookup so callers never handle the checked
 * SQLException; each failure is rethrown as a RuntimeException.
 */
package com.obtavo.myata.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class CommonDao<T, ID> extends BaseDaoImpl<T, ID> {

    protected CommonDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Returns create's result, the number of rows inserted.
     */
    public int persist(T t) {
        int res = -1;
        try {
            res = create(t);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return res;
    }
    
    /**
     * Inserts when the entity's id is not yet in the table, updates that row otherwise.
     */
    public void merge(T t) {
        try {
            super.createOrUpdate(t);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when no row has that id.
     */
    public T getById(ID id) {
        T res;
        try {
            res = queryForId(id);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return res;
    }

}
