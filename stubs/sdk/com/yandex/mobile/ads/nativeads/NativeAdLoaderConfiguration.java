// Stand-in for the Yandex ad SDK, which is not served: no ad is ever loaded.
package com.yandex.mobile.ads.nativeads;

public final class NativeAdLoaderConfiguration {

    final String blockId;

    private NativeAdLoaderConfiguration(String blockId) {
        this.blockId = blockId;
    }

    public static final class Builder {

        private final String blockId;

        public Builder(String blockId, boolean shouldLoadImagesAutomatically) {
            this.blockId = blockId;
        }

        public Builder setImageSizes(String... imageSizes) {
            return this;
        }

        public NativeAdLoaderConfiguration build() {
            return new NativeAdLoaderConfiguration(blockId);
        }
    }
}
