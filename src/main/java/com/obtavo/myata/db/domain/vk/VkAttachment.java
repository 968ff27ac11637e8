package com.obtavo.myata.db.domain.vk;

/**
 * Nothing here ties type to which of the four members is set.
 */
public class VkAttachment {
    public String type;
    public VkPhoto photo;
    public VkDocument doc;
    public VkLink link;
    public VkVideo video;
}
