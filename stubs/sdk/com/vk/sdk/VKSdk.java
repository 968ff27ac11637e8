// Stand-in for the VK sign-in SDK, which is not served in the form the code calls. authorize signs
// in the user that the system properties myata.vk.user_id and myata.vk.access_token name (a user
// of the VK server replacement): the listener gets the token, and the activity in front gets
// onActivityResult(61992, RESULT_OK); with none set, access is denied and the result is
// RESULT_CANCELED.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.vk.sdk.api.VKError;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class VKSdk {

    private static final String TAG = "VKSdk";
    private static final int REQUEST_CODE = 61992;

    private static VKSdkListener sListener;
    private static String sAppId;
    private static volatile VKAccessToken sAccessToken;

    private VKSdk() {
    }

    public static void initialize(VKSdkListener listener, String appId) {
        sListener = listener;
        sAppId = appId;
    }

    public static void authorize(String... scope) {
        authorize(scope, false, false);
    }

    public static void authorize(String[] scope, boolean revoke, boolean forceOAuth) {
        Log.i(TAG, "authorize app " + sAppId + " scope " + Arrays.toString(scope));
        final Activity activity = VKUIHelper.topActivity();
        final String userId = System.getProperty("myata.vk.user_id");
        final String accessToken = System.getProperty("myata.vk.access_token");
        // The sign-in ends after this call returns, as it would in the SDK's own activity.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(accessToken)) {
                    sAccessToken = new VKAccessToken(accessToken, userId);
                    if (sListener != null) {
                        sListener.onReceiveNewToken(sAccessToken);
                    }
                    deliverResult(activity, Activity.RESULT_OK, new Intent());
                } else {
                    if (sListener != null) {
                        sListener.onAccessDenied(new VKError("no VK user set"));
                    }
                    deliverResult(activity, Activity.RESULT_CANCELED, null);
                }
            }
        });
    }

    public static boolean isLoggedIn() {
        return sAccessToken != null;
    }

    public static VKAccessToken getAccessToken() {
        return sAccessToken;
    }

    public static void logout() {
        sAccessToken = null;
    }

    /** There is no SDK activity to return from, so the protected callback is invoked directly. */
    private static void deliverResult(Activity activity, int resultCode, Intent data) {
        if (activity == null) {
            return;
        }
        try {
            Method method = Activity.class.getDeclaredMethod("onActivityResult",
                    int.class, int.class, Intent.class);
            method.setAccessible(true);
            method.invoke(activity, REQUEST_CODE, resultCode, data);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "onActivityResult not delivered", e);
        }
    }
}
