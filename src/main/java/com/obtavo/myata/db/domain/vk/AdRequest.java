/*
 * Bundles chosen subcategory names, known group ids and an on/off flag.
 */
package com.obtavo.myata.db.domain.vk;

import java.util.Set;

public class AdRequest {
    public Set<String> selectedSubcategories;
    public Set<Long> existingGroups;
    public Boolean adIsOn;
}
