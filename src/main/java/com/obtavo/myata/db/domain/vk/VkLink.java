package com.obtavo.myata.db.domain.vk;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A link attachment, as VK gives it.
 */
public class VkLink {
    public String url;
    public String title;
    @JsonProperty("description")
    public String linkDescription;
}
