/*
 * Wraps a VkGroups result in a private response field, reached through its getter and setter.
 */
package com.obtavo.myata.db.domain.response;

public class VkGroupResponse {
    private VkGroups response;

    public VkGroups getResponse() {
        return response;
    }

    public void setResponse(final VkGroups response) {
        this.response = response;
    }
}
