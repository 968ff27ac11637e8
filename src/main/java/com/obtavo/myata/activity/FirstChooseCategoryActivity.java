/*
 * Runs the first-run category picker that a user must get through before the main feed.
 * getCategories loads categories from the network and keeps only those with "best" subcategories.
 * It hands them to the list view, whose change handler stores the chosen subcategory ids through
 * UserData and enables the read button. The read button opens MainActivity once at least one
 * category is selected. On every resume, getActuality fetches the version config and writes this
 * build's status to shared preferences; it then shows a dismissable update dialog at most once a
 * week for "deprecated", or a non-cancelable one for "obsolete".
 */
package com.obtavo.myata.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.ResponseBody;
import com.obtavo.myata.R;
import com.obtavo.myata.activity.view.FirstChooseCategoryListView;
import com.obtavo.myata.activity.view.Handler;
import com.obtavo.myata.db.domain.categories.Category;
import com.obtavo.myata.db.domain.response.RequestError;
import com.obtavo.myata.net.CocktailNetworking;
import com.obtavo.myata.net.ErrorResult;
import com.obtavo.myata.net.ServerApi;
import com.obtavo.myata.net.SuccessResult;
import com.obtavo.myata.util.C;
import com.obtavo.myata.util.UserData;
import com.obtavo.myata.view.textviews.RobotoLightButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class FirstChooseCategoryActivity extends AnalyzedActivity {
    private static final String TAG = "FirstChoseCategory";
    /**
     * Filtered list shown in the list view; null until the first successful load, and rebuilt from
     * scratch on each successful response.
     */
    List<Category> categories;
    private ProgressBar progressBar;
    private FirstChooseCategoryListView listView;
    private RobotoLightButton readButton;
    private SharedPreferences sharedPreferences;
    @Override
    protected void onStop() {
        super.onStop();
        reloadEnabled = false;
    }
    /**
     * True only between onStart and onStop; the category error handler reads it to decide whether
     * to schedule another attempt.
     */
    boolean reloadEnabled = false;
    @Override
    protected void onStart() {
        super.onStart();
        reloadEnabled = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same preferences file that LoginActivity uses, so the "actuality" and "lastGetActuality"
        // keys are shared between the two screens.
        sharedPreferences = getSharedPreferences("com.obtavo.shared.preferences.default", MODE_PRIVATE);

        setContentView(R.layout.first_choose_category_activity);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        listView = (FirstChooseCategoryListView) findViewById(R.id.listView);
        readButton = (RobotoLightButton) findViewById(R.id.readButton);

        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null isSelected counts as not selected, and a null list (load not finished)
                // gives zero, which leads to the select-category error.
                int numberOfChosenCategories = 0;
                if (categories != null) {
                    for (Category c: categories) {
                        if (c.isSelected != null && c.isSelected) {
                            numberOfChosenCategories++;
                        }
                    }
                }

                if (numberOfChosenCategories == 0) {
                    C.showError(R.string.select_category);
                } else {
                    C.event("First time choose categories", "read", "number of chosen categories", String.valueOf(numberOfChosenCategories));
                    startActivity(new Intent(FirstChooseCategoryActivity.this, MainActivity.class));
                    finish();
                }
            }
        });
        getCategories();

    }

    /**
     * Success path builds the list and swaps the progress bar for the list; failure path shows a
     * toast and, if the activity is started, calls itself again after 2000 ms, so retries repeat
     * until a load succeeds or the activity stops.
     */
    private void getCategories() {
        CocktailNetworking.getCategories(new SuccessResult<List<Category>>() {
            @Override
            public void success(List<Category> receivedCategories) {
                categories = new ArrayList<>();
                for (Category c: receivedCategories) {
                    // A category with null subcategories is dropped outright, as is one where no
                    // subcategory has isBest true. Example: three subcategories with only one best
                    // gives a category holding just that one.
                    if (c.subcategories != null) {
                        List<Category> subcategories = new ArrayList<>();
                        for (Category sub: c.subcategories) {
                            if (sub.isBest != null && sub.isBest) {
                                subcategories.add(sub);
                            }
                        }
                        if (!subcategories.isEmpty()) {
                            // The received Category object is mutated in place, so its
                            // subcategories now hold only the best ones used by the selection
                            // handler.
                            c.subcategories = subcategories;
                            categories.add(c);
                        }
                    }
                }
                listView.init(categories, new Handler<Void>() {
                    @Override
                    public void handle(Void aVoid) {
                        // Recomputed from all categories on each change, so deselecting a category
                        // removes its ids; the set also merges any id shared by two selected
                        // categories.
                        Set<String> result = new HashSet<String>();
                        for (Category c: categories) {
                            if (c.isSelected != null && c.isSelected) {
                                for (Category subcategory: c.subcategories) {
                                    result.add(subcategory.id);
                                }
                            }
                        }
                        // The button's enabled state and the stored selection are both derived
                        // from the same set, so they stay in step after every change.
                        readButton.setEnabled(!result.isEmpty());
                        UserData.setSelectedSubcategories(result);
                    }
                });
                listView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

        }, new ErrorResult() {
            @Override
            public void error(RequestError e) {
                Toast.makeText(getApplicationContext(), R.string.category_error, Toast.LENGTH_SHORT).show();
                // The started check happens when the error arrives; the posted runnable itself
                // runs after the delay without checking again.
                if (reloadEnabled) {
                    new android.os.Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getCategories();
                        }
                    }, 2000);
                }
            }
        });

    }

    /**
     * Builds a fresh Retrofit client per call, using the myata.api.url system property when set.
     * It reads the installed versionName before enqueueing so parseVersions can compare against it
     * when the response arrives.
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
                    // parseVersions writes the status before it is read back below. Any exception
                    // from the body, parsing or showing a dialog is printed and otherwise ignored,
                    // and failed requests do nothing at all.
                    parseVersions(new JSONObject(response.body().string()));
                    // проверка актальности
                    // -> i. актуальна : по умолчанию все актуально
                    // -> ii. не обязательно обновляться: проверяем по таймеру. Если еще не выводили, то выводим
                    // -> iii. пора обновляться. выводим нотификацию

                    actuality = sharedPreferences.getString("actuality", "actual");
                    // Any stored value other than "deprecated" or "obsolete", including the
                    // default "actual", shows nothing.
                    if (actuality.equals("deprecated")) {
                        Calendar calendar = Calendar.getInstance();
                        // Default of exactly one week ago makes the first check pass: now − (now −
                        // 604,800,000) equals WEEK, so the dialog shows the first time. The
                        // product 604,800,000 fits in an int.
                        long LAST_CHECKED = calendar.getTimeInMillis() - 7 * 24 * 60 * 60 * 1000; // По дефолту 7 дней назад.
                        long WEEK = 7 * 24 * 60 * 60 * 1000; // ms в неделю

                        // Example: shown three days ago gives a difference of 259,200,000 ms,
                        // under WEEK, so nothing shows; after eight days it shows again.
                        if (calendar.getTimeInMillis() - sharedPreferences.getLong("lastGetActuality", LAST_CHECKED) >= WEEK) {
                            Dialog dialog = createDialog(activity);
                            prepareDeprecatedDialog(dialog);
                            dialog.show();
                            // Timestamp is saved only when the dialog is actually shown, so the
                            // week is counted from the last display.
                            sharedPreferences.edit().putLong("lastGetActuality", calendar.getTimeInMillis()).apply();
                        }
                    } else if (actuality.equals("obsolete")) {
                        // Made non-cancelable and prepareDeprecatedDialog is not called, so the
                        // dismiss button keeps its layout visibility and back does not close it.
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
     * Full-screen dialog whose update text opens the store page for this package through a
     * chooser; callers add dismiss behavior or make it non-cancelable.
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
     * Makes the close icon visible and wires it to dismiss, giving the deprecated case a way out
     * that the obsolete case lacks.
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
     * Walks configs → versions → entries with os "android", and for each such entry whose ver list
     * contains appVersion, stores that entry's actuality string. Later matches overwrite earlier
     * ones, and if nothing matches, the previously stored value stays. A missing key throws
     * JSONException, and matches applied before that point are kept.
     */
    void parseVersions(JSONObject result) throws JSONException {
        JSONArray configArray = result.getJSONArray("configs");
        int length1 = configArray.length();
        for (int i = 0 ; i < length1; i++) {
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
     * Set in getActuality just before the request; parseVersions compares server version strings
     * against it.
     */
    private String appVersion;

    /**
     * Runs on every resume, so the version check and possible dialog repeat each time the screen
     * comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getActuality(this);
    }
}
