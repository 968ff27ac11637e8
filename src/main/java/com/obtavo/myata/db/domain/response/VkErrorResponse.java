/*
 * Top-level wrapper that holds a VkError in its error field.
 */
package com.obtavo.myata.db.domain.response;

public class VkErrorResponse {
    public VkError error;
}
