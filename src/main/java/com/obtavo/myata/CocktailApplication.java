/*
 * Sets up process-wide services when the app starts and keeps the VK login state in step with the
 * VK SDK. onCreate runs a fixed sequence: crash reporting, the database (clearing the previous
 * session's items), cookies, several network refreshes, a two-minute check that reschedules
 * itself, and the VK SDK with a listener. Any exception in that sequence is logged and rethrown,
 * so startup stops at the failing step. When the SDK reports a new or accepted token,
 * onTokenReceived stores it, requests the user's profile and announces both through broadcasts.
 */
package com.obtavo.myata;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.androidquery.util.AQUtility;
import com.crashlytics.android.Crashlytics;
import com.obtavo.myata.activity.fragments.NewsFeedFragment;
import com.obtavo.myata.db.dao.DatabaseHelper;
import com.obtavo.myata.db.domain.response.RequestError;
import com.obtavo.myata.db.domain.vk.VkProfile;
import com.obtavo.myata.net.CocktailNetworking;
import com.obtavo.myata.net.ErrorResult;
import com.obtavo.myata.net.SuccessResult;
import com.obtavo.myata.net.VkNetworking;
import com.obtavo.myata.util.C;
import com.obtavo.myata.util.UserData;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCaptchaDialog;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.api.VKError;
import com.yandex.metrica.YandexMetrica;

public class CocktailApplication extends Application {

    private static final String API_KEY = "YOUR_YANDEX_METRICA_API_KEY";

    @Override
    public void onCreate() {
        AQUtility.setDebug(false);

        try {
            super.onCreate();

            UserData.setApplicationContext(this);
            UserData.setAppVersion();

            Crashlytics.start(this);

            // The helper must be initialized here, before helper() is called on the next
            // statement.
            DatabaseHelper.init(this);

            // удаляем записи прошлой сессии
            DatabaseHelper.helper().itemDao().removeAll();

            C.init(this);

            // Инициализация cookie
            CookieSyncManager.createInstance(this);

            // обновление данных по лайкам
            CocktailNetworking.updateGroupLikesStats();
            CocktailNetworking.updateAds();
            CocktailNetworking.sendShownAds();

            startWallPostTimer();

            C.sendRegId();

            VKSdk.initialize(sdkListener, getString(R.string.vk_app_id));

            YandexMetrica.activate(getApplicationContext(), API_KEY);
        } catch (Exception e) {
            Log.e("Initialization error", "Init error", e);
            // Rethrowing as a RuntimeException crashes the process instead of letting it run with
            // the later setup steps skipped.
            throw new RuntimeException(e);
        }
    }

    /**
     * Holds the broadcast PendingIntent made by setRegCallbackIntent. Both methods are
     * synchronized so that creating and cancelling cannot interleave, and a second cancel does
     * nothing because the field is cleared.
     */
    private PendingIntent regCallback;

    private synchronized void setRegCallbackIntent(Context context, Intent intent) {
        regCallback = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
        intent.putExtra("app", regCallback);
    }

    public synchronized void cancelRegCallbackIntent() {
        if (regCallback != null) {
            regCallback.cancel();
            regCallback = null;
        }
    }

    // каждые 2 минуты проверяем, нужно ли показать сообщение о рассылке
    private void startWallPostTimer() {
        // The delay is 1000 * 60 * 2 = 120000 ms. Once the message has not yet been shown and a VK
        // token exists, the flag is set and the checks stop; otherwise the method schedules itself
        // again, so checks continue indefinitely.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!UserData.distMessageWasShown() && UserData.vkToken() != null) {
                    NewsFeedFragment.SHOULD_SHOW_DIST_MESSAGE = true;
                } else {
                    startWallPostTimer();
                }
            }
        }, 1000 * 60 * 2);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // освобождение при закрытии приложения
        DatabaseHelper.releaseHelper();
    }

    private final VKSdkListener sdkListener = new VKSdkListener() {

        @Override
        public void onCaptchaError(VKError captchaError) {
            new VKCaptchaDialog(captchaError).show();
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            // An expired token starts a new authorization with the app's scope.
            VKSdk.authorize(C.VK_SKOPE);
        }

        @Override
        public void onAccessDenied(final VKError authorizationError) {
        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            onTokenReceived(newToken);
        }

        @Override
        public void onAcceptUserToken(VKAccessToken token) {
            onTokenReceived(token);
        }
    };

    private void onTokenReceived(VKAccessToken token) {
        // userId arrives as a string, and Long.valueOf throws NumberFormatException if it is not
        // numeric, so nothing would be stored or broadcast.
        UserData.setVkToken(token.accessToken, Long.valueOf(token.userId));

        // загрузка данных текущего пользователя ВК
        VkNetworking.getUser(Long.valueOf(token.userId), new SuccessResult<VkProfile>() {
            @Override
            public void success(VkProfile vkProfile) {
                UserData.setVkProfile(vkProfile);
                sendBroadcast(new Intent("com.obtavo.myata.user_profile_received"));
            }
        }, new ErrorResult() {
            @Override
            public void error(RequestError e) {
                // On failure the profile is cleared but the same broadcast is still sent, so
                // receivers must expect a null profile.
                UserData.setVkProfile(null);
                sendBroadcast(new Intent("com.obtavo.myata.user_profile_received"));
            }
        });

        // The token broadcast is sent as soon as getUser has been called, without waiting for the
        // profile result.
        sendBroadcast(new Intent("com.obtavo.myata.user_token_received"));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so installing MultiDex here makes classes in
        // secondary dex files loadable by the time onCreate uses them.
        MultiDex.install(this);
    }
}
