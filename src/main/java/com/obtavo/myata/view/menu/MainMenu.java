/*
 * A sliding main-menu panel for the news feed screen that inflates its own layout, wires click
 * handlers and redraws itself from the stored profile and group sets in UserData. initFragment
 * must run before any click, because every handler reaches the host NewsFeedFragment through the
 * fragment field, which stays null until then. updateView and updateUserData redraw the login
 * area, the avatar and its blurred background, the hide/restore groups entry and the group
 * suggestion. Actions that need the network check connectivity first, and those that need a token
 * fall back to VkConnector.login with a distinct request code.
 */
package com.obtavo.myata.view.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.crashlytics.android.Crashlytics;
import com.obtavo.myata.R;
import com.obtavo.myata.activity.FavouritesActivity;
import com.obtavo.myata.activity.LoginActivity;
import com.obtavo.myata.activity.fragments.NewsFeedFragment;
import com.obtavo.myata.db.dao.DatabaseHelper;
import com.obtavo.myata.db.domain.vk.VkProfile;
import com.obtavo.myata.net.SuccessResult;
import com.obtavo.myata.net.VkNetworking;
import com.obtavo.myata.util.C;
import com.obtavo.myata.util.IOUtils;
import com.obtavo.myata.util.UserData;
import com.obtavo.myata.util.image.Blur;
import com.obtavo.myata.util.image.RoundBitmapAjaxCallback;
import com.obtavo.myata.util.vk.VkConnector;

import java.util.HashSet;

public class MainMenu extends LinearLayout {

	private static final String PRIVACY_POLICY_URL = "http://policy.example/legal.html";

	private LinearLayout currentUserLayout;
	private ImageView userImage, bgImage;
	private TextView currentUserName;
	private View bgCover, vkGroups, logoutButton, oneStar, twoStars, threeStars, fourStars, fiveStars;
	private TextView vkGroupsLabel, rateMe, privacyPolicy;
	private LinearLayout suggestGroup, menuContent;


	/**
	 * Host fragment: used to close the menu, start activities, reach the activity and add overlays
	 * to its mainLayout; null until initFragment.
	 */
	private NewsFeedFragment fragment;
	private AQuery aq;
	/**
	 * Last avatar URL sent for loading, so repeated updateView calls with the same profile do not
	 * fetch and blur the image again.
	 */
	private String oldAvatarUrl;

	public MainMenu(Context context) {
		super(context);
		initView(context);
	}

	public MainMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MainMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Each constructor calls this, so the child views exist as soon as the menu is built, even
	 * before a fragment is attached.
	 */
	public void initView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			// Inflating with attachToRoot true makes this layout the parent, which is why the
			// findViewById calls below find the menu's children.
			inflater.inflate(R.layout.main_menu, this, true);
		}

		menuContent = (LinearLayout) findViewById(R.id.menuContent);
		bgImage = (ImageView) findViewById(R.id.menuBackground);
		bgCover = findViewById(R.id.menuBackgroundCover);
		currentUserLayout = (LinearLayout) findViewById(R.id.currentUserLayout);
		userImage = (ImageView) findViewById(R.id.defaultUserImage);
		logoutButton = findViewById(R.id.logoutVkButton);
		currentUserName = (TextView) findViewById(R.id.currentUserName);
		vkGroups = findViewById(R.id.vkGroups);
		vkGroupsLabel = (TextView) findViewById(R.id.vkGroupsLabel);
		rateMe = (TextView) findViewById(R.id.rateMe);
		privacyPolicy = (TextView) findViewById(R.id.privacyPolicy);
		suggestGroup = (LinearLayout) findViewById(R.id.suggestGroup);
		oneStar = findViewById(R.id.oneStar);
		twoStars = findViewById(R.id.twoStars);
		threeStars = findViewById(R.id.threeStars);
		fourStars = findViewById(R.id.fourStars);
		fiveStars = findViewById(R.id.fiveStars);

		initListeners();
	}

	private void initListeners() {
		currentUserLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a connection the handler shows a toast and stops, before the menu is
				// closed or any login starts.
				if (!IOUtils.isOnline(getContext())) {
					Toast.makeText(getContext(), getContext().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
					return;
				}
				fragment.toggleMenu();
				C.event("Main menu", "login");
				VkConnector.login(fragment.getActivity(), 10000);
			}
		});

		suggestGroup.setOnClickListener(new OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View view) {
				if (!IOUtils.isOnline(getContext())) {
					Toast.makeText(getContext(), getContext().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
					return;
				}
				// Without a token the user is sent to log in instead, and nothing is joined or
				// stored.
				if (UserData.vkToken() == null) {
					C.labeledEvent("Main menu", "join myata group", "login to join");
					VkConnector.login(fragment.getActivity(), 10700);
					return;
				}
				C.event("Main menu", "join myata group");
				// The join request is sent with null callbacks, so the toast below appears without
				// waiting for its result.
				VkNetworking.joinGroup(56477499L, null, null);
				fragment.toggleMenu();
				C.showToast(R.string.you_joined_myata_group);
				HashSet<Long> bannedGroups = UserData.bannedGroups();
				HashSet<Long> chosenGroups = UserData.chosenGroups();
				// The id is added to the chosen set and the suggestion hidden only when it is in
				// neither the chosen nor the banned set; updateView uses the same test to decide
				// the suggestion's visibility.
				if (!chosenGroups.contains(56477499L) && !bannedGroups.contains(56477499L)) {
					chosenGroups.add(56477499L);
					UserData.setChosenGroups(chosenGroups);
					suggestGroup.setVisibility(View.GONE);
				}
			}
		});

		@SuppressWarnings("deprecation")
		OnClickListener badFeedbackListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				fragment.toggleMenu();
				// Only the three low-rating stars share this listener, so any view other than
				// oneStar or twoStars is logged as "3 stars".
				C.labeledEvent("Main menu", "feedback", (view == oneStar) ? "1 star" : ((view == twoStars) ? "2 stars" : "3 stars"));
				Intent email = C.sendEmailIntent("feedback@app.example", "Отзыв создателям приложения Мята", null, null);
				fragment.startActivity(Intent.createChooser(email, "Отправить Email"));
			}
		};

		OnClickListener goodFeedback = new OnClickListener() {
			@Override
			public void onClick(View view) {
				fragment.toggleMenu();
				String appPackageName = "com.obtavo.myata";
				// rateMe shares this listener, so a tap on it is not fourStars and is logged as "5
				// stars".
				C.labeledEvent("Main menu", "feedback", (view == fourStars) ? "4 stars" : "5 stars");
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ appPackageName));
				marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				fragment.startActivity(Intent.createChooser(marketIntent, "Открыть Market"));

			}
		};

		oneStar.setOnClickListener(badFeedbackListener);
		twoStars.setOnClickListener(badFeedbackListener);
		threeStars.setOnClickListener(badFeedbackListener);

		fourStars.setOnClickListener(goodFeedback);
		fiveStars.setOnClickListener(goodFeedback);
		rateMe.setOnClickListener(goodFeedback);

		logoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				C.event("Main menu", "logout");
				// The login screen is started with the flag extra, then the current activity is
				// finished so the feed cannot be reached with Back after logout.
				VkConnector.logout();
				Intent i = new Intent(fragment.getActivity(), LoginActivity.class);
				i.putExtra("show_login_screen", true);
				fragment.startActivity(i);
				fragment.getActivity().finish();
			}
		});

		initPrivacyPolicyOnClickListener();

		findViewById(R.id.openFavourites).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				fragment.toggleMenu();
				// With zero favourites, a hint overlay is added to the fragment's main layout
				// instead of opening the favourites screen.
				if (DatabaseHelper.helper().itemDao().countFavourites() == 0) {
					final View helpView = C.inflate(fragment.getActivity(), R.layout.favourites_hint, null);
					// The empty click listener makes the overlay take taps, so they do not fall
					// through to the feed underneath.
					helpView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
						}
					});
					helpView.findViewById(R.id.hideHintButton).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							// The overlay is removed from the same mainLayout it was added to, so
							// a later tap with zero favourites adds a fresh hint.
							fragment.mainLayout.removeView(helpView);
						}
					});
					fragment.mainLayout.addView(helpView);
					return;
				}
				Intent intent = new Intent(fragment.getActivity(), FavouritesActivity.class);
				fragment.startActivity(intent);

			}
		});
	}

	private void initPrivacyPolicyOnClickListener() {
		privacyPolicy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL));
				fragment.startActivity(intent);
			}
		});
	}

	/**
	 * Stores the host and creates the image loader from its activity, then draws the menu once;
	 * the AQuery instance is needed by updateProfilePicture.
	 */
	public void initFragment(NewsFeedFragment fragment) {
		this.fragment = fragment;
		aq = new AQuery(fragment.getActivity());
		updateView();
	}

	public void updateUserData() {
		// Stretches the background image to at least the content height so the blur covers the
		// whole menu; for example, with heights 600 and 900 the image becomes 900 tall.
		if(bgImage.getHeight() < menuContent.getHeight()){
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bgImage.getLayoutParams();
			lp.height = menuContent.getHeight();
			bgImage.setLayoutParams(lp);
		}

		VkProfile profile = UserData.vkProfile();

		// With a stored profile, the view is redrawn only after the profile request succeeds, and
		// the fresh profile is saved first so updateView reads it; without one the menu redraws at
		// once.
		if(profile != null){
			VkNetworking.getUser(profile.getId(), new SuccessResult<VkProfile>() {
				@Override
				public void success(VkProfile vkProfile) {
					UserData.setVkProfile(vkProfile);
					updateView();
				}
			}, null);
		}else{
			updateView();
		}
	}

	private void updateProfilePicture(VkProfile profile){
		if(profile != null){
			String avatarUrl = profile.bestImageForAvatar();
			// A null URL or one equal to oldAvatarUrl skips both loads, so the current images
			// stay.
			if(avatarUrl != null && !avatarUrl.equals(oldAvatarUrl)){
				oldAvatarUrl = avatarUrl;

				// The avatar is loaded through the rounding callback, cached in memory and on
				// disk, sized to 200 px wide, with the default avatar as fallback.
				aq.id(userImage).image(new RoundBitmapAjaxCallback().url(avatarUrl).memCache(true).fileCache(true)
						.targetWidth(200).fallback(R.drawable.default_profile_avatar));
				BitmapAjaxCallback blurCallback = new BitmapAjaxCallback() {
					@Override
					protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						Bitmap br = null;
						try {
							// The bitmap is blurred with radius 80; on OutOfMemoryError a garbage
							// collection is requested and the blur is tried once more, and any
							// other failure is logged so br stays null.
							br = Blur.fastblur(url, bm, 80);
						} catch (OutOfMemoryError e) {
							System.gc();
							try {
								br = Blur.fastblur(url, bm, 80);
							} catch (Throwable thr) {
								Crashlytics.logException(thr);
							}
						} catch (Throwable t) {
							Crashlytics.logException(t);
						}
						// A blurred bitmap shows the cover view and is handed to the default
						// callback; otherwise the anonymous background is set. The fade-in runs in
						// both cases.
						if (br != null) {
							bgCover.setVisibility(View.VISIBLE);
							super.callback(url, iv, br, status);
						} else {
							iv.setImageResource(R.drawable.main_menu_anonimous_background);
						}
						C.runFadeInAnimation(iv);
					}
				};
				// The same URL loads into the background view with the blur callback and the same
				// caching, so a cached avatar can be reused.
				aq.id(bgImage).image(blurCallback.url(avatarUrl).memCache(true).fileCache(true)
						.fallback(R.drawable.main_menu_anonimous_background));
			}
		}
	}

	public void updateView() {
		VkProfile profile = UserData.vkProfile();

		if (profile != null) {
			logoutButton.setVisibility(View.VISIBLE);
			currentUserName.setText(profile.nameToShow());
			updateProfilePicture(profile);
		} else {
			bgCover.setVisibility(View.GONE);
			logoutButton.setVisibility(View.GONE);
			userImage.setImageResource(R.drawable.default_profile_avatar);
			bgImage.setImageResource(R.drawable.main_menu_anonimous_background);
			currentUserName.setText(R.string.Login);
		}

		updateGroupsLabel(profile);

		suggestGroup.setVisibility((!UserData.chosenGroups().contains(56477499L) && !UserData.bannedGroups().contains(56477499L)) ?
				View.VISIBLE : View.GONE);
	}

	/**
	 * Initialised as a field, so it exists before updateGroupsLabel first assigns it.
	 */
	private OnClickListener onHideGroupsListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!IOUtils.isOnline(getContext())) {
				Toast.makeText(getContext(), getContext().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
				return;
			}
			// With a token the menu closes and the confirmation dialog opens; otherwise login
			// starts with its own request code and the menu stays open.
			if(UserData.vkToken() != null){
				C.labeledEvent("Main menu", "hide groups", "attempt");
				fragment.toggleMenu();
				showHideGroupsAlert(fragment);
			}else{
				C.labeledEvent("Main menu", "hide groups", "login to hide groups");
				VkConnector.login(fragment.getActivity(), 10300);
			}
		}
	};

	private OnClickListener onRestoreGroupsListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!IOUtils.isOnline(getContext())) {
				Toast.makeText(getContext(), getContext().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
				return;
			}
			if(UserData.vkToken() != null){
				C.labeledEvent("Main menu", "restore groups", "attempt");
				fragment.toggleMenu();
				showRestoreGroupsAlert(fragment);
			}else{
				C.labeledEvent("Main menu", "restore groups", "login to restore groups");
				VkConnector.login(fragment.getActivity(), 10400);
			}
		}
	};

	/**
	 * A logged-in user gets the restore label and listener when UserData.showRestoreGroups is true
	 * and the hide pair otherwise; an anonymous user always gets the hide pair.
	 */
	private void updateGroupsLabel(VkProfile profile){
		if(profile != null){
			vkGroupsLabel.setText((!UserData.showRestoreGroups()) ? R.string.main_menu_hide_groups : R.string.main_menu_restore_groups);
			vkGroups.setOnClickListener((!UserData.showRestoreGroups()) ? onHideGroupsListener : onRestoreGroupsListener);
		}else{
			vkGroupsLabel.setText(R.string.main_menu_hide_groups);
			vkGroups.setOnClickListener(onHideGroupsListener);
		}
	}

	/**
	 * Static so it can be opened with only a fragment; the dialog cannot be dismissed with Back,
	 * and only OK calls VkNetworking.restoreGroups.
	 */
	public static void showRestoreGroupsAlert(final NewsFeedFragment fragment){
		new AlertDialog.Builder(fragment.getActivity()).setCancelable(false)
				.setTitle(R.string.Hide_groups_from_vk_feed)
				.setMessage(R.string.restore_groups_alert_description)
				.setNegativeButton(R.string.Cancel, null)
				.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						C.labeledEvent("Main menu", "restore groups", "confirm");
						VkNetworking.restoreGroups();
					}
				}).show();
	}

	/**
	 * Same as the restore dialog but calls hideGroups, and it also ignores touches outside, set
	 * after show() on the returned dialog.
	 */
	public static void showHideGroupsAlert(final NewsFeedFragment fragment){
		AlertDialog dialog = new AlertDialog.Builder(fragment.getActivity()).setCancelable(false)
				.setTitle(R.string.Hide_groups_from_vk_feed)
				.setMessage(R.string.hide_groups_alert_description)
				.setNegativeButton(R.string.Cancel, null)
				.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						C.labeledEvent("Main menu", "hide groups", "confirm");
						VkNetworking.hideGroups();
					}
				}).show();
		dialog.setCanceledOnTouchOutside(false);
	}

}
