/*
 * Callback contract that receives a scale factor as a float.
 */
package ru.truba.touchgallery.TouchView;

public interface OnImageViewScaleListener {

    void onScale(float scale);
}
