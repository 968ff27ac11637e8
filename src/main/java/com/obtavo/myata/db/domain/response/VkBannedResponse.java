/*
 * Top-level wrapper that holds a VkBannedResponseResponse in its response field.
 */
package com.obtavo.myata.db.domain.response;

public class VkBannedResponse {
    public VkBannedResponseResponse response;
}
