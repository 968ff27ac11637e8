/*
 * Handles the image-loading callback of Yandex native ads for the fixed set of ImageViews given to
 * the constructor. The constructor sets their backgrounds at once, and onFinishLoadingImages later
 * runs two alpha animations per view at the same time. Null entries in the array are skipped at
 * both stages.
 */
package com.obtavo.myata.activity.view;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.yandex.mobile.ads.nativeads.NativeAdImageLoadingListener;

/**
 * Применяет фоновый цвет к каждой картинке, пока она не загрузится.
 * Когда картинка загрузится, анимирует показ изображения, делая фон прозрачным.
 */
public class ImageLoadingListener implements NativeAdImageLoadingListener {
    private static final int PLACEHOLDER_COLOR = Color.parseColor("#eaeaea");
    private static final long ALPHA_ANIMATION_DURATION = 1000;

    private final ImageView[] mImageViews;

    public ImageLoadingListener(@NonNull final ImageView... imageViews) {
        mImageViews = imageViews;
        setImagesBackground();
    }

    private void setImagesBackground() {
        for (ImageView imageView : mImageViews) {
            setImageBackground(imageView);
        }
    }

    /**
     * A view that already has a drawable gets a transparent background, whose alpha is 0, so
     * animateView will not fade it later.
     */
    private void setImageBackground(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                imageView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                imageView.setBackgroundColor(PLACEHOLDER_COLOR);
            }
        }
    }

    @Override
    public void onFinishLoadingImages() {
        for (final ImageView imageView : mImageViews) {
            animateView(imageView);
        }
    }

    private void animateView(final ImageView view) {
        // Property animators need API 11 (Honeycomb); on older versions the images simply appear
        // without a fade.
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Assumes the background is a ColorDrawable, as setImageBackground sets it.
            final ColorDrawable placeholder = (ColorDrawable) view.getBackground();
            final Drawable drawable = view.getDrawable();
            // Only an opaque placeholder is faded. After one run its alpha is 0, so a repeated
            // callback does not restart the animation.
            if (drawable != null && placeholder.getAlpha() == 255) {
                final ObjectAnimator fadeOutAnimator = createAlphaAnimator(placeholder, 255, 0);
                fadeOutAnimator.start();
                final ObjectAnimator fadeInAnimator = createAlphaAnimator(drawable, 0, 255);
                fadeInAnimator.start();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private ObjectAnimator createAlphaAnimator(final Drawable drawable, final int from, final int to) {
        // Animates the drawable's int "alpha" property, for example from 255 down to 0, over
        // ALPHA_ANIMATION_DURATION milliseconds.
        final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(drawable, PropertyValuesHolder.ofInt("alpha", from, to));
        animator.setTarget(drawable);
        animator.setDuration(ALPHA_ANIMATION_DURATION);
        return animator;
    }
}
