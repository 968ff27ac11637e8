/*
 * Holds one wall post as read from the server, including reposts, comments and likes counts and
 * its attachments. toFeedItem converts it into a feed item.
 */
package com.obtavo.myata.db.domain.vk;

import com.obtavo.myata.db.domain.counts.VkCommentsCount;
import com.obtavo.myata.db.domain.counts.VkLikesCount;
import com.obtavo.myata.db.domain.counts.VkRepostsCount;

import java.util.List;

public class VkWallPost {
    public Long id;
    public Long online;
    public Long to_id;
    public Long copy_post_id;
    public Long copy_owner_id;
    public String copy_text;

    public Long owner_id;
    public Long feedCount;

    public VkWallPost(){}

    /**
     * The given position is stored in feedCount; every other field stays null.
     */
    public VkWallPost(long position){
        this.feedCount = position;
    }

    public Long from_id;
    public Long date;
    public Long reply_count;
    public VkMedia media;
    public VkAttachment attachment;
    public List<VkAttachment> attachments;

    public String text;

    public VkRepostsCount reposts;

    public VkCommentsCount comments;

    public VkLikesCount likes;

    /**
     * Uses to_id as source_id, not owner_id or from_id. Only the attachments list is carried over;
     * the single attachment, media, copy_* fields and reply_count are not set on the feed item.
     */
    public VkFeedItem toFeedItem(){
        VkFeedItem feedItem = new VkFeedItem();
        feedItem.post_id = id;
        feedItem.source_id = to_id;
        feedItem.date = date;
        feedItem.setReposts(reposts);
        feedItem.setComments(comments);
        feedItem.setLikes(likes);
        feedItem.setAttachments(attachments);
        feedItem.setText(text);
        return  feedItem;

    }
}
