/*
 * Wraps a VkFeedResponse in its result field.
 */
package com.obtavo.myata.db.domain.response;

public class ParseNewsFeedResponse {
    public VkFeedResponse result;
}
