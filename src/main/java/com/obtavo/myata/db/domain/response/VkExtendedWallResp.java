/*
 * Wraps a VkExtendedWallResponse together with a shouldUpdateFeed flag.
 */
package com.obtavo.myata.db.domain.response;

public class VkExtendedWallResp {
    public VkExtendedWallResponse response;
    public boolean shouldUpdateFeed;
}
