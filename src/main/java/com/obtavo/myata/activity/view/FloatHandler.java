/*
 * Callback taking one float; AnimationHandler passes it the interpolated time on each step.
 */
package com.obtavo.myata.activity.view;

public interface FloatHandler {
    public void handle(float t);
}
