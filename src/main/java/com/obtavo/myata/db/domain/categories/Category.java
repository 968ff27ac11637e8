/*
 * Holds one node of a category tree with its id, image, title, group ids and flags.
 * setSubcategories keeps the parent links consistent by pointing each child back at this node.
 */
package com.obtavo.myata.db.domain.categories;

import java.util.List;

public class Category implements Cloneable {
    public String id;
    public CategoryPhoto image;
    public CategoryTitle title;
    public List<Long> group_ids;
    public Boolean isSelected;

    public Category parent;
    public Boolean isBest;
    public String imgUrl;

    public List<Category> subcategories;
    public void setSubcategories(List<Category> subcategories) {
        this.subcategories = subcategories;
        if (subcategories != null) {
            for (Category subcat : subcategories) {
                subcat.parent = this;
            }
        }
    }

    public Category(){}

    /**
     * Shallow copy: image, title and group_ids stay shared references, and isBest and imgUrl are
     * left null.
     */
    public Category(Category category) {   //copy constructor, parent and subcategories are not copied
        this.id = category.id;
        this.image = category.image;
        this.title = category.title;
        this.group_ids = category.group_ids;
        this.isSelected = category.isSelected;
    }

    /**
     * Null subcategories give an empty array; children with ids "a" and "b" give {"a","b"} in list
     * order.
     */
    public String[] subcategoriesIds() {
        String[] res = new String[subcategories == null ? 0 : subcategories.size()];
        int cnt = 0;
        if (subcategories != null) {
            for (Category category : subcategories) {
                res[cnt++] = category.id;
            }
        }

        return res;
    }
}
