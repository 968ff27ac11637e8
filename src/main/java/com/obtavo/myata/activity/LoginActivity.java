/*
 * Entry screen that offers VK login or skipping, then routes to category selection or the news
 * feed. chooseNextScreen is the single routing point; it is reached at creation unless the intent
 * asks to show the login screen, from both buttons, and from a broadcast receiver for the
 * user-token action. Routing happens only after UserData records that the login screen was shown;
 * it then opens FirstChooseCategoryActivity when no subcategories and no groups are chosen,
 * otherwise MainActivity, finishing this activity either way. Each resume also runs the same
 * version-status check and update dialog logic used by the category screen.
 */
package com.obtavo.myata.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.okhttp.ResponseBody;
import com.obtavo.myata.R;
import com.obtavo.myata.net.ServerApi;
import com.obtavo.myata.util.C;
import com.obtavo.myata.util.UserData;
import com.vk.sdk.VKSdk;

import java.util.Calendar;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class LoginActivity extends AnalyzedActivity {

    private static final String TAG = "LoginActivity";

    private SharedPreferences sharedPreferences;

    /**
     * Registered in onCreate and unregistered in onDestroy; receiving the token broadcast sends
     * the user onward without another tap.
     */
    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            chooseNextScreen();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = getSharedPreferences("com.obtavo.shared.preferences.default", MODE_PRIVATE);

        setContentView(R.layout.vk_login);

        // False by default, so a plain launch tries to route straight away; routing still waits
        // until the login screen has been marked shown.
        boolean shouldShowLoginScreen = getIntent().getBooleanExtra("show_login_screen", false);

        if (C.width() < 400) {
            findViewById(R.id.loginDescription).setVisibility(View.GONE);
        }

        if (!shouldShowLoginScreen) {
            chooseNextScreen();
        }

        findViewById(R.id.loginVkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marked shown before anything else so that chooseNextScreen, here or later from
                // the token broadcast, is allowed to route.
                UserData.setLoginScreenWasShown(true);
                C.event("Login", "login");
                // When not yet logged in, this starts VK authorization and does not route now; the
                // token broadcast is the other way into chooseNextScreen. An already logged-in
                // user is routed at once.
                if (!VKSdk.isLoggedIn()) {
                    VKSdk.authorize(C.VK_SKOPE, true, false);
                } else {
                    chooseNextScreen();
                }
            }
        });

        findViewById(R.id.skipLoginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping records the screen as shown too, so later launches route without
                // showing these buttons.
                UserData.setLoginScreenWasShown(true);
                chooseNextScreen();
                C.event("Login", "skip");
            }
        });

        IntentFilter userFilter = new IntentFilter();
        userFilter.addAction("com.obtavo.myata.user_token_received");
        // Registered even when routing above has already called finish; onDestroy still
        // unregisters it.
        registerReceiver(tokenReceiver, userFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the receiver is not registered; the exception is swallowed
        // so teardown goes on.
        try {
            unregisterReceiver(tokenReceiver);
        } catch (Exception ignored) {
        }
    }

    private void chooseNextScreen() {
        if (UserData.loginScreenWasShown()) {
            HashSet<String> subcategories = UserData.selectedSubcategories();
            HashSet<Long> chosenGroups = UserData.chosenGroups();
            // Both sets empty means nothing is chosen yet. Example: one group chosen but no
            // subcategories goes to the feed, not the picker.
            if (subcategories.isEmpty() && chosenGroups.isEmpty()) {
                openFirstChooseCategories();
            } else {
                openNewsFeed();
            }
        }
    }

    private void openFirstChooseCategories() {
        startActivity(new Intent(LoginActivity.this, FirstChooseCategoryActivity.class));
        finish();
    }

    private void openNewsFeed() {
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showVkLoginError() {
    }

    /**
     * Version check runs on every resume, including before routing has finished this activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("LoginActivity", "onResume");
        getActuality(this);
    }

    /**
     * Same flow as in FirstChooseCategoryActivity: builds a client from the myata.api.url
     * property, reads versionName, then enqueues the version request whose callback stores and
     * acts on the status.
     */
    private void getActuality(final Activity activity) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(System.getProperty("myata.api.url", "http://api.example:8080/")).build();

        ServerApi serverApi = retrofit.create(ServerApi.class);

        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Call<ResponseBody> call = serverApi.getVersion();

        call.enqueue(new Callback<ResponseBody>() { //Стандартный метод для аснихронной загрузки данных из сети. retrofit.Callback - индформация поступающая из сети.
            Dialog dialog;
            String actuality;

            @Override
            public void onResponse(Response<ResponseBody> response, retrofit.Retrofit retrofit) {
                try {
                    // Status is stored first, then read back from preferences, so a status saved
                    // by an earlier run still applies when the response lists no match.
                    parseVersions(new JSONObject(response.body().string()));
                    // проверка актальности
                    // -> i. актуальна : по умолчанию все актуально
                    // -> ii. не обязательно обновляться: проверяем по таймеру. Если еще не выводили, то выводим
                    // -> iii. пора обновляться. выводим нотификацию

                    actuality = sharedPreferences.getString("actuality", "actual");
                    if (actuality.equals("deprecated")) {
                        Calendar calendar = Calendar.getInstance();
                        long LAST_CHECKED = calendar.getTimeInMillis() - 7 * 24 * 60 * 60 * 1000; // По дефолту 7 дней назад.
                        long WEEK = 7 * 24 * 60 * 60 * 1000; // ms в неделю

                        // With no saved timestamp the default makes the difference exactly one
                        // week, so the first deprecated check shows the dialog; after that, 7 days
                        // must pass since the last display.
                        if (calendar.getTimeInMillis() - sharedPreferences.getLong("lastGetActuality", LAST_CHECKED) >= WEEK) {
                            Dialog dialog = createDialog(activity);
                            prepareDeprecatedDialog(dialog);
                            dialog.show();
                            sharedPreferences.edit().putLong("lastGetActuality", calendar.getTimeInMillis()).apply();
                        }
                    } else if (actuality.equals("obsolete")) {
                        // Obsolete builds get a dialog that back cannot close and that has no
                        // dismiss wiring, leaving only the update link.
                        dialog = createDialog(activity);
                        dialog.setCancelable(false);
                        dialog.show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * Dialog is tied to the passed activity, whose startActivity opens the store chooser for this
     * package.
     */
    Dialog createDialog(final Activity activity) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_deprecated_version);

        TextView update = (TextView) dialog.findViewById(R.id.update_tv);

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obtavo.myata"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                activity.startActivity(Intent.createChooser(intent, "Открыть Market"));
            }
        });
        return dialog;
    }

    /**
     * Only the deprecated path calls this, so only that dialog gets a visible close icon.
     */
    void prepareDeprecatedDialog(final Dialog dialog) {
        ImageView dismiss = (ImageView) dialog.findViewById(R.id.dismiss_button);
        dismiss.setVisibility(View.VISIBLE);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Only android entries are checked; for each one whose ver array contains appVersion, its
     * actuality is written, and a later matching entry replaces an earlier one.
     */
    void parseVersions(JSONObject result) throws JSONException {
        JSONArray configArray = result.getJSONArray("configs");
        int length1 = configArray.length();
        for (int i = 0; i < length1; i++) {
            JSONObject config = configArray.getJSONObject(i);
            JSONArray versionsArray = config.getJSONArray("versions");
            int length2 = versionsArray.length();
            for (int j = 0; j < length2; j++) {
                JSONObject version = versionsArray.getJSONObject(j);
                String os = version.getString("os");
                if (os.equals("android")) {
                    JSONArray array = version.getJSONArray("ver");
                    int length3 = array.length();
                    for (int k = 0; k < length3; k++) {
                        if (appVersion.equals(array.getString(k))) {
                            sharedPreferences.edit().putString("actuality", version.getString("actuality")).apply();
                        }
                    }
                }
            }
        }
    }

    /**
     * Filled by getActuality before the request is sent and read by parseVersions in the response
     * callback.
     */
    private String appVersion;
}
