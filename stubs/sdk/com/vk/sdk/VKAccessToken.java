// Stand-in for the token of the VK sign-in SDK, which is not served in the form the code calls.
package com.vk.sdk;

public class VKAccessToken {

    public final String accessToken;
    public final String userId;

    VKAccessToken(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }
}
