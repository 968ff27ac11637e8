/*
 * Holds a list of VkGroup items behind a getter and setter; the setter stores the caller's list
 * itself, not a copy.
 */
package com.obtavo.myata.db.domain.response;

import com.obtavo.myata.db.domain.vk.VkGroup;

import java.util.List;

public class VkGroups {
    private List<VkGroup> items;

    public List<VkGroup> getItems() {
        return items;
    }

    public void setItems(final List<VkGroup> items) {
        this.items = items;
    }
}
