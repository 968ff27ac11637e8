// Stand-in for the captcha dialog of the VK sign-in SDK, which is not served: logs only (the
// stand-in SDK reports no captcha; the app's own CaptchaActivity handles those of the VK API).
package com.vk.sdk;

import android.util.Log;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {

    private final VKError error;

    public VKCaptchaDialog(VKError error) {
        this.error = error;
    }

    public void show() {
        Log.w("VKCaptchaDialog", "captcha not shown: " + error);
    }
}
