/*
 * Holds a category title in ru and replaces every "&amp;" with "&" in both the constructor and
 * setRu. A null argument leaves ru unchanged.
 */
package com.obtavo.myata.db.domain.categories;

public class CategoryTitle {
    public String ru;

    public CategoryTitle(){}

    public CategoryTitle(String ru) {
        if (ru != null) {
            this.ru = ru.replace("&amp;", "&");
        }
    }

    //unescapes '&amp;' in the title
    public void setRu(String ru) {
        if (ru != null) {
            this.ru = ru.replace("&amp;", "&");
        }
    }
}
