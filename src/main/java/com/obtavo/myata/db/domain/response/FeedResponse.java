/*
 * Feed page built from a VkFeedResponse by copying its items and paging fields. shouldUpdateFeed
 * is true only when that page has at least one item, so a null or empty list gives false.
 */
package com.obtavo.myata.db.domain.response;

import com.obtavo.myata.db.domain.vk.VkFeedItem;

import java.util.List;

public class FeedResponse {
    public List<VkFeedItem> items;
    public Integer newOffset;
    public String newFrom;
    public boolean hasMoreRecords;
    public boolean shouldUpdateFeed;

    public FeedResponse() {}

    public FeedResponse(VkFeedResponse vkResponse) {
        this.newOffset = vkResponse.new_offset;
        this.newFrom = vkResponse.new_from;
        this.hasMoreRecords = vkResponse.hasMoreItems;
        this.shouldUpdateFeed = vkResponse.items != null && !vkResponse.items.isEmpty();
        this.items = vkResponse.items;
    }
}
