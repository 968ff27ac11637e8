package com.obtavo.myata.activity;

import android.app.Activity;

import com.vk.sdk.VKUIHelper;
import com.yandex.metrica.YandexMetrica;

/**
 * Base of the app's plain activities: each screen shown is reported to the analytics, and the VK
 * SDK learns which activity is in front.
 */
public class AnalyzedActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        YandexMetrica.onResumeActivity(this);
        VKUIHelper.onResume(this);
    }

    @Override
    protected void onPause() {
        YandexMetrica.onPauseActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VKUIHelper.onDestroy(this);
    }
}
