/*
 * Wraps VkComments; leftComments starts at -1 unless it is assigned.
 */
package com.obtavo.myata.db.domain.response;

public class VkCommentsResponse {
    public VkComments response;
    public int leftComments = -1;
}
