/*
 * Holds the list of VkComment items from a comments response.
 */
package com.obtavo.myata.db.domain.response;

import com.obtavo.myata.db.domain.vk.VkComment;

import java.util.List;

public class VkComments {
    public List<VkComment> items;
}
