/*
 * Describes one local push notification by its text, its id and a category id.
 */
package com.obtavo.myata.db.domain.notifications;

public class LocalPush {
    public String text;
    public String id;
    public String categoryId;
}
