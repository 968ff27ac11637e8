// Stand-in for the Yandex ad SDK, which is not served: no ad is ever loaded.
package com.yandex.mobile.ads.nativeads;

public interface NativeAdImageLoadingListener {

    void onFinishLoadingImages();
}
