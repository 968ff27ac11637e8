/*
 * Holds a list of VkVideo items in its response field.
 */
package com.obtavo.myata.db.domain.response;

import com.obtavo.myata.db.domain.vk.VkVideo;

import java.util.List;

public class VkVideoResponse {
    public List<VkVideo> response;
}
