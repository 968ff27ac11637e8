// Stand-in for the Yandex ad SDK, which is not served: no ad is ever loaded.
package com.yandex.mobile.ads.nativeads;

public interface NativeGenericAd {

    NativeAdAssets getAdAssets();

    void addImageLoadingListener(NativeAdImageLoadingListener listener);

    void setAdEventListener(NativeAdEventListener listener);

    void loadImages();
}
