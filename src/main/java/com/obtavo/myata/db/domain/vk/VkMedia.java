package com.obtavo.myata.db.domain.vk;

/**
 * The media block of an old-style wall post. Bound so such posts parse; toFeedItem drops it.
 */
public class VkMedia {
}
