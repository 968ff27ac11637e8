/*
 * Hosts the news feed fragment as the main screen, hides the action bar and refreshes the feed's
 * main menu whenever a user-profile broadcast arrives or a login activity returns. On creation it
 * may pull saved bookmarks from the server once and merge them into the local favourites table. On
 * the first resume it asks the server which app versions are current, stores the matching
 * "actuality" value in private preferences and shows an update dialog for deprecated or obsolete
 * versions. Later resumes rerun the task from C.getSendSettingsTask() only when at least an hour
 * has passed since the stored "lastSendSettings" time.
 */
package com.obtavo.myata.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.squareup.okhttp.ResponseBody;
import com.obtavo.myata.R;
import com.obtavo.myata.activity.fragments.NewsFeedFragment;
import com.obtavo.myata.activity.view.ShareMenu;
import com.obtavo.myata.activity.view.VkWallPostCell;
import com.obtavo.myata.db.dao.DatabaseHelper;
import com.obtavo.myata.db.dao.VkFeedItemDao;
import com.obtavo.myata.db.domain.response.FeedResponse;
import com.obtavo.myata.db.domain.response.RequestError;
import com.obtavo.myata.db.domain.vk.VkFeedItem;
import com.obtavo.myata.net.CocktailNetworking;
import com.obtavo.myata.net.ErrorResult;
import com.obtavo.myata.net.ServerApi;
import com.obtavo.myata.net.SuccessResult;
import com.obtavo.myata.util.C;
import com.obtavo.myata.util.UserData;
import com.vk.sdk.VKSdk;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Call;
import retrofit.Response;
import retrofit.Retrofit;

public class MainActivity extends AnalyzedActionBarActivity {
	private static final String TAG = "MainActivity";

	/**
	 * Public so other views can reach the hosted fragment; on recreation it is replaced by the
	 * instance the fragment manager restored.
	 */
	public NewsFeedFragment feed;
	private SharedPreferences sharedPreferences;
	private String appVersion;

    /**
     * Holds the running bookmark request so a later restore or onStop can cancel it.
     */
    AsyncTask asyncTaskBookmarks;

	public int numberOfSelectedCategories = 0;

	public boolean onBottom;

	/**
	 * Redraws the feed's main menu on the profile broadcast, guarding against the fragment or its
	 * menu not existing yet.
	 */
	BroadcastReceiver userReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (feed != null && feed.mainMenu != null) {
				feed.mainMenu.updateView();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Log.d(TAG, "onCrate");

		sharedPreferences = getSharedPreferences("com.obtavo.shared.preferences.default", MODE_PRIVATE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
		}
		getWindow().setBackgroundDrawable(null);
		feed = new NewsFeedFragment();
		// On a fresh start the new fragment is added; after recreation the manager has already
		// restored one into the container, so that instance is looked up instead of adding a
		// second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, feed).commit();
		} else {
			feed = (NewsFeedFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}

		IntentFilter userFilter = new IntentFilter();
		userFilter.addAction("com.obtavo.myata.user_profile_received");
		registerReceiver(userReceiver, userFilter);

		restoreBookmarks();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered,
		// and that is swallowed here.
		try {
			unregisterReceiver(userReceiver);
		} catch (Exception e) {

		}
	}

	/**
	 * Per-instance flag, so every newly created activity treats its first resume as the start-up
	 * path.
	 */
	private boolean isOnCreate = true;

	@Override
	protected void onResume() {
		super.onResume();
		AQUtility.debug(TAG, "onResume");

		// The version check runs only on the first resume of this instance, while the settings
		// task also runs on later resumes subject to the one-hour gap.
		if (isOnCreate) {
			getActuality(this);
			C.getSendSettingsTask().execute();
			isOnCreate = false;
		} else {
			Calendar calendar = Calendar.getInstance();
			// If "lastSendSettings" was never saved, the default is now minus one hour, so the
			// difference is exactly one hour and the settings are sent.
			if (calendar.getTimeInMillis() -
                    sharedPreferences.getLong("lastSendSettings", calendar.getTimeInMillis() -
                    DateUtils.HOUR_IN_MILLIS) >= DateUtils.HOUR_IN_MILLIS) { // 1 час
                AQUtility.debug(TAG, "getSendSettingsTask");
                C.getSendSettingsTask().execute();
            }
        }
	}

    private void restoreBookmarks(){
        // The flag is cleared only in the success callback, so an error response leaves it set and
        // a later onCreate tries again.
        if(UserData.isNeedRestoreBookmarks()){
            if(asyncTaskBookmarks!=null){
                asyncTaskBookmarks.cancel(true);
            }
            asyncTaskBookmarks = CocktailNetworking.getBookmarks(new SuccessResult<FeedResponse>() {
                @Override
                public void success(FeedResponse response) {
                    AQUtility.debug("restore","success response");
                    UserData.setNeedRestoreBookmarks(false);
                    // An empty or missing item list still counts as a completed restore, because
                    // the flag was cleared just above.
                    if(response == null || response.items == null || response.items.size() == 0){
                        C.labeledEvent("Post", "favourite_restore", "Nothing to restore");
                        return;
                    }
                    VkFeedItemDao dao = DatabaseHelper.helper().itemDao();
                    ArrayList<VkFeedItem> vkFeedItems = new ArrayList<>();
                    // All stored favourites are read into memory first so each server item can be
                    // checked by combinedId.
                    Cursor cursor = dao.getCursorForFavourites(null);
                    if (cursor != null) {
                        // Walks every row, closes the cursor, and ignores any exception from
                        // closing.
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            vkFeedItems.add(VkFeedItem.fromCursor(cursor));
                            cursor.moveToNext();
                        }
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    AQUtility.debug("Existing vkFeedItems size",vkFeedItems.size());

                    boolean exist;
                    int added = 0;
                    int skiped = 0;
                    // Items whose combinedId already exists locally are skipped; the rest are
                    // persisted. For example, 3 returned items with 1 already stored gives added 2
                    // and skipped 1.
                    for(VkFeedItem item : response.items){
                        exist = false;
                        for(VkFeedItem existingItem : vkFeedItems){
                            if(existingItem.combinedId.equals(item.combinedId)){
                                exist = true;
                                break;
                            }
                        }
                        if(exist){
                            skiped++;
                            continue;
                        }
                        // Each new item is rebound to the favourites feed id, marked favourite and
                        // unopened, and has _id reset to 0 before persisting. Its favouriteDate is
                        // copied from the server's favourite_date field.
                        item.newsFeedId = "favourites_news_feed_id";
                        item._id = 0;
                        item.isFavourite = true;
                        item.isOpened = false;
                        item.favouriteDate = item.favourite_date;
                        dao.persist(item);
                        added++;
                    }
                    AQUtility.debug("Added"+added," Skiped"+skiped);
                    if (added>0){
                        C.labeledEvent("Post", "favourite_restore", "Restored:"+added);

                        // Every "5" in the localized message is replaced with the added count, so
                        // with 2 added a "5" in the text becomes "2".
                        C.showToast(getString(R.string.result_restoring_bookmarks).replace("5", ""+added), Toast.LENGTH_LONG);
                    }

                }
            }, new ErrorResult() {
                @Override
                public void error(RequestError error) {
                    AQUtility.debug("restore","error response");
                    C.labeledEvent("Post", "favourite_restore", "Error restore from server deviceId:" + UserData.deviceId());
                }
            });
        }
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// A notification intent carrying a push id finishes this instance and starts the
			// activity again with the same intent, instead of handling it in place.
			if ("com.obtavo.myata.notification_intent".equals(intent.getType()) && intent.hasExtra("com.obtavo.myata.notification_push_id")) {
				finish();
				startActivity(intent);
			}
		}
	}

	public void changeFooterText(boolean next) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only for request code 61992 with RESULT_OK and a VK access token present. The value
		// of C.sCode chooses which deferred action on the static postForLogin or menuForLogin
		// object is run; any other value clears the feed.
		if (requestCode == 61992 && resultCode == RESULT_OK && VKSdk.getAccessToken() != null) {
			switch (C.sCode) {
				case 10500:
					VkWallPostCell.postForLogin.likeAction();
					break;
				case 10600:
					ShareMenu.menuForLogin.repostAction();
					break;
				case 10550:
					VkWallPostCell.postForLogin.openComments();
					break;
				case 10900:
					VkWallPostCell.postForLogin.openVideo();
					break;
				case 10800:
					VkWallPostCell.postForLogin.adAction(true);
					break;
				default:
					feed.clearFeed();
					break;
			}
			// The menu is refreshed after every accepted result, including the default branch.
			if (feed != null && feed.mainMenu != null) feed.mainMenu.updateView();
		}
	}

	private void getActuality(final Activity activity){

		// The base URL comes from the "myata.server.url" system property and falls back to the
		// built-in address when it is unset.
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(System.getProperty("myata.server.url", "http://server.example:8080/"))
				.build();

		ServerApi serverApi = retrofit.create(ServerApi.class);
		AQUtility.debug(TAG, "getActuality");
		try {
			// appVersion must be set before the response reaches parseVersions, which compares it
			// with each listed version string.
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Call<ResponseBody> call = serverApi.getVersion();
		call.enqueue(new retrofit.Callback<ResponseBody>() {

			//strings
			String actuality;

			//views
			Dialog dialog;

			@Override
			public void onResponse(Response<ResponseBody> response, Retrofit retrofit) {
				try {
					JSONObject jsonObject = new JSONObject(response.body().string());
					parseVersions(jsonObject);
					// "actual" is used when no matching version has ever been stored, so neither
					// dialog appears.
					actuality = sharedPreferences.getString("actuality", "actual");
					if (actuality.equals("deprecated")) {
						Calendar calendar = Calendar.getInstance();
						// If "lastGetActuality" is absent, the default makes the difference exactly
						// seven days, so the first "deprecated" response always shows the dialog.
						// The timestamp is saved only after showing it.
						if (calendar.getTimeInMillis() - sharedPreferences.getLong("lastGetActuality", calendar.getTimeInMillis() - DateUtils.WEEK_IN_MILLIS) >= DateUtils.WEEK_IN_MILLIS) {
							Dialog dialog = createDialog(activity);
							prepareDeprecatedDialog(dialog);
							dialog.show();
							sharedPreferences.edit().putLong("lastGetActuality", calendar.getTimeInMillis()).apply();
						}
					} else if (actuality.equals("obsolete")) {
						// The obsolete dialog cannot be cancelled, and this branch never calls
						// prepareDeprecatedDialog, so the dismiss button is not made visible here.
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

    Dialog createDialog(final Activity activity){
        // Builds a full-screen dialog whose update text opens the app's market page through a
        // chooser; the caller decides whether it can be dismissed.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_deprecated_version);
        TextView update = (TextView)dialog.findViewById(R.id.update_tv);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.obtavo.myata"));
                // NO_HISTORY keeps the market screen off the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                activity.startActivity(Intent.createChooser(intent, "Открыть Market"));
            }
        });
        return dialog;
    }

	/**
	 * Makes the dismiss button visible and lets it close the dialog, which is what makes the
	 * deprecated dialog closable.
	 */
	void prepareDeprecatedDialog(final Dialog dialog){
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
	 * Expects {"configs":[{"versions":[{"os":..,"ver":[..],"actuality":..}]}]}; a missing key
	 * throws JSONException. For each "android" entry whose "ver" list contains appVersion, that
	 * entry's actuality is saved, and a later match overwrites an earlier one. If nothing matches,
	 * the previously stored value stays.
	 */
	void parseVersions(JSONObject jsonObject) throws JSONException{

		JSONArray configs = jsonObject.getJSONArray("configs");

		int configSize = configs.length();
		for (int i = 0; i < configSize; i++) {
			JSONObject config = configs.getJSONObject(i);
			JSONArray versions = config.getJSONArray("versions");

			int versionsSize = versions.length();
			for (int j = 0; j < versionsSize; j++) {
				JSONObject version = versions.getJSONObject(j);
				String os = version.getString("os");

				if (os.equals("android")) {
					JSONArray ver = version.getJSONArray("ver");
					int verSize = ver.length();
					for (int k = 0; k < verSize; k++) {
						if (appVersion.equals(ver.getString(k))) {
							sharedPreferences.edit().putString("actuality", version.getString("actuality")).apply();
						}
					}
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping cancels any pending bookmark request; because the restore flag is cleared only
		// on success, it stays set if the request did not succeed.
		if(asyncTaskBookmarks!=null){
			asyncTaskBookmarks.cancel(true);
		}
	}

}
