/*
 * Holds a wall page of posts with related groups and profiles, and converts it into a
 * VkFeedResponse. toFeedResponse turns each post that has a non-null id into a feed item, in
 * order. It also stores that same list in vkFeedItems.
 */
package com.obtavo.myata.db.domain.response;

import com.obtavo.myata.db.domain.vk.VkFeedItem;
import com.obtavo.myata.db.domain.vk.VkGroup;
import com.obtavo.myata.db.domain.vk.VkProfile;
import com.obtavo.myata.db.domain.vk.VkWallPost;

import java.util.ArrayList;
import java.util.List;

public class VkExtendedWallResponse {
    public Integer count;
    public List<VkWallPost> items;
    public List<VkGroup> groups;
    public List<VkProfile> profiles;

    public List<VkFeedItem> vkFeedItems;

    public VkFeedResponse toFeedResponse() {
        VkFeedResponse res = new VkFeedResponse();
        List<VkFeedItem> feedItems = new ArrayList<>();
        // Null or empty items give an empty list, never null; three posts with one null id yield
        // two feed items.
        if (items != null && !items.isEmpty()) {
            for (VkWallPost wallPost : items) {
                if (wallPost.id != null) {  //posts without id are skipped
                    feedItems.add(wallPost.toFeedItem());
                }
            }
        }
        res.items = feedItems;
        vkFeedItems = feedItems;
        // Groups and profiles pass by reference; new_offset, new_from and hasMoreItems stay at
        // their defaults of null, null and false.
        res.groups = groups;
        res.profiles = profiles;

        return res;
    }
}
