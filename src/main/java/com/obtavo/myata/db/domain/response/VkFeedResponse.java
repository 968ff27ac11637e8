/*
 * Holds one news-feed page: the feed items, related groups and profiles, and the paging fields
 * new_offset, new_from and hasMoreItems. VkExtendedWallResponse.toFeedResponse fills the items,
 * groups and profiles, and FeedResponse's constructor reads the items and paging fields. Each
 * getter and setter reads or writes its public field directly, without copying.
 */
package com.obtavo.myata.db.domain.response;

import com.obtavo.myata.db.domain.vk.VkFeedItem;
import com.obtavo.myata.db.domain.vk.VkGroup;
import com.obtavo.myata.db.domain.vk.VkProfile;

import java.util.List;

public class VkFeedResponse {
    public List<VkFeedItem> items;
    public List<VkGroup> groups;
    public List<VkProfile> profiles;
    public Integer new_offset;
    public String new_from;
    public boolean hasMoreItems;

    /**
     * Leaves every list, new_offset and new_from null, and hasMoreItems false.
     */
    public VkFeedResponse() {
    }

    public List<VkFeedItem> getItems() {
        return items;
    }

    public void setItems(final List<VkFeedItem> items) {
        this.items = items;
    }

    public List<VkGroup> getGroups() {
        return groups;
    }

    public void setGroups(final List<VkGroup> groups) {
        this.groups = groups;
    }

    public List<VkProfile> getProfiles() {
        return profiles;
    }

    public void setProfiles(final List<VkProfile> profiles) {
        this.profiles = profiles;
    }

    public Integer getNew_offset() {
        return new_offset;
    }

    public void setNew_offset(final Integer new_offset) {
        this.new_offset = new_offset;
    }

    public String getNew_from() {
        return new_from;
    }

    public void setNew_from(final String new_from) {
        this.new_from = new_from;
    }

    public boolean getHasMoreItems() {
        return hasMoreItems;
    }

    public void setHasMoreItems(boolean hasMoreItems) {
        this.hasMoreItems = hasMoreItems;
    }
}
