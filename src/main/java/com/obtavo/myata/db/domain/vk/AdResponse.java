package com.obtavo.myata.db.domain.vk;

import java.util.List;

/**
 * The backend's answer to /ads, kept by UserData as the app settings: the sponsored posts, their
 * groups (only until each item has taken its group's name and image), and where ads go in a feed.
 */
public class AdResponse {
    public List<VkFeedItem> items;
    public List<VkGroup> groups;
    /**
     * Posts between two ads; 0 means no ads.
     */
    public int frequency;
    /**
     * Posts before the first ad of a session.
     */
    public int startOffset;
}
