// Stand-in for the Yandex ad SDK, which is not served: a plain layout for an app install ad.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class NativeAppInstallAdView extends NativeAdView {

    ImageView iconView;

    public NativeAppInstallAdView(Context context) {
        super(context, null);
    }

    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconView(ImageView view) {
        iconView = view;
    }
}
