// Stand-in for the Yandex ad SDK, which is not served: no ad is ever loaded.
package com.yandex.mobile.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
