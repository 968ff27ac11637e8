// Stand-in for the listener of the VK sign-in SDK, which is not served in the form the code calls.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKSdkListener {

    void onCaptchaError(VKError captchaError);

    void onTokenExpired(VKAccessToken expiredToken);

    void onAccessDenied(VKError authorizationError);

    void onReceiveNewToken(VKAccessToken newToken);

    void onAcceptUserToken(VKAccessToken token);
}
