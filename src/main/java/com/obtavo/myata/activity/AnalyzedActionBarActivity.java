package com.obtavo.myata.activity;

import android.support.v7.app.ActionBarActivity;

import com.vk.sdk.VKUIHelper;
import com.yandex.metrica.YandexMetrica;

/**
 * Base of the activities that hold support fragments (the feed, the category settings): as
 * AnalyzedActivity, on appcompat.
 */
public class AnalyzedActionBarActivity extends ActionBarActivity {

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
