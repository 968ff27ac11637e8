/*
 * Keeps a small in-memory stock of Yandex native ads behind one shared instance. loadYandexAds
 * sends as many load requests as getYandexAdsCountForLoading asks for, and the inner listener adds
 * each ad that arrives to mYandexAds asynchronously. getYandexAd hands the list's entries out in
 * order through a read index and asks for more once at most one unused ad is left; the list only
 * grows and the index only moves forward.
 */
package com.obtavo.myata.ads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdLoaderConfiguration;
import com.yandex.mobile.ads.nativeads.NativeAppInstallAd;
import com.yandex.mobile.ads.nativeads.NativeContentAd;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;

import java.util.ArrayList;
import java.util.List;

public class YandexAdsLoader {

    /**
     * Id блока рекламы для Yandex.Ads.
     */
    private static final String YANDEX_AD_BLOCK_ID = "YOUR_YANDEX_AD_BLOCK_ID";
    
    /**
     * Количество объектов рекламы, которые держим в кэше про запас.
     */
    private static final int YANDEX_ADS_CACHE_COUNT = 2;

    private static volatile YandexAdsLoader sInstance;
    private static final Object mLock = new Object();

    private final AdRequest mAdRequest;
    private final NativeAdLoader mNativeAdLoader;

    /**
     * Index of the next ad to hand out; entries before it were already given away but stay in
     * mYandexAds.
     */
    private int mUsedYandexAd;

    private final List<NativeGenericAd> mYandexAds = new ArrayList<>();

    private OnLoadListener mOnLoadListener = new OnLoadListener();

    private YandexAdsLoader(@NonNull Context context) {
        mAdRequest = new AdRequest.Builder().build();
        NativeAdLoaderConfiguration adLoaderConfiguration = new NativeAdLoaderConfiguration.Builder(
                YANDEX_AD_BLOCK_ID, false)
                .setImageSizes("medium", "large")
                .build();

        mNativeAdLoader = new NativeAdLoader(context, adLoaderConfiguration);
        // Ads reach mYandexAds only through this listener.
        mNativeAdLoader.setOnLoadListener(mOnLoadListener);
    }

    /**
     * Double-checked locking on the volatile field creates the instance once; only the first
     * caller's context is used to build the loader.
     */
    public static YandexAdsLoader getInstance(@NonNull Context context) {
        if (sInstance == null) {
            synchronized (mLock) {
                if (sInstance == null) {
                    sInstance = new YandexAdsLoader(context);
                }
            }
        }

        return sInstance;
    }

    public void loadYandexAds() {
        int count = getYandexAdsCountForLoading();
        for (int i = 0; i < count; i++) {
            mNativeAdLoader.loadAd(mAdRequest);
        }
    }

    /**
     * Returns null when every received ad has been handed out; a load is still triggered in that
     * case.
     */
    @Nullable
    public NativeGenericAd getYandexAd() {
        NativeGenericAd yandexAd = null;
        if (mYandexAds.size() > mUsedYandexAd) {
            yandexAd = mYandexAds.get(mUsedYandexAd);
            mUsedYandexAd++;
        }

        // Refills when at most one unused ad remains: with 3 ads, handing out the second sets the
        // index to 2, 3 <= 3 holds, and max(0, 2 - 1) = 1 more ad is requested.
        if (mYandexAds.size() <= mUsedYandexAd + 1) {
            loadYandexAds();
        }

        return yandexAd;
    }

    @VisibleForTesting
    int getYandexAdsCountForLoading() {
        int count;
        // An empty list asks for 3; otherwise unused ads are topped back up to 2, e.g. 4 received
        // and 3 used gives 1, never below 0.
        if (mYandexAds.size() == 0) {
            // Начальная загрузка, ставим максимальное значение
            count = YANDEX_ADS_CACHE_COUNT + 1;
        } else {
            // Досылаем в кэш
            count = Math.max(0, YANDEX_ADS_CACHE_COUNT - (mYandexAds.size() - mUsedYandexAd));
        }

        return count;
    }

    private class OnLoadListener implements NativeAdLoader.OnLoadListener {

        private int mFailedAdCount;

        @Override
        public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
            // Counts failures in a row; each of the first four retries one request, the fifth gets
            // none, and onAdLoaded resets the count on success.
            mFailedAdCount++;
            if (mFailedAdCount < 5) {
                mNativeAdLoader.loadAd(mAdRequest);
            }
        }

        @Override
        public void onAppInstallAdLoaded(@NonNull NativeAppInstallAd nativeAppInstallAd) {
            onAdLoaded(nativeAppInstallAd);
        }

        @Override
        public void onContentAdLoaded(@NonNull NativeContentAd nativeContentAd) {
            onAdLoaded(nativeContentAd);
        }

        /**
         * Both ad kinds land here and are appended in arrival order.
         */
        private void onAdLoaded(NativeGenericAd nativeGenericAd) {
            mFailedAdCount = 0;
            mYandexAds.add(nativeGenericAd);
        }

    }

}
