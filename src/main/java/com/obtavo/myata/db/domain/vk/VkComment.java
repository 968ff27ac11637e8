/*
 * Holds one comment, storing its id, date, text and the author's display image and name in the
 * vkComment table through ORMLite. setProfile and setText fill fields from outside data, while
 * fromCursor rebuilds an object from a query row column by column.
 */
package com.obtavo.myata.db.domain.vk;

import android.database.Cursor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obtavo.myata.db.domain.Entity;
import com.obtavo.myata.util.C;

@DatabaseTable(tableName = "vkComment")
public class VkComment extends Entity {
    public static final String CID = "cid";
    public static final String DATE = "date";
    public static final String TEXT = "text";
    public static final String FROM_ID = "from_id";
    public static final String PROFILE_IMG = "profile_img";
    public static final String PROFILE_NAME = "profile_name";

    @DatabaseField(columnName = CID)                       public Long id;
    @DatabaseField(columnName = DATE)                      public Long date;
    @DatabaseField(columnName = TEXT)                      public String text;
    /**
     * Not annotated, so this and countComments are never stored, and fromCursor leaves them null.
     */
    public Long from_id;
    public Integer countComments;

    @DatabaseField(columnName = PROFILE_IMG)               public String profileImage;
    @DatabaseField(columnName = PROFILE_NAME)              public String profileName;

    public VkComment() {
    }

    public VkComment(int countComments) {
        this.countComments = countComments;
    }

    /**
     * A null profile leaves both profile fields unchanged.
     */
    public void setProfile(VkProfile profile) {
        if (profile!=null) {
            profileImage = profile.bestImageForComment();
            profileName = profile.nameToShow();
        }
    }
    /**
     * On OutOfMemoryError it asks for garbage collection and runs C.handleText once more; if that
     * also fails, the raw text is stored unprocessed.
     */
    public void setText(String text) {
        try {
            this.text = C.handleText(text);
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                this.text = C.handleText(text);
            } catch (OutOfMemoryError e2) {
                this.text = text;
            }
        }
    }

    /**
     * _id is read outside any try, so a failure there reaches the caller, while for every other
     * column a failed read is swallowed and that field stays null.
     */
    public static VkComment fromCursor(Cursor cursor) {
        VkComment vkComment = new VkComment();
        vkComment._id = cursor.getInt(cursor.getColumnIndex("_id"));
        try { vkComment.id = cursor.getLong(cursor.getColumnIndex(CID)); } catch (Exception ignored) { }
        try { vkComment.date = cursor.getLong(cursor.getColumnIndex(DATE)); } catch (Exception ignored) { }
        try {vkComment.text = cursor.getString(cursor.getColumnIndex(TEXT));} catch (Exception ignored) { }
        try { vkComment.profileImage = cursor.getString(cursor.getColumnIndex(PROFILE_IMG)); } catch (Exception ignored) { }
        try { vkComment.profileName = cursor.getString(cursor.getColumnIndex(PROFILE_NAME)); } catch (Exception ignored) { }
        return vkComment;
    }

}
