// Stand-in for the TouchGallery library's pager, which is not served: a small working replacement.
// mCurrentView is the image of the page in front (its adapter sets it); the pages turn only while
// that image is at scale 1, otherwise the image gets the drag to pan.
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.truba.touchgallery.TouchView.TouchImageView;

public class GalleryViewPager extends ViewPager {

    public TouchImageView mCurrentView;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mCurrentView != null && (mCurrentView.getCurrentScale() > 1f || event.getPointerCount() > 1)) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }
}
