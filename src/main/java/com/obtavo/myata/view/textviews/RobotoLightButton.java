/*
 * Sets a light sans-serif typeface on a Button. Each of the three constructors calls init after
 * the superclass has applied its attributes, so buttons made from layout XML and from code both
 * get it.
 */
package com.obtavo.myata.view.textviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button in the system's light sans-serif.
 */
public class RobotoLightButton extends Button {

    public RobotoLightButton(Context context) {
        super(context);
        init();
    }

    public RobotoLightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RobotoLightButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }
}
