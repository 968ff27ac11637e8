// Stand-in for the Yandex ad SDK, which is not served: no ad is ever loaded.
package com.yandex.mobile.ads.nativeads;

public interface NativeContentAd extends NativeGenericAd {

    void bindContentAd(NativeContentAdView view) throws NativeAdException;
}
