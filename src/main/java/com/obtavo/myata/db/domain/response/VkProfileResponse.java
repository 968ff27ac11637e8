/*
 * Holds a list of VkProfile entries in its response field.
 */
package com.obtavo.myata.db.domain.response;

import com.obtavo.myata.db.domain.vk.VkProfile;

import java.util.List;

public class VkProfileResponse {
    public List<VkProfile> response;
}
