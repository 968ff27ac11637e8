/*
 * Wraps a VkFeedResponse in its response field.
 */
package com.obtavo.myata.db.domain.response;

public class VkNewsFeedResponse {
    public VkFeedResponse response;
}
