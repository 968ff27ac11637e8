/*
 * Linear layout that takes a touch gesture away from its children once it turns mostly vertical,
 * after which the remaining events of that gesture go to this layout. Each ACTION_DOWN records the
 * start point and calls the touch-down callback, and later moves are measured from that point.
 * setSwipeEnabled(false) stops both the recording and the intercepting.
 */
package com.obtavo.myata.view.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class VerticalSwipeLayout extends LinearLayout {

    public interface OnTouchDownCallback{
        void onTouchDown();
    }

    private OnTouchDownCallback callback;

    /**
     * Set on ACTION_DOWN and cleared on up, cancel or a second pointer; intercepting needs it
     * true.
     */
    private boolean moving = false;
    private float startX = 0f;
    private float startY = 0f;

    private boolean enabled = true;

    public VerticalSwipeLayout(Context context) {
        super(context);
    }

    public VerticalSwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSwipeEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public void setTouchDownCallback(OnTouchDownCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean res = false;

        if (enabled) {
            boolean vertical = false;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:   // нажатие
                    // Raw screen coordinates, so the measured distance is unaffected if the layout
                    // itself moves.
                    startX = ev.getRawX();
                    startY = ev.getRawY();
                    moving = true;

                    if (callback != null) {
                        callback.onTouchDown();
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    final float diffY = Math.abs(ev.getRawY() - startY);
                    final float diffX = Math.abs(ev.getRawX() - startX);
                    // Example: down at (100,100) and a move to (102,110) give diffY 10 > diffX 2
                    // and > 3, so it intercepts; a 3-pixel vertical move, or one where diffX is at
                    // least diffY, does not.
                    vertical = diffY > diffX && diffY > 3f;
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    moving = false;
                    break;
            }

            // A second finger clears moving, so multi-touch never intercepts, and interception
            // stays off until the next ACTION_DOWN.
            if (ev.getPointerCount() > 1) {
                moving = false;
            } else {
                res = moving && (vertical);
            }
        }

        return res;
    }

}
