/*
 * Wraps a list of Category objects in result. The no-argument constructor leaves result null until
 * it is set.
 */
package com.obtavo.myata.db.domain.response;

import com.obtavo.myata.db.domain.categories.Category;

import java.util.List;

public class ParseCategoriesResponse {
    public List<Category> result;

    public ParseCategoriesResponse() {}

    public ParseCategoriesResponse(List<Category> result) {
        this.result = result;
    }
}
