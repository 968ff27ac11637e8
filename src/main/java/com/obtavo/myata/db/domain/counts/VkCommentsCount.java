/*
 * Holds a comment count and a flag saying whether posting is allowed.
 */
package com.obtavo.myata.db.domain.counts;

public class VkCommentsCount {
    public Integer count;
    public Boolean can_post;
}
