/*
 * Holds a repost count and a flag saying whether the user reposted.
 */
package com.obtavo.myata.db.domain.counts;

public class VkRepostsCount {
    public Integer count;
    public Boolean user_reposted;
}
