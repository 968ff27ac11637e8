/*
 * Holds a list of VkWallPost items in its response field.
 */
package com.obtavo.myata.db.domain.response;

import com.obtavo.myata.db.domain.vk.VkWallPost;

import java.util.List;

public class VkPostResponse {
    public List<VkWallPost> response;
}
