/*
 * Request body with group ids, subcategory ids, existingGroups ids and a nullable paging offset.
 */
package com.obtavo.myata.db.domain.request;

import java.util.Collection;
import java.util.List;

public class ItemsRequest {
    public Collection<Long> groups;
    public Collection<String> subcategories;
    public List<Long> existingGroups;
    public Integer offset;
}
