package com.obtavo.myata.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;

import com.obtavo.myata.util.C;
import com.vk.sdk.VKUIHelper;
import com.yandex.metrica.YandexMetrica;

/**
 * Base of the app's plain activities: each screen shown is reported to the analytics, and the VK
 * SDK learns which activity is in front. A finish_activity broadcast closes every screen but
 * C.mainActivityRef.
 */
public class AnalyzedActivity extends Activity {

    private BroadcastReceiver finishReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishReceiver = C.registerFinishReceiver(this);
    }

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
        unregisterReceiver(finishReceiver);
        VKUIHelper.onDestroy(this);
    }
}
