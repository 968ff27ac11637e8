/*
 * Holds a list of VkWallPost items in response. The getter and setter read and store that same
 * list reference, without copying.
 */
package com.obtavo.myata.db.domain.response;

import com.obtavo.myata.db.domain.vk.VkWallPost;

import java.util.List;

public class VkWallResponse {
    public List<VkWallPost> response;

    public List<VkWallPost> getResponse() {
        return response;
    }

    public void setResponse(final List<VkWallPost> response) {
        this.response = response;
    }
}
