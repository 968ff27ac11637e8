/*
 * Shows a scrolling feed of wall posts mixed with native ads, with pull-to-refresh for newer
 * posts, automatic paging of older posts near the end of the list, and a top bar that slides away
 * while scrolling down and returns while scrolling up. onCreate reads the launching intent to
 * choose the feed mode (main, filtered by groups or subcategories, favourites, or a notification
 * launch), builds the whole view, and wires the adapter, scroll listener and request handlers;
 * onCreateView only returns that view. Requests go through VkNetworking when a token exists and vk
 * is allowed, otherwise through CocktailNetworking, and their handlers merge results into the
 * shared items list through updateFeed while offset and from carry the paging position.
 * loadOldTask and loadDiffTask hold the running requests, and a non-null loadOldTask blocks
 * further paging. onStart starts a 200 ms frame-update loop that ends once onStop clears
 * reloadEnabled, and onResume schedules an ad refresh in 15 minutes.
 */
package com.obtavo.myata.activity.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.obtavo.myata.R;
import com.obtavo.myata.activity.ChooseCategoriesActivity;
import com.obtavo.myata.activity.MainActivity;
import com.obtavo.myata.activity.adapters.FeedAdapter;
import com.obtavo.myata.activity.view.ShareMenu;
import com.obtavo.myata.activity.view.VkWallPostCell;
import com.obtavo.myata.ads.YandexAdsLoader;
import com.obtavo.myata.db.dao.DatabaseHelper;
import com.obtavo.myata.db.dao.VkFeedItemDao;
import com.obtavo.myata.db.domain.response.FeedResponse;
import com.obtavo.myata.db.domain.response.RequestError;
import com.obtavo.myata.db.domain.vk.VkFeedItem;
import com.obtavo.myata.net.CocktailNetworking;
import com.obtavo.myata.net.ErrorResult;
import com.obtavo.myata.net.SuccessResult;
import com.obtavo.myata.net.VkNetworking;
import com.obtavo.myata.util.C;
import com.obtavo.myata.util.StringUtils;
import com.obtavo.myata.util.UserData;
import com.obtavo.myata.util.notifications.NotificationBroadcast;
import com.obtavo.myata.view.menu.MainMenu;
import com.obtavo.myata.view.textviews.RobotoLightButton;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Implements OnRefreshListener so the pull gesture set up in onCreate calls onRefreshStarted on
 * this fragment.
 */
public class NewsFeedFragment extends Fragment implements OnRefreshListener {
	private final static String TAG = "NewsFeedFragment";
    /**
     * Maps an adapter position to the ad shown there, so a recycled cell rebound to the same
     * position shows the same ad; refreshYandexAds empties it.
     */
    private final Map<Integer, NativeGenericAd> mYandexAdsMap = new HashMap<>();
    /**
     * Created in onCreate; onResume and refreshYandexAds post the runnable 15 minutes ahead, and
     * onStop removes it, so the refresh repeats only while the fragment is started.
     */
    private Handler updateAdHandler;
    private Runnable updateAdRunnable;
	
    public static Map<String, Integer> posts = new HashMap<String, Integer>();
    /**
     * Set from outside; checkAndShowDistMessage consumes it, and showDistMessage resets it so the
     * dialog appears once per setting.
     */
    public static boolean SHOULD_SHOW_DIST_MESSAGE = false;

    private FeedAdapter adapter;
    public MainMenu mainMenu;
    private PullToRefreshLayout pullToRefreshLayout;
    private FrameLayout hintLayout;
    private View upperMenu;
    private RobotoLightButton feedTitle;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private ImageButton settingsButton, scrollButton, backButton;
    private ImageView categoriesSettingsButton;
    /**
     * Backing list for the adapter, newest first: refresh results are inserted at the front and
     * older pages appended at the end.
     */
    public ArrayList<VkFeedItem> items = new ArrayList<VkFeedItem>();
    private SuccessResult<FeedResponse> diffRequestSuccess;
    private SuccessResult<FeedResponse> oldRequestSuccess;
    /**
     * True from onStart to onStop; the updateFrames loop and the five-second retry of failed page
     * requests run only while it holds.
     */
    private boolean reloadEnabled = false;

    private long[] groupIds;
    private String[] categoryIds;
    private String title;
    /**
     * Paging position returned by the last response; null means the next page request starts from
     * the beginning, and clearFeed resets both to null.
     */
    private Integer offset;
    private String from;
    private boolean vkAllowed = true;
    private String categoryId;
    private LinearLayout footerView;
    /**
     * Time the top visible post cell last changed; bindView and updateFrames treat more than 800
     * ms since then as the list having settled.
     */
    private long lastScrollDate;

    /**
     * Favourites queued for removal; onDestroy deletes each from the database and then empties the
     * set.
     */
    public static Set<VkFeedItem> favouriteItemsToDelete;
    /**
     * Random per fragment instance, or a fixed id for the favourites feed, and passed to every
     * feed request.
     */
    private String newsFeedId = UUID.randomUUID().toString();

    public FrameLayout mainLayout;
    /**
     * Starts false for favourites and is otherwise taken from each response; it gates requestOld
     * and decides whether the loading footer stays in the list.
     */
    private boolean hasMoreItems = true;

    private ActionBarDrawerToggle mDrawerToggle;
    private boolean menuIsOpened;
    private DrawerLayout drawerLayout;
    public ListView feedListView;
    public boolean isFavouriteFeed;
    private boolean isMainFeed;
    private View feedView;
    private ShareMenu shareMenu;
    /**
     * Set once to 60% of the list height on the first layout with a non-zero height, and used as
     * the distance the bar waits before it starts to move.
     */
    private int mQuickReturnHeight;
    /**
     * Vertical offset of the top bar in pixels: 0 is fully shown, and at or below minus the bar's
     * height it is fully hidden; moveBar clamps positive values to 0.
     */
    private int moveOnY;
    private AsyncTask loadOldTask;
    private AsyncTask loadDiffTask;


    /**
     * Returns a plain instance; all setup happens in onCreate from the host activity's intent.
     */
    public static Fragment init() {
        return new NewsFeedFragment();
    }

    @Override
    public void onStop() {
        super.onStop();
        VkWallPostCell.stopCurrentVideoRequest();
        CocktailNetworking.sendShownAds();
        reloadEnabled = false;

        // The reference is dropped as well as cancelled so the null check in onScroll and
        // requestOld lets a fresh page request start after the fragment restarts.
        if (loadOldTask != null) {
            loadOldTask.cancel(true);
            loadOldTask = null;
        }
        if (loadDiffTask != null) {
            loadDiffTask.cancel(true);
            loadDiffTask = null;
        }
        // updateAdHandler exists because onCreate always runs before onStop.
        updateAdHandler.removeCallbacks(updateAdRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (favouriteItemsToDelete != null) {
            for (VkFeedItem vkFeedItem : favouriteItemsToDelete) {
                DatabaseHelper.helper().itemDao().removeFavourite(vkFeedItem);
            }
            favouriteItemsToDelete.clear();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        VkWallPostCell.stopCurrentVideoRequest();
        // Must be set before updateFrames, because that loop reposts itself only while
        // reloadEnabled is true.
        reloadEnabled = true;
        C.clearTempDir();

        //resume animations
        updateFrames();
    }

    @Override
    public void onResume() {
        super.onResume();
        VkWallPostCell.canHandleTaps = true;
        updateAdHandler.postDelayed(updateAdRunnable, 15 * 60 * 1000);
    }

    /**
     * Drops the old adapter from the list first, then wraps items in a new FeedAdapter;
     * mayOpenNewFeed is true for the main feed or when more than one category or group is
     * selected, and is passed to each post cell.
     */
    private void initAdapter() {
        this.feedListView.setAdapter(null);
        final boolean mayOpenNewFeed = isMainFeed || (categoryIds != null && categoryIds.length > 1)
                || (groupIds != null && groupIds.length > 1);

        adapter = new FeedAdapter() {

            @Override
            public void bindView(View v, int position) {
                // Positions past the end of items are ignored, since the list can shrink between
                // layout and binding.
                if (items.size() > position) {
                    VkWallPostCell cell = (VkWallPostCell) v;
                    VkFeedItem vkFeedItem = (VkFeedItem) getItemObject(position);
                    if (vkFeedItem != null) {
                        // An ad row reuses the ad already cached for its position; otherwise it
                        // takes the next ad from the loader and caches it. For example, position 7
                        // first bound gets ad A, and scrolling back rebinds 7 with A. With no ad
                        // available the cell is shown empty.
                        if (vkFeedItem.isYandexAd()) {

                            NativeGenericAd yandexAd = mYandexAdsMap.get(position);
                            if (yandexAd == null) {
                                yandexAd = YandexAdsLoader.getInstance(NewsFeedFragment.this.getContext()).getYandexAd();
                            }
                            if (yandexAd != null) {
                                mYandexAdsMap.put(position, yandexAd);
                                cell.populateYandexAd(position, yandexAd);
                            } else {
                                cell.populateEmpty();
                            }
                        } else {
                            // The last argument is true only when more than 800 ms passed since
                            // the top cell changed; if it changed 300 ms ago the cell is told the
                            // list is still moving.
                            cell.populate((VkFeedItem) getItemObject(position), position,
                                    mayOpenNewFeed,
                                    System.currentTimeMillis() - lastScrollDate > 800);
                        }
                    }
                }
            }

            @Override
            public View newView() {
                return new VkWallPostCell(NewsFeedFragment.this);
            }

            @Override
            public int getItemsCount() {
                return items.size();
            }

            @Override
            public Object getItemObject(int position) {
                // Returns null instead of throwing for positions past the end of items.
                return items.size() > position ? items.get(position) : null;
            }
        };
        if (feedListView != null) {
            feedListView.setAdapter(adapter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YandexAdsLoader.getInstance(getContext()).loadYandexAds();
        updateAdHandler = new Handler();
        updateAdRunnable = new Runnable() {
            @Override
            public void run() {
                refreshYandexAds();
            }
        };
        Log.d(TAG, "onCreate");
        Intent intent = getActivity().getIntent();

        // A notification launch records the activity in C, broadcasts the finish-activity intent
        // and updates the push statistics; no filter extras are read, so the feed below falls back
        // to the main feed.
        if ("com.obtavo.myata.notification_intent".equals(intent.getType())) {
            if (intent.hasExtra("com.obtavo.myata.notification_push_id")) {
                C.mainActivityRef = getActivity();
                C.mainActivityRef.sendBroadcast(new Intent("com.obtavo.myata.finish_activity"));

                NotificationBroadcast.updatePushStat(intent.getStringExtra("com.obtavo.myata.notification_push_id"));
            }
        } else {
            groupIds = intent.getLongArrayExtra("groupIds");
            categoryIds = intent.getStringArrayExtra("subcategories");
            title = intent.getStringExtra("feedTitle");
            vkAllowed = intent.getBooleanExtra("vkAllowed", true);
            isFavouriteFeed = intent.getBooleanExtra("isFavouriteFeed", false);
            categoryId = intent.getStringExtra("categoryId");

            // Favourites use a fixed feed id and never page, because clearFeed loads them all from
            // the database.
            if (isFavouriteFeed) {
                newsFeedId = "favourites_news_feed_id";
                hasMoreItems = false;
            }
        }


        // The isMainFeed extra wins when present; by default the feed is main only with no groups,
        // categories or title, vk allowed and not favourites. For example, an intent carrying only
        // groupIds gives false.
        isMainFeed = intent.getBooleanExtra("isMainFeed",
                (groupIds == null && categoryIds == null && title == null && vkAllowed && !isFavouriteFeed));


        // The whole view is built here rather than in onCreateView, so the fields found below are
        // ready for every later step in this method.
        feedView = getActivity().getLayoutInflater().inflate(R.layout.feed, null);
        settingsButton = (ImageButton) feedView.findViewById(R.id.feedSettingsButton);
        pullToRefreshLayout = (PullToRefreshLayout) feedView.findViewById(R.id.ptr_layout);
        feedListView = (ListView) feedView.findViewById(R.id.newsFeedListView);
        drawerLayout = (DrawerLayout) feedView.findViewById(R.id.drawer_layout);
        mainLayout = (FrameLayout) feedView.findViewById(R.id.mainLayout);
        hintLayout = (FrameLayout) feedView.findViewById(R.id.hintLayout);
        mainMenu = (MainMenu) feedView.findViewById(R.id.left_drawer);
        mainMenu.initFragment(this);
        // Runs after drawerLayout and pullToRefreshLayout are found, because the drawer toggle and
        // its open callback use them; it also replaces settingsButton with the one inside the bar.
        createCustomActionBar();

        // Pull-to-refresh is set up only for non-favourite feeds, since favourites come from the
        // database and never call requestDiff.
        if (!isFavouriteFeed) {
            // Now find the PullToRefreshLayout and set it up
            ActionBarPullToRefresh
                    .from(getActivity())//
                    .allChildrenArePullable()//
                    .listener(this)//
                    .setup(pullToRefreshLayout);
            DefaultHeaderTransformer headerTransformer = ((DefaultHeaderTransformer) pullToRefreshLayout
                    .getHeaderTransformer());
            headerTransformer.setProgressBarColor(getResources().getColor(
                    R.color.feed_menu_background_color));
        }

        ProgressBar progressBar = new ProgressBar(getActivity());
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The 70 dp footer with a spinner marks that more pages are expected; the request handlers
        // and clearFeed remove or re-add it.
        if (!isFavouriteFeed) {
            footerView = new LinearLayout(getActivity());
            footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, C.dpToPixels(70)));
            footerView.setGravity(Gravity.CENTER);
            footerView.addView(progressBar);

            C.setBackgroundSupport(footerView, R.color.main_background_color);

            feedListView.addFooterView(footerView);
        }

        // A blank 50 dp header pads the top of the list; ListView positions in onScroll include
        // it.
        View headerView = new View(getActivity());
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, C.dpToPixels(50)));
        feedListView.addHeaderView(headerView);

        // clearFeed needs footerView and feedListView, so it must follow their setup; it also
        // builds the adapter. The success handlers are created next, before any scroll can call
        // requestOld.
        clearFeed();
        initRequestHandlers();

        // A height of 0 on the first pass gives 0 and is computed again on the next layout; a 1000
        // px list gives 600.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mQuickReturnHeight == 0) {
                    mQuickReturnHeight = (int) (feedListView.getHeight() * 0.6f);
                }
            }
        };
        feedListView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Drives the quick-return bar and the per-cell watching. diffY is the pixel change of the
        // top child when the first visible item stays the same; when it changes, a jump of more
        // than one row or a change within 100 ms of the last gives minus rows times the child
        // height, e.g. one row after 50 ms with a 400 px child gives -400.
        feedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private BarState barState = BarState.VISIBLE;
            private int prevVisItem;
            private int prevYPos;
            private int top;
            private long oldTime;
            private long newTime;
            private int diffY;
            private float translationY = 0;
            private VkWallPostCell lastVisibleItem;
            private int steps = 0;
            boolean forceUpdate = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                View c = feedListView.getChildAt(0);
                if (c != null) {
                    top = c.getTop();
                    // At the top of the list a stale bar offset, below hidden or beyond the
                    // header's top, is snapped to that top, and forceUpdate redraws the bar on
                    // this pass even if diffY is 0.
                    if (firstVisibleItem == 0 && moveOnY != 0 && (moveOnY < -upperMenu.getHeight()
                            || moveOnY < top)) {
                        moveOnY = top;
                        prevYPos = moveOnY;
                        forceUpdate = true;
                    }

                    if (prevVisItem != firstVisibleItem) {
                        int rowDelta = firstVisibleItem - prevVisItem;
                        newTime = System.currentTimeMillis();
                        // a slow step to the neighbouring item does not move the bar
                        if (rowDelta > 1 || rowDelta < -1 || newTime - oldTime < 100) {
                            diffY = -rowDelta * c.getHeight();
                        } else {
                            diffY = 0;
                        }
                        oldTime = newTime;
                    } else {
                        diffY = top - prevYPos;
                    }
                    prevYPos = top;
                }
                prevVisItem = firstVisibleItem;

                // Content moving up: from VISIBLE the second such event starts IN_MOVE at plus
                // mQuickReturnHeight, so the bar stays clamped at 0 until enough movement builds
                // up. With 600 and steps of -50, twelve more events reach 0, then the bar slides
                // until it passes minus its height and becomes HIDE.
                if (diffY < 0) {
                    switch (barState) {
                        case VISIBLE:
                            steps++;
                            if (steps == 2) {
                                moveOnY = mQuickReturnHeight;
                                barState = BarState.IN_MOVE;
                                steps = 0;
                            }
                            break;
                        case IN_MOVE:
                            moveOnY += diffY;
                            if (moveOnY <= -upperMenu.getHeight()) {
                                barState = BarState.HIDE;
                            }
                            moveBar();
                            break;
                        case HIDE:
                            break;
                    }
                } else if (diffY > 0) {
                    // Content moving down: from HIDE the second such event starts IN_MOVE at minus
                    // mQuickReturnHeight, so the bar begins well above the screen and becomes
                    // VISIBLE once the offset climbs back to 0.
                    switch (barState) {
                        case VISIBLE:
                            break;
                        case IN_MOVE:
                            moveOnY += diffY;
                            if (moveOnY >= 0) {
                                barState = BarState.VISIBLE;
                            }
                            moveBar();
                            break;
                        case HIDE:
                            steps++;
                            if (steps == 2) {
                                moveOnY = -mQuickReturnHeight;
                                barState = BarState.IN_MOVE;
                                steps = 0;
                            }
                            break;
                    }
                } else if (forceUpdate) {
                    forceUpdate = false;
                    moveBar();
                }

                // When a different post cell becomes the top child, the scroll time is recorded,
                // any video request is stopped, and watching moves from the previous cell to the
                // new one.
                if (c != lastVisibleItem) {
                    if (c instanceof VkWallPostCell) {
                        lastScrollDate = System.currentTimeMillis();
                        VkWallPostCell.stopCurrentVideoRequest();
                        if (lastVisibleItem != null) {
                            lastVisibleItem.stopWatch();
                        }
                        lastVisibleItem = (VkWallPostCell) c;
                        lastVisibleItem.startWatch(firstVisibleItem);
                    }

                }

                // Fetches the next page when fewer than 10 adapter items remain past the visible
                // window; with 40 items, first visible 25 and 6 visible, 40 - 25 - 6 = 9 triggers
                // requestOld.
                if (loadOldTask == null && adapter != null && (adapter.getCount() - firstVisibleItem
                        - visibleItemCount) < 10 && hasMoreItems) {
                    C.event("Feed", "update", "load previous records");
                    AQUtility.debug("requestOld()");
                    requestOld();
                }
            }

            // Applies moveOnY clamped to at most 0, hides the pull header once the bar is fully
            // off screen, and uses translation on API 11 and above or a top margin below that.
            private void moveBar() {
                translationY = moveOnY;
                if (translationY >= 0) {
                    translationY = 0;
                }

                if (!isFavouriteFeed && translationY < -upperMenu.getHeight()) {
                    pullToRefreshLayout.getHeaderTransformer().hideHeaderView();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    upperMenu.setTranslationY((int) translationY);
                } else {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) upperMenu.getLayoutParams();
                    params.topMargin = (int) translationY;
                    upperMenu.setLayoutParams(params);
                }
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                C.labeledEvent("Feed", "open menu", "setting button");
                toggleMenu();
            }
        });

        // Both the title and the scroll button return the list to its first position.
        View.OnClickListener scrollListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                C.event("Feed", "scroll to top");
                feedListView.setSelection(0);
            }
        };
        feedTitle.setOnClickListener(scrollListener);
        scrollButton.setOnClickListener(scrollListener);

        categoriesSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                C.event("Feed", "open categories settings", "settings button");
                startActivity(new Intent(getActivity(), ChooseCategoriesActivity.class));
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // Only the main feed shows hints: first the categories hint, which also marks the
        // what's-new hint as shown so both never appear one after the other; the empty click
        // listener stops taps from reaching the feed, and only the read button dismisses it.
        if (isMainFeed) {
            if (!UserData.categoriesHintIsShown()) {
                UserData.setWhatsNewHintIsShown();
                hintLayout.setVisibility(View.VISIBLE);
                hintLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                feedView.findViewById(R.id.hintReadFeedButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserData.setCategoriesHintIsShown();
                        hintLayout.setVisibility(View.GONE);
                    }
                });
            } else if (!UserData.whatsNewHintIsShown()) {
                // The what's-new overlay is marked shown as soon as it is added, so it appears
                // once; tapping either its frame or its hide button removes it.
                UserData.setWhatsNewHintIsShown();
                final View whatsNewView = C.inflate(getActivity(), R.layout.whats_new, null);
                FrameLayout fl = (FrameLayout) whatsNewView.findViewById(R.id.flWhatsNew);
                TextView hideHint = (TextView) whatsNewView.findViewById(R.id.hideHintButton);
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainLayout.removeView(whatsNewView);
                    }
                };
                fl.setOnClickListener(clickListener);
                hideHint.setOnClickListener(clickListener);
                mainLayout.addView(whatsNewView);
            }
        }
        // Turns the notification data into group ids by removing "GR" and splitting on commas;
        // "GR12,GR34" gives [12, 34], and a part that is not a number becomes -1.
        if ("com.obtavo.myata.notification_intent".equals(intent.getType())) {
            C.event("Post", "open notification");
            String title = intent.getStringExtra("com.obtavo.myata.notification_title");
            String data = intent.getStringExtra("com.obtavo.myata.notification_data");
            long[] groupsIds = null;
            if (data != null) {
                data = data.replace("GR", "");
                String[] split = StringUtils.splitWithNulls(data, ",");
                if (split.length > 0) {
                    groupsIds = new long[split.length];
                    for (int pos = 0; pos < split.length; pos++) {
                        try {
                            groupsIds[pos] = Long.valueOf(split[pos]);
                        } catch (NumberFormatException e) {
                            groupsIds[pos] = -1;
                        }
                    }
                }
            }
            // A new activity opens a group feed with vk disabled only when both a title and at
            // least one id are present.
            if (title != null && groupsIds != null && groupsIds.length > 0) {
                Intent i = new Intent(getActivity(), MainActivity.class);
                i.putExtra("feedTitle", title);
                i.putExtra("groupIds", groupsIds);
                i.putExtra("vkAllowed", false);
                startActivity(i);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returns the view built in onCreate, so every call gives the same instance.
        return feedView;
    }

    public void checkAndShowDistMessage() {
        if (SHOULD_SHOW_DIST_MESSAGE) {
            showDistMessage();
        }
    }

    /**
     * The flag is cleared before the dialog shows; the dialog cannot be cancelled, and either
     * button records that the message was shown, while Share also posts to the wall through
     * VkNetworking.
     */
    private void showDistMessage() {
        SHOULD_SHOW_DIST_MESSAGE = false;
        new AlertDialog.Builder(getActivity()).setCancelable(false)
                .setTitle(R.string.Like_the_app)
                .setMessage(R.string.dist_message_description)
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        C.labeledEvent("Feed", "share myata on the wall", "declined");
                        UserData.setDistMessageWasShown(true);
                    }
                }).setPositiveButton(R.string.Share, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                C.labeledEvent("Feed", "share myata on the wall", "confirmed");
                VkNetworking.shareMyataOnTheWall();
                UserData.setDistMessageWasShown(true);
            }
        }).show();
        C.labeledEvent("Feed", "share myata on the wall", "shown");
    }

    /**
     * Finds the bar's buttons. The main feed gets a drawer toggle that keeps menuIsOpened in step
     * with the drawer; other feeds show a back button and hide the settings and categories
     * buttons. A title, when given, replaces the scroll button.
     */
    private void createCustomActionBar() {
        upperMenu = feedView.findViewById(R.id.settingsButtonLayout);
        categoriesSettingsButton = (ImageView) upperMenu
                .findViewById(R.id.categoriesSettingsButton);
        settingsButton = (ImageButton) upperMenu.findViewById(R.id.feedSettingsButton);
        scrollButton = (ImageButton) upperMenu.findViewById(R.id.feedScrollUpButton);
        feedTitle = (RobotoLightButton) upperMenu.findViewById(R.id.feedTitle);
        backButton = (ImageButton) upperMenu.findViewById(R.id.backButton);

        if (isMainFeed) {
            mDrawerToggle = new ActionBarDrawerToggle(getActivity(), /* host Activity */
                    drawerLayout, /* DrawerLayout object */
                    R.drawable.feed_settings_button, /* drawable for the drawer toggle */
                    R.string.drawer_opened, /* "open drawer" description for accessibility */
                    R.string.drawer_closed /* "close drawer" description for accessibility */
            ) {
                public void onDrawerClosed(View view) {
                    VkWallPostCell.stopCurrentVideoRequest();
                    C.labeledEvent("Feed", "menu", "close menu");
                    menuIsOpened = false;
                }

                public void onDrawerOpened(View drawerView) {
                    pullToRefreshLayout.getHeaderTransformer().hideHeaderView();
                    VkWallPostCell.stopCurrentVideoRequest();
                    C.labeledEvent("Feed", "menu", "open menu");
                    menuIsOpened = true;
                }
            };
            drawerLayout.setDrawerListener(mDrawerToggle);
        } else {
            backButton.setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.INVISIBLE);
            categoriesSettingsButton.setVisibility(View.INVISIBLE);
        }

        if (title != null) {
            scrollButton.setVisibility(View.GONE);
            feedTitle.setVisibility(View.VISIBLE);
            feedTitle.setText(title);
        }
    }

    public void initRequestHandlers() {
        // A page of older posts is merged only when shouldUpdateFeed is set, but the paging
        // position, hasMoreItems and loadOldTask are updated on every success, so paging can
        // continue after an empty merge.
        oldRequestSuccess = new SuccessResult<FeedResponse>() {
            @Override
            public void success(FeedResponse result) {
                if (result.shouldUpdateFeed) {
                    updateFeed(result.items, false);
                }
                loadOldTask = null;
                offset = result.newOffset;
                from = result.newFrom;
                hasMoreItems = result.hasMoreRecords;

                if (!hasMoreItems) {
                    feedListView.removeFooterView(footerView);
                }
            }
        };

        // A refresh prepends new items, takes the paging position from this response, ends the
        // pull indicator, and re-adds the footer if an earlier last page had removed it.
        diffRequestSuccess = new SuccessResult<FeedResponse>() {
            @Override
            public void success(FeedResponse result) {
                updateFeed(result.items, true);
                offset = result.newOffset;
                from = result.newFrom;
                pullToRefreshLayout.setRefreshComplete();

                hasMoreItems = result.hasMoreRecords;

                if (!hasMoreItems) {
                    feedListView.removeFooterView(footerView);
                } else if (footerView.getParent() != feedListView) {
                    feedListView.addFooterView(footerView);
                }
            }
        };
    }

    /**
     * Walks items keeping the newest date seen so far. With checkTime the candidate counts as
     * present once it is older than that date; since the first item sets it, anything older than
     * the first item's date is rejected. Otherwise ids are matched as strings. An empty list
     * always gives false.
     */
    private boolean exist(VkFeedItem itemcheck, boolean checkTime) {
        long date = 0;
        for (VkFeedItem item : items) {
            date = Math.max(date, item.date);
            if (checkTime && itemcheck.date < date) {
                return true;
            }
            if (("" + itemcheck.combinedId).equals("" + item.combinedId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The adapter is invalidated before items changes and notified after, so the list never draws
     * a half-updated list.
     */
    public void updateFeed(List<VkFeedItem> updateItems, boolean diff) {
        adapter.notifyDataSetInvalidated();

        if (updateItems != null && updateItems.size() > 0) {
            //add at top
            if (diff) {
                // Walking backwards and inserting at index 0 keeps the received order: [A, B, C]
                // inserts C, then B, then A, giving A, B, C at the top. With the date check, each
                // candidate must be no older than the item inserted before it.
                for (int i = updateItems.size() - 1; i >= 0; i--) {
                    if (!exist(updateItems.get(i), true)) {
                        items.add(0, updateItems.get(i));
                    }
                }
            } else  //add at bottom
            {
                for (VkFeedItem updateItem : updateItems) {
                    // An ad is appended only when the current last item is not an ad, so two ads
                    // never end up next to each other at the end of the list; other items are
                    // deduplicated by id only.
                    if (updateItem.isAd()) {
                        final VkFeedItem lastItem = items.get(items.size() - 1);
                        if (!lastItem.isAd()) {
                            items.add(updateItem);
                        }
                    } else if (!exist(updateItem, false)) {
                        items.add(updateItem);
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Favourites are reloaded from every row of the database cursor for categoryId; other feeds
     * are emptied and their paging reset so the next page request starts from the beginning.
     * Either way a new adapter is built.
     */
    public void clearFeed() {
        if (adapter != null) {
            adapter.notifyDataSetInvalidated();
        }
        items.clear();

        if (isFavouriteFeed) {
            VkFeedItemDao itemDao = DatabaseHelper.helper().itemDao();
            Cursor cursor = itemDao.getCursorForFavourites(categoryId);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    items.add(VkFeedItem.fromCursor(cursor));
                    cursor.moveToNext();
                }
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            items.clear();
            // The list starts over from the first page.
            offset = null;
            from = null;
            hasMoreItems = true;
            // The footer is re-added only when none is attached, so repeated clears do not stack
            // footers.
            if (feedListView.getFooterViewsCount() == 0) {
                feedListView.addFooterView(footerView);
            }
        }
        initAdapter();
    }

    /**
     * Starts the first page again without touching the current items; updateFeed later prepends
     * only what is new. Any running page and refresh requests are cancelled first.
     */
    private void requestDiff() {
        C.event("Feed", "update", "refresh feed");
        // A cancelled task calls no handler, so its reference is dropped here.
        if (loadOldTask != null) {
            loadOldTask.cancel(true);
            loadOldTask = null;
        }
        if (loadDiffTask != null) {
            loadDiffTask.cancel(true);
        }
        // Passing null paging values and false asks for the first page; requestOld passes the
        // stored values and true.
        if (UserData.vkToken() != null && vkAllowed) {
            loadDiffTask = VkNetworking
                    .getFeed(newsFeedId, groupIds, categoryIds, null, null, false,
                            diffRequestSuccess, errorHandler);
        } else {
            loadDiffTask = CocktailNetworking.getFeed(newsFeedId, groupIds,
                    categoryIds, null, false, diffRequestSuccess, errorHandler);
        }
    }

    /**
     * Only one page request runs at a time and none after the last page. CocktailNetworking
     * receives only the offset, as a long, while VkNetworking also gets from.
     */
    private void requestOld() {
        if (hasMoreItems && loadOldTask == null) {
            if (UserData.vkToken() != null && vkAllowed) {
                loadOldTask = VkNetworking.getFeed(newsFeedId, groupIds, categoryIds,
                        offset, from, true, oldRequestSuccess, oldRequestErrorHandler);
            } else {
                loadOldTask = CocktailNetworking.getFeed(newsFeedId, groupIds,
                        categoryIds, offset == null ? null : offset.longValue(), true,
                        oldRequestSuccess, oldRequestErrorHandler);
            }
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        Log.d(TAG, "onRefresh");
        refreshYandexAds();
        requestDiff();
    }

    /**
     * Clears both request references on a refresh failure and ends the pull indicator if it
     * exists, so the next scroll or pull can start a new request.
     */
    private ErrorResult errorHandler = new ErrorResult() {
        @Override
        public void error(RequestError result) {
            loadOldTask = null;
            loadDiffTask = null;
            if (pullToRefreshLayout != null) {
                pullToRefreshLayout.setRefreshComplete();
            }
            Log.e("Tag", result.toString());
        }
    };

    /**
     * A failed page request is retried every five seconds while the fragment is started;
     * requestOld itself checks hasMoreItems and loadOldTask again before sending.
     */
    private ErrorResult oldRequestErrorHandler = new ErrorResult() {
        @Override
        public void error(RequestError result) {
            loadOldTask = null;
            loadDiffTask = null;
            if (result != null) {
                Log.e("Tag", result.toString());
            }

            if (reloadEnabled) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestOld();
                    }
                }, 5 * 1000);
            }
        }
    };

    /**
     * States of the top bar driven by the scroll listener: fully hidden, following the scroll, or
     * fully shown.
     */
    private enum BarState {
        HIDE,
        IN_MOVE,
        VISIBLE
    }

    /**
     * Returns true only for the menu key, which it handles by toggling the drawer; any other key
     * is reported as not handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            C.event("Feed", "open menu", "menu button");
            toggleMenu();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Only the main feed has a drawer; the menu's user data is refreshed just before it opens.
     */
    public void toggleMenu() {
        if (isMainFeed) {
            if (menuIsOpened) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                if (mainMenu != null) {
                    mainMenu.updateUserData();
                }
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        }
    }

    /**
     * Only one share menu exists at a time; further calls do nothing until hideShareView removes
     * it.
     */
    public void openShareView(VkWallPostCell vkWallPostCell, VkFeedItem item) {
        if (shareMenu == null) {
            shareMenu = new ShareMenu(this, vkWallPostCell, item);
            mainLayout.addView(shareMenu);
        }
    }

    public void hideShareView() {
        mainLayout.removeView(shareMenu);
        shareMenu = null;
    }

    /**
     * Removes groupId from the group filter and "sub_" plus groupId from the subcategory filter;
     * removing the last element leaves the array null. For example [5, 7] without 7 becomes [5],
     * and then without 5 becomes null.
     */
    public void removeGroup(long groupId) {
        boolean groupsAreSelected = groupIds != null && groupIds.length > 0;
        boolean subcategoriesAreSelected = categoryIds != null && categoryIds.length > 0;

        boolean contains;
        if (groupsAreSelected) {
            contains = false;

            for (long gid : groupIds) {
                if (gid == groupId) {
                    contains = true;
                    break;
                }
            }
            if (contains) {
                long[] temp = null;
                if (groupIds.length > 1) {
                    temp = new long[groupIds.length - 1];
                }

                if (temp != null) {
                    int pos = 0;
                    for (long gid : groupIds) {
                        if (gid != groupId) {
                            temp[pos++] = gid;
                        }
                    }
                }
                groupIds = temp;
            }
        }

        if (subcategoriesAreSelected) {
            contains = false;
            String groupCat = "sub_" + groupId;

            for (String cat : categoryIds) {
                if (groupCat.equals(cat)) {
                    contains = true;
                    break;
                }
            }
            if (contains) {
                String[] temp = null;
                if (categoryIds.length > 1) {
                    temp = new String[categoryIds.length - 1];
                }

                if (temp != null) {
                    int pos = 0;
                    for (String cat : categoryIds) {
                        if (!groupCat.equals(cat)) {
                            temp[pos++] = cat;
                        }
                    }
                }
                categoryIds = temp;
            }
        }

        // A filtered feed left with no groups and no subcategories closes through the back action.
        if ((groupsAreSelected || subcategoriesAreSelected)
                && (groupIds == null || groupIds.length == 0)
                && (categoryIds == null || categoryIds.length == 0)) {
            getActivity().onBackPressed();
        }

        // The unfiltered feed sends the user to category selection when they have chosen no groups
        // and no subcategories.
        if (!groupsAreSelected && !subcategoriesAreSelected
                && UserData.chosenGroups().isEmpty()
                && UserData.selectedSubcategories().isEmpty()) {
            startActivity(new Intent(getActivity(), ChooseCategoriesActivity.class));
        }

        // Posts are dropped by comparing absolute values, so a source id of -42 matches a groupId
        // of 42.
        adapter.notifyDataSetInvalidated();
        ArrayList<VkFeedItem> tmp = new ArrayList<VkFeedItem>(items);
        items.clear();
        long cur;
        for (VkFeedItem item : tmp) {
            cur = Math.abs(item.source_id);
            if (cur != Math.abs(groupId)) {
                items.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Every 200 ms while reloadEnabled, and only once the list has been still for more than 800
     * ms, asks each visible post cell to update its images; the loop ends on the first tick after
     * onStop.
     */
    private void updateFrames() {
        if (reloadEnabled) {
            if (System.currentTimeMillis() - lastScrollDate > 800) {
                // The bound is the number of visible rows, so positions 3 to 7 give 5 children
                // checked by index.
                for (int i = 0; i < feedListView.getLastVisiblePosition() - feedListView
                        .getFirstVisiblePosition() + 1; i++) {
                    final View v = feedListView.getChildAt(i);
                    if (v != null && v instanceof VkWallPostCell) {
                        VkWallPostCell cell = (VkWallPostCell) v;
                        cell.updateImages();
                    }
                }
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateFrames();
                }
            }, 200);
        }
    }

    /**
     * Restarts the 15-minute timer, forgets which ad belongs to which position so cells take new
     * ads on their next bind, and starts loading a new batch.
     */
    public void refreshYandexAds() {
        updateAdHandler.removeCallbacks(updateAdRunnable);
        updateAdHandler.postDelayed(updateAdRunnable, 15 * 60 * 1000);
        mYandexAdsMap.clear();
        YandexAdsLoader.getInstance(getContext()).loadYandexAds();
    }
}
