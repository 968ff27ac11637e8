/*
 * Measures itself so that an image of the size given through setSize fills the offered width while
 * keeping its aspect ratio. Without setSize, the computed width equals the offered width and
 * super's measurement stands.
 */
package com.obtavo.myata.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ImageContainer extends LinearLayout {

    private int mImageHeight;
    private int mImageWidth;

    public ImageContainer(Context context) {
        super(context);
    }

    public ImageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = mImageWidth != 0 ? mImageWidth : MeasureSpec.getSize(
                widthMeasureSpec);
        int height = mImageHeight != 0 ? mImageHeight : MeasureSpec.getSize(
                heightMeasureSpec);

        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Example: setSize(400, 300) with an offered width of 800 gives a ratio of 2, so the
        // container measures 800 by 600. If either width is zero, the unscaled size is used
        // instead.
        if (width != desiredWidth) {
            if (width != 0 && desiredWidth != 0) {
                float ratio = (float) desiredWidth / (float) width;
                height = Math.round(height * ratio);
                width = desiredWidth;
            }
            setMeasuredDimension(width, height);
        }
    }

    public void setSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }
}
