// Stand-in for the Yandex ad SDK, which is not served: the loader answers every request, on the
// main looper, with onAdFailedToLoad (no ad loaded).
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;

/**
 * Unlike the Yandex loader, which fetches ads, this ignores context and request, and fails to
 * whichever listener is set when the post runs.
 */
public class NativeAdLoader {

    public interface OnLoadListener {

        void onAdFailedToLoad(AdRequestError error);

        void onAppInstallAdLoaded(NativeAppInstallAd ad);

        void onContentAdLoaded(NativeContentAd ad);
    }

    private final NativeAdLoaderConfiguration configuration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnLoadListener onLoadListener;

    public NativeAdLoader(Context context, NativeAdLoaderConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        onLoadListener = listener;
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onLoadListener != null) {
                    onLoadListener.onAdFailedToLoad(new AdRequestError(
                            "no ad for block " + configuration.blockId + ": ad service stand-in"));
                }
            }
        });
    }
}
