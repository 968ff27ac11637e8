package com.obtavo.myata.activity.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Drives a layout change from an animation: it forwards the interpolated time (0 to 1) to the
 * handler on every frame and relayouts the view.
 */
public class AnimationHandler extends Animation {

    View view;
    FloatHandler floatHandler;

    public AnimationHandler(View view, long duration, FloatHandler handler) {
        super();
        setDuration(duration);
        this.view = view;
        floatHandler = handler;
    }

    /**
     * Passes the current interpolated time to the handler on each step
     * and requests a new layout of the animated view.
     *
     * @param interpolatedTime
     * @param t
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        floatHandler.handle(interpolatedTime);
        // Without a relayout, size changes the handler makes on a frame would not show until some
        // later layout pass.
        view.requestLayout();
    }

}
