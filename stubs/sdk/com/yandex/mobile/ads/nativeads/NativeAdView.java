// Stand-in for the Yandex ad SDK, which is not served: the part the two native ad views share, a
// plain layout that keeps the views an ad would be bound to.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

abstract class NativeAdView extends FrameLayout {

    TextView ageView;
    TextView bodyView;
    Button callToActionView;
    ImageView imageView;
    TextView sponsoredView;
    TextView titleView;
    TextView warningView;

    NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAgeView(TextView view) {
        ageView = view;
    }

    public void setBodyView(TextView view) {
        bodyView = view;
    }

    public void setCallToActionView(Button view) {
        callToActionView = view;
    }

    public void setImageView(ImageView view) {
        imageView = view;
    }

    public void setSponsoredView(TextView view) {
        sponsoredView = view;
    }

    public void setTitleView(TextView view) {
        titleView = view;
    }

    public void setWarningView(TextView view) {
        warningView = view;
    }
}
