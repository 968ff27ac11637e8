/*
 * Holds two image strings for a category, small and large; the one-argument constructor sets only
 * large.
 */
package com.obtavo.myata.db.domain.categories;

public class CategoryPhoto {
    public String small;
    public String large;

    public CategoryPhoto(){}

    public CategoryPhoto(String large) {
        this.large = large;
    }
}
