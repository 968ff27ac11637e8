package com.obtavo.myata.activity;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.obtavo.myata.util.C;
import com.vk.sdk.VKUIHelper;
import com.yandex.metrica.YandexMetrica;

/**
 * Base of the activities that hold support fragments (the feed, the category settings): as
 * AnalyzedActivity, on appcompat, closing on finish_activity as it does.
 */
public class AnalyzedActionBarActivity extends ActionBarActivity {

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
