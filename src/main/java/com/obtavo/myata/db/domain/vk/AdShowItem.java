/*
 * Maps one row of the adShowItem table, an item id and a timestamp, read and written through
 * ORMLite.
 */
package com.obtavo.myata.db.domain.vk;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obtavo.myata.db.domain.Entity;

@DatabaseTable(tableName = "adShowItem")
public class AdShowItem extends Entity {
    public static final String DATE = "date";
    public static final String ITEM_ID = "item_id";

    @DatabaseField(columnName = ITEM_ID)     public String itemId;
    @DatabaseField(columnName = DATE)        public long date;

    /**
     * ORMLite builds rows through this no-argument constructor.
     */
    public AdShowItem() {
    }

    /**
     * Sets date to the current time in epoch milliseconds.
     */
    public AdShowItem(String itemId) {
        this.itemId = itemId;
        this.date = System.currentTimeMillis();
    }
}
