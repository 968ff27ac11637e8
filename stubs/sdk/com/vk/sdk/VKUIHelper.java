// Stand-in for the activity tracker of the VK sign-in SDK, which is not served in the form the code
// calls: it remembers the activity in front, which VKSdk.authorize answers.
package com.vk.sdk;

import android.app.Activity;

import java.lang.ref.WeakReference;

public final class VKUIHelper {

    private static WeakReference<Activity> sTopActivity = new WeakReference<>(null);

    private VKUIHelper() {
    }

    public static void onResume(Activity activity) {
        sTopActivity = new WeakReference<>(activity);
    }

    public static void onDestroy(Activity activity) {
        if (sTopActivity.get() == activity) {
            sTopActivity = new WeakReference<>(null);
        }
    }

    static Activity topActivity() {
        return sTopActivity.get();
    }
}
