/*
 * Generic one-argument callback; BestCategoryCell calls its Handler<Void> with null after each
 * toggle.
 */
package com.obtavo.myata.activity.view;

public interface Handler<T> {
    public void handle(T t);
}
