/*
 * Holds a like count and flags for user_likes, can_like and can_publish.
 */
package com.obtavo.myata.db.domain.counts;

public class VkLikesCount {
    public Integer count;
    public Boolean user_likes;
    public Boolean can_like;
    public Boolean can_publish;
}
