/*
 * Holds member ids as a list and group ids as a set, so duplicate group ids collapse into one.
 */
package com.obtavo.myata.db.domain.response;

import java.util.List;
import java.util.Set;

public class VkBannedResponseResponse {
    public List<Long> members;
    public Set<Long> groups;
}
