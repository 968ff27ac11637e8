/*
 * Renders one news-feed row that shows either a wall post or a native ad, and reacts to taps on
 * it. populate binds a VkFeedItem by filling the header, text, link preview and buttons, then lets
 * updateAdButtonState and updateFrames set up the ad button and a pool of 16 reused image views;
 * populateYandexAd and populateEmpty instead hide the post views through hideFeed. Touches on the
 * text and images go through a gesture detector, so a confirmed single tap clicks the touched view
 * and a double tap toggles favourite. Like, favourite, expand and ad actions change the bound item
 * and write it back with updateItemDBState, and the like, comment and ad paths that start a login
 * first store the cell in the static postForLogin. Static counters and the canHandleTaps flag are
 * shared by all cells.
 */
package com.obtavo.myata.activity.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.crashlytics.android.Crashlytics;
import com.obtavo.myata.R;
import com.obtavo.myata.activity.CommentsActivity;
import com.obtavo.myata.activity.MainActivity;
import com.obtavo.myata.activity.PhotoBrowser;
import com.obtavo.myata.activity.VideoOpener;
import com.obtavo.myata.activity.fragments.NewsFeedFragment;
import com.obtavo.myata.db.dao.AdShowItemDao;
import com.obtavo.myata.db.dao.DatabaseHelper;
import com.obtavo.myata.db.domain.response.RequestError;
import com.obtavo.myata.db.domain.vk.AdShowItem;
import com.obtavo.myata.db.domain.vk.VkFeedItem;
import com.obtavo.myata.net.CocktailNetworking;
import com.obtavo.myata.net.ErrorResult;
import com.obtavo.myata.net.SuccessResult;
import com.obtavo.myata.net.VkNetworking;
import com.obtavo.myata.util.C;
import com.obtavo.myata.util.StringUtils;
import com.obtavo.myata.util.UserData;
import com.obtavo.myata.util.vk.VkConnector;
import com.yandex.mobile.ads.nativeads.NativeAdAssets;
import com.yandex.mobile.ads.nativeads.NativeAdEventListener;
import com.yandex.mobile.ads.nativeads.NativeAdException;
import com.yandex.mobile.ads.nativeads.NativeAdImage;
import com.yandex.mobile.ads.nativeads.NativeAppInstallAd;
import com.yandex.mobile.ads.nativeads.NativeAppInstallAdView;
import com.yandex.mobile.ads.nativeads.NativeContentAd;
import com.yandex.mobile.ads.nativeads.NativeContentAdView;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;
import com.yandex.mobile.ads.nativeads.template.NativeBannerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class VkWallPostCell extends LinearLayout {

    private static final String TAG = "VkWallPostCell";
    /**
     * Count of frames placed by the last updateFrames; updateImages and bitmaps only visit image
     * views below this index.
     */
    public int numberOfFrames = 0;

    /**
     * Cell whose like, comment or ad action started a login, kept static so it outlives the tap;
     * likeAction and the joined-group paths of adAction clear it.
     */
    @Nullable
    public static VkWallPostCell postForLogin;

    private VkFeedItem item;

    //feed item fields
    private WallPostImageView[] images = new WallPostImageView[16];

    private TextView linkTitle;
    private TextView itemDescription;
    private TextView linkDescription;
    private LinearLayout likesButtons;
    private ImageView groupImage;
    private ImageView footerImage;
    private ViewGroup linkLayout;
    private TextView groupTitle;
    private TextView dateLabel;
    private Button likeButton;
    private Button favouriteButton;
    private Button commentButton;
    private Button targetButton;
    private Button nativeAdButton;
    private ImageView adButton;
    private View adSeparator;
    private ViewGroup footerLayout;
    private ViewGroup imagesLayout;
    private ViewGroup groupTitleLayout;
    /**
     * Owning fragment, set only by the fragment constructor; it supplies the activity, the list
     * view and the feed callbacks used by the listeners.
     */
    private NewsFeedFragment newsFeedFragment;

    /**
     * Action of the current ad state, parsed from item.adStates by updateAdButtonState and read by
     * adAction: one of the known keywords, or else a URI string.
     */
    private String adAction;

    /**
     * Index into images of the last tapped video, kept so openVideo can run later without
     * arguments.
     */
    private int videoToHandle;

    /**
     * Start time in ms of the current viewing, -1 while the cell is not being watched.
     */
    private long startWatchTimestamp = -1;

    /**
     * Shared by all cells: startWatch resets it when an ad is shown and increments it for every
     * other post.
     */
    public static int numberOfSequentialNonAdPosts = 0;
    public static int currentAd = 0;
    public static int viewedAdsCounter = 0;
    public static int totalPosts = 0;
    /**
     * Static tap lock: taps that launch another screen or a login clear it so repeated taps are
     * ignored; this class only ever clears it.
     */
    public static boolean canHandleTaps = true;
    private AQuery aq;
    /**
     * Passed to each image view's setUrl in updateFrames.
     */
    private boolean maySetImageImmediately;

    /**
     * Records which view received the touch, so a confirmed single tap can click that view.
     */
    private PostGestureDetector gestureDetector;

    /**
     * Kept as a field so populate can attach or detach it per row depending on mayOpenNewFeed.
     */
    private View.OnClickListener groupTitleClickListener;
    private ArrayList<String> hintImageUrls;
    private Random random;

    /**
     * Static so only one video lookup runs across all cells; openVideo cancels the previous one
     * before starting its own.
     */
    private static AsyncTask currentVideoRequest;

    /**
     * Used when inflated from XML: only init runs, so newsFeedFragment and aq stay null.
     */
    public VkWallPostCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Main constructor: the fragment is stored before init, and a click anywhere on the cell
     * toggles expansion.
     */
    public VkWallPostCell(final NewsFeedFragment newsFeedFragment) {
        super(newsFeedFragment.getActivity());

        this.newsFeedFragment = newsFeedFragment;
        aq = new AQuery(this);

        init();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleItemOpenEvent();
            }
        });
        // LinkMovementMethod selects a tapped link, so a selection means a link was hit and only
        // an analytics event is sent; a tap with no selection expands the post.
        itemDescription.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int start = itemDescription.getSelectionStart();
                int end = itemDescription.getSelectionEnd();
                if (start == -1 && end == -1) {
                    handleItemOpenEvent();
                } else {
                    C.event("Post", "open url", "group_id", String.valueOf(item.groupId()));
                }
            }
        });
        gestureDetector = new PostGestureDetector(newsFeedFragment.getActivity(), new GestureListener());

        random = new Random();
        hintImageUrls = new ArrayList<>(3);
        hintImageUrls.add("https://pp.vk.me/c627430/v627430498/22442/9TfLEDz8w7Y.jpg");
        hintImageUrls.add("https://pp.vk.me/c627430/v627430498/2244b/7MBFQrJnNxQ.jpg");
        hintImageUrls.add("https://pp.vk.me/c627430/v627430498/22454/YOcn8yl53II.jpg");
    }

    /**
     * Turns post text with inline link markers into styled text and returns whether it was
     * truncated plus the text. Each piece after "mvisiblelink:" is split at ":mlinkend" into a
     * link part and trailing plain text, and the link part at "mcorrectlink:" into shown text and
     * target. Example: "see mvisiblelink:heremcorrectlink:T:mlinkend ok" gives "see ", then "here"
     * clickable to open T, then " ok". Pieces stop being added once appendString reports a cut.
     */
    public static Pair<Boolean /*truncated*/, CharSequence> crSpannable(final Context context, String source, boolean shouldCut) {
        final Integer estimatedStringLength;
        if (shouldCut) {
            // Rough characters per row: one eighth of C.pixelsToDp(C.width()); appendString allows
            // three such rows. A null value turns cutting off.
            estimatedStringLength = C.pixelsToDp(C.width()) / 8;
        } else {
            estimatedStringLength = null;
        }
        List<Spannable> result = new ArrayList<Spannable>();
        // Limit -1 keeps trailing empty pieces, so a marker at the very end still yields a blank
        // piece.
        String[] mVisibleLinkSplited = source.split("mvisiblelink:", -1);
        // Running budget used so far across pieces; set to -1 once a piece was cut.
        int currentLength = 0;

        for (int i = 0; i < mVisibleLinkSplited.length; i++) {
            String s = mVisibleLinkSplited[i];
            if (i == 0){

                currentLength = appendString(context, result, s, currentLength, estimatedStringLength, null);
                if (currentLength < 0) break;
            } else {
                // Limit 2 splits only at the first end marker; everything after it is plain text,
                // even further end markers.
                String[] mLinkEndSplited = s.split(":mlinkend", 2);
                if(mLinkEndSplited.length > 0){
                    String[] mLinkSplited = mLinkEndSplited[0].split("mcorrectlink:");
                    // With no "mcorrectlink:" part, or an empty target, the shown text is added
                    // without a click span and without the marker.
                    if(mLinkSplited.length > 1){
                        currentLength = appendString(context, result, mLinkSplited[0], currentLength, estimatedStringLength, mLinkSplited[1]);
                        if (currentLength < 0) break;
                    } else {

                        currentLength = appendString(context, result, mLinkSplited.length > 0 ? mLinkSplited[0] : "", currentLength, estimatedStringLength, null);
                        if (currentLength < 0) break;
                    }
                }
                if(mLinkEndSplited.length > 1){
                    currentLength = appendString(context, result, mLinkEndSplited[1], currentLength, estimatedStringLength, null);
                    if (currentLength < 0) break;
                }
            }
        }
        // A negative length means a cut happened; the spannables are joined in order and keep
        // their click spans.
        return new Pair<Boolean, CharSequence>(currentLength < 0, TextUtils.concat(result.toArray(new CharSequence[result.size()])));
    }

    /**
     * Adds toAppend as one spannable, clickable over its full length when link is non-null, and
     * returns the updated budget use, or -1 when cut. Without a budget the text is added whole and
     * 0 is returned, so callers never stop. With one, each line except the last costs at least a
     * full row. Example: 40 per row gives 120; for "a\n" plus a 100-char line, "a" costs 40,
     * leaving 80 <= 100, so 80 chars plus "..." are kept and -1 returned.
     */
    public static int appendString(final Context context, List<Spannable> spannables, String toAppend, int currentLength, Integer estimatedStringLength, final String link) {


        if (estimatedStringLength != null) {
            String result = "";
            String[] split = toAppend.split("\n", -1);
            boolean isCut = false;
            for (int i = 0; i < split.length; i++) {
                String s = split[i];
                if (i < split.length - 1) {
                    //split by line breaks
                    int stringLength = Math.max(estimatedStringLength, s.length());
                    // Remaining budget out of three rows; it can be negative when earlier pieces
                    // already used it up.
                    int leftSymbols = estimatedStringLength * 3 - currentLength;
                    // A line that reaches or passes the remainder is cut to at most max(20,
                    // leftSymbols) characters, so at least 20 stay when the line is that long, and
                    // the loop stops without adding its line break.
                    if (leftSymbols <= stringLength) {
                        isCut = true;
                        result += s.substring(0, Math.min(s.length(), Math.max(20, leftSymbols))) + "...";
                        break;
                    } else {
                        result += s + "\n";
                        // The charge is the row-rounded length, not the text length: a 5-char line
                        // still costs a full row.
                        currentLength += stringLength;
                    }
                } else {
                    //If last string
                    int stringLength = s.length();
                    int leftSymbols = estimatedStringLength * 3 - currentLength;
                    // The last line is charged its real length, since no break follows it; because
                    // the test is <=, a line exactly filling the remainder is also shown with
                    // "...".
                    if (leftSymbols <= stringLength) {
                        isCut = true;
                        result += s.substring(0, Math.min(s.length(), Math.max(20, leftSymbols))) + "...";
                        break;
                    } else {
                        result += s;
                        currentLength += stringLength;
                    }
                }
            }

            final SpannableString spannableString = new SpannableString(result);
            // The span covers the whole chunk, including any "..." added by a cut.
            if (link != null) {
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        C.openUrl(context, link);
                    }
                }, 0, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            spannables.add(spannableString);
            return isCut ? -1 : currentLength;
        } else {
            final SpannableString spannableString = new SpannableString(toAppend);
            if (link != null) {
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        C.openUrl(context, link);
                    }
                }, 0, toAppend.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            spannables.add(spannableString);

            // Returning 0 keeps the caller's running length non-negative, so crSpannable never
            // reports truncation without a budget.
            return 0;
        }

    }


    /**
     * Returns -1 while no item is bound.
     */
    public int getItemId() {
        return item != null ? item._id : -1;
    }

    /**
     * Ignored for ads and before the first populate.
     */
    public void handleItemOpenEvent() {
        if (item == null || item.isAd()) {
            return;
        }
        openItem();
    }

    /**
     * Toggles the item's open state, logs it, redraws the text and saves the new state; collapsing
     * may also scroll the list.
     */
    private void openItem() {
        item.isOpened = !item.isOpened;

        // Read before the text changes, for the jump used on collapse.
        int position = newsFeedFragment.feedListView.getFirstVisiblePosition();
        if (item.isOpened) {
            C.labeledEvent("Post", "expand", "expand post");
        } else {
            C.labeledEvent("Post", "expand", "close post");
            // On collapse, how far the description's top lies below a 50 dp line; negative means
            // it sits above and may leave the view when the text shrinks. Example: -120 scrolls
            // smoothly by -120 px over 500 ms; -300 instead jumps so the row after the first
            // visible one sits 50 dp from the top.
            int delta = getTop() + itemDescription.getTop() - C.dpToPixels(50);
            if (delta < 0) {
                if (delta < -200) {
                    newsFeedFragment.feedListView.setSelectionFromTop(position + 1, C.dpToPixels(50));
                } else {
                    newsFeedFragment.feedListView.smoothScrollBy(delta, 500);
                }
            }
        }

        updateText();
        // Saves the toggled isOpened with the item.
        updateItemDBState();
    }

    /**
     * Chooses text and footer for the open state. Open shows the whole item.text with the like
     * buttons; closed shows the footer and nonOpenedText if present, else item.text cut to the
     * three-row budget. nonOpenedText is never cut, and the footer icon shows the dots image only
     * when a cut happened.
     */
    private void updateText() {
        String text;
        if (item.isOpened) {
            likesButtons.setVisibility(VISIBLE);
            footerLayout.setVisibility(GONE);
            text = item.text == null ? "" : item.text;
        } else {
            likesButtons.setVisibility(GONE);
            footerLayout.setVisibility(VISIBLE);
            text = item.nonOpenedText != null ? item.nonOpenedText : item.text;
        }
        if (text == null || text.length() == 0) {
            // Height 0 keeps the view VISIBLE but takes no space; the next non-empty text restores
            // WRAP_CONTENT.
            itemDescription.getLayoutParams().height = 0;
            footerImage.setImageResource(R.drawable.feed_more_icon_inactive);
        } else {
            itemDescription.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            Pair<Boolean, CharSequence> spannable = crSpannable(getContext(), text, !item.isOpened && item.nonOpenedText == null);
            itemDescription.setText(spannable.second);
            if (spannable.first) {
                footerImage.setImageResource(R.drawable.feed_expand_post_dots_active);
            } else {
                footerImage.setImageResource(R.drawable.feed_more_icon_inactive);
            }
        }
        // Needed for taps on ClickableSpan ranges to reach their onClick.
        itemDescription.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Inflates the wall_post layout into this cell, looks up the child views, hides the native ad
     * button and separator, and wires the click and touch listeners. The listeners read item and
     * newsFeedFragment at tap time, so they act on whatever item is bound then.
     */
    private void init() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.wall_post, this, true);
        }
        mYandexTemplate = (NativeBannerView) findViewById(R.id.native_template);
        mYandexAppInstallAdView = (NativeAppInstallAdView) findViewById(R.id.native_appinstall_ad_container);
        mYandexContentAdView = (NativeContentAdView) findViewById(R.id.native_content_ad_container);
        // Must follow the findViewById calls above: these register the ad containers' subviews
        // once per cell.
        renderAppInstallAdView();
        renderContentAdView();

        itemDescription = (TextView) findViewById(R.id.itemDescription);

        likesButtons = (LinearLayout) findViewById(R.id.likeButtons);
        footerLayout = (ViewGroup) findViewById(R.id.footerLayout);
        groupImage = (ImageView) findViewById(R.id.groupImage);
        groupTitle = (TextView) findViewById(R.id.groupTitle);
        dateLabel = (TextView) findViewById(R.id.dateLabel);
        groupTitleLayout = (ViewGroup) findViewById(R.id.groupTitleLayout);
        footerImage = (ImageView) findViewById(R.id.footerImage);
        imagesLayout = (ViewGroup) findViewById(R.id.imagesLayout);
        linkLayout = (ViewGroup) findViewById(R.id.linkLayout);
        linkTitle = (TextView) findViewById(R.id.linkTitle);
        linkDescription = (TextView) findViewById(R.id.linkDescription);

        likeButton = (Button) findViewById(R.id.likeButton);
        favouriteButton = (Button) findViewById(R.id.addToFavourites);
        commentButton = (Button) findViewById(R.id.commentButton);
        Button removeGroup = (Button) findViewById(R.id.removeGroup);
        adButton = (ImageView) findViewById(R.id.adButton);
        targetButton = (Button) findViewById(R.id.targetButton);
        nativeAdButton = (Button) findViewById(R.id.nativeAdButton);
        nativeAdButton.setVisibility(GONE);
        adSeparator = findViewById(R.id.adSeparator);
        adSeparator.setVisibility(GONE);

        linkLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the link preview URL of the item bound at tap time.
                C.openUrl(newsFeedFragment.getActivity(), item.atLink);
            }
        });

        Button repostButton = (Button) findViewById(R.id.repostButton);

        adButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                adAction(false);
            }
        });
        // Shared by the description and each image view; it records the touched view before
        // feeding the event, so GestureListener knows which view to click.
        View.OnTouchListener favoritesDoubleTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.setView(view);
                return gestureDetector.onTouchEvent(motionEvent);
            }
        };
        itemDescription.setOnTouchListener(favoritesDoubleTouchListener);
        // The 16 image views are created once per cell and reused by updateFrames for each bound
        // item.
        for (int i = 0; i < images.length; i++) {
            images[i] = new WallPostImageView(getContext());
            final WallPostImageView image = images[i];
            // Captured per view so its listener knows its own slot for openVideo.
            final int imageNumber = i;
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!canHandleTaps) return;
                    // A null accessKey marks a photo; updateFrames gives video frames a non-null
                    // access key.
                    if (image.accessKey == null) {
                        canHandleTaps = false;
                        C.event("Post", "open photo");
                        if (newsFeedFragment.getActivity() != null
                                && !newsFeedFragment.getActivity().isFinishing()) {
                            Intent intent = new Intent(newsFeedFragment.getActivity(), PhotoBrowser.class);
                            // The browser gets the full photo list and starts at photoIndex, which
                            // counts only photo frames, so videos before it do not shift the
                            // position.
                            intent.putStringArrayListExtra("photos", new ArrayList<String>(Arrays.asList(item.getFullPhotos())));
                            intent.putExtra("startPosition", image.photoIndex);
                            intent.putExtra("source_id", item.source_id);
                            intent.putExtra("post_id", item.post_id);
                            newsFeedFragment.startActivity(intent);
                        }
                    } else {
                        C.event("Post", "video", "open video");
                        // Stored before either branch so openVideo, called now or later, targets
                        // this view.
                        videoToHandle = imageNumber;
                        // Without a token and without a player, the post is opened as a web page
                        // instead, and the progress indicator only shows for 100 ms.
                        if (UserData.vkToken() == null && image.player == null) {
                            canHandleTaps = false;
                            newsFeedFragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.vk.com/wall" + item.source_id + "_" + item.post_id)));

                            image.inProgress();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    image.stopProgress();
                                }
                            }, 100);
                        } else {
                            openVideo();
                        }
                    }
                }
            });
            image.setOnTouchListener(favoritesDoubleTouchListener);
        }

        groupTitleClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only for items with a source; the new screen gets the group title and a
                // one-element group id array.
                if (item.source_id != null) {
                    C.event("Post", "open group feed");
                    Intent intent = new Intent(newsFeedFragment.getActivity(), MainActivity.class);
                    intent.putExtra("feedTitle", groupTitle.getText());
                    intent.putExtra("groupIds", new long[]{item.groupId()});
                    newsFeedFragment.startActivity(intent);
                }
            }
        };
        groupTitleLayout.setOnClickListener(groupTitleClickListener);


        repostButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                C.event("Post", "share");
                newsFeedFragment.openShareView(VkWallPostCell.this, item);
            }
        });


        likeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a token the like is sent at once; otherwise this cell waits in postForLogin
                // and login starts, guarded by canHandleTaps so a second tap does not start
                // another login.
                if (UserData.vkToken() != null) {
                    likeAction();
                } else {
                    if (canHandleTaps) {
                        postForLogin = VkWallPostCell.this;
                        C.labeledEvent("Post", "like", "login to like");
                        VkConnector.login(newsFeedFragment.getActivity(), 10500);
                        canHandleTaps = false;
                    }
                }
            }
        });

        favouriteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                favouriteAction();
            }
        });

        commentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the like path, this one neither checks nor clears canHandleTaps.
                if (UserData.vkToken() == null) {
                    postForLogin = VkWallPostCell.this;
                    VkConnector.login(newsFeedFragment.getActivity(), 10550);
                } else {
                    openComments();
                }
            }
        });


        removeGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                C.labeledEvent("Post", "remove group", "attempt");
                // Stops repeated taps from stacking dialogs; the dialog is not cancelable, so only
                // its two buttons reset the flag.
                if (!removeDialogIsVisible) {
                    removeDialogIsVisible = true;
                    new AlertDialog.Builder(newsFeedFragment.getActivity())
                            .setCancelable(false)
                            .setTitle(R.string.Remove_group_from_feed)
                            .setMessage(R.string.remove_group_from_feed_description)
                            .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    C.labeledEvent("Post", "remove group", "cancel");
                                    removeDialogIsVisible = false;
                                }
                            })
                            .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Taken before the feed changes, to restore the scroll
                                    // position afterwards.
                                    final int currentPosition = newsFeedFragment.feedListView.getFirstVisiblePosition();
                                    new AsyncTask<Void, Void, Integer>() {
                                        @Override
                                        protected Integer doInBackground(Void... voids) {
                                            long groupId = item.groupId();
                                            C.labeledEvent("Post", "remove group", "success", "group_id", String.valueOf(groupId));

                                            HashSet<String> subcategories = UserData.selectedSubcategories();
                                            // The group leaves the selected subcategories under
                                            // its "sub_" key, and moves from chosen to banned only
                                            // when it was chosen.
                                            if (subcategories.remove("sub_" + groupId)) {
                                                UserData.setSelectedSubcategories(subcategories);
                                            }
                                            HashSet<Long> chosenGroups = UserData.chosenGroups();
                                            if (chosenGroups.remove(groupId)) {
                                                UserData.setChosenGroups(chosenGroups);
                                                HashSet<Long> bannedGroups = UserData.bannedGroups();
                                                bannedGroups.add(groupId);
                                                UserData.setBannedGroups(bannedGroups);
                                            }
                                            // The count from removeSourceBeforeCurrent, 0 when the
                                            // item has no date, is what onPostExecute subtracts
                                            // from the list position.
                                            int result = 0;
                                            if (item.date != null) {
                                                result = DatabaseHelper.helper().itemDao().removeSourceBeforeCurrent(item.source_id, item.date);
                                            }
                                            DatabaseHelper.helper().itemDao().removeSourceId(item.source_id);
                                            return result;
                                        }

                                        @Override
                                        protected void onPostExecute(Integer positions) {
                                            newsFeedFragment.removeGroup(item.groupId());
                                            newsFeedFragment.updateFeed(null, false);
                                            // Shifts the old first row up by the rows removed
                                            // above it, clamped to 0; for example first visible 12
                                            // with 5 removed selects 7.
                                            int position = currentPosition - positions;
                                            newsFeedFragment.feedListView.setSelection(position <= 0 ? 0 : position);
                                            C.showToast(R.string.Group_unsubscribed);
                                        }
                                    }.execute();

                                    // Cleared right after the task starts, not when it finishes.
                                    removeDialogIsVisible = false;
                                }
                            }).
                            show();
                }
            }
        });

    }

    private boolean removeDialogIsVisible;

    /**
     * Opens comments for the bound post by its post and source ids.
     */
    public void openComments() {
        Intent intent = new Intent(newsFeedFragment.getActivity(), CommentsActivity.class);
        intent.putExtra("post_id", item.post_id);
        intent.putExtra("source_id", item.source_id);
        newsFeedFragment.startActivity(intent);
    }

    /**
     * Cancels the shared request with interruption and forgets it; does nothing when none is
     * pending.
     */
    public static void stopCurrentVideoRequest() {
        if (currentVideoRequest != null) {
            currentVideoRequest.cancel(true);
            currentVideoRequest = null;
        }
    }


    /**
     * Opens the video in images[videoToHandle], cancelling any other cell's pending lookup first.
     * The view shows progress until either of the two callbacks runs, and the returned task is
     * kept in currentVideoRequest so the next call can cancel it.
     */
    public void openVideo() {
        final WallPostImageView image = images[videoToHandle];
        VkWallPostCell.stopCurrentVideoRequest();
        image.inProgress();
        currentVideoRequest = new VideoOpener(newsFeedFragment.getActivity()).openVideo(item, image.ownerId,
                image.player, image.vid, image.accessKey,
                new SuccessResult<Void>() {
                    @Override
                    public void success(Void unused) {
                        if (image != null) {
                            image.stopProgress();
                        }
                    }
                },
                new SuccessResult<Void>() {
                    @Override
                    public void success(Void unused) {
                        if (image != null) {
                            image.stopProgress();
                        }
                    }
                }
                );
    }

    /**
     * Handles a tap on the ad button according to adAction. With afterLogin false the tap is first
     * reported through adClick(item, false). Both subscribe modes join the group, logging in first
     * when there is no token, and on success report adClick(item, true), move to the next ad
     * state, save and redraw the button. open_group and any other value, taken as a URI, advance
     * the state and open a URL or view intent, guarded by canHandleTaps.
     */
    public void adAction(boolean afterLogin) {
        C.event("Feed", "click ad");
        if (!afterLogin) {
            CocktailNetworking.adClick(item, false);
        }
        if ("subscribe_group".equals(adAction)) {
            // Disabled while a join is pending; both join callbacks re-enable it.
            adButton.setEnabled(false);
            if (UserData.vkToken() == null) {
                postForLogin = VkWallPostCell.this;
                VkConnector.login(newsFeedFragment.getActivity(), 10800);
            } else {
                // A token exists, so no cell is left waiting for a login.
                postForLogin = null;
                VkNetworking.joinGroup(item.groupId(), new SuccessResult<Void>() {
                    @Override
                    public void success(Void unused) {
                        adButton.setEnabled(true);
                        CocktailNetworking.adClick(item, true);
                        item.nextAdState();
                        // nextAdState runs before the save, so the stored adState is the new one
                        // and updateAdButtonState shows the next action and image pair.
                        updateItemDBState();
                        updateAdButtonState();
                    }
                }, new ErrorResult() {
                    @Override
                    public void error(RequestError requestError) {
                        adButton.setEnabled(true);
                    }
                });
            }
        } else if ("subscribe_and_open_post".equals(adAction)) {
            adButton.setEnabled(false);
            if (UserData.vkToken() == null) {
                postForLogin = VkWallPostCell.this;
                VkConnector.login(newsFeedFragment.getActivity(), 10800);
            } else {
                postForLogin = null;
                VkNetworking.joinGroup(item.groupId(), new SuccessResult<Void>() {
                    @Override
                    public void success(Void unused) {
                        adButton.setEnabled(true);
                        CocktailNetworking.adClick(item, true);
                        item.nextAdState();
                        // Also expands the post, which saves the item itself; the save that
                        // follows writes it again.
                        openItem();
                        updateItemDBState();
                        updateAdButtonState();
                    }
                }, new ErrorResult() {
                    @Override
                    public void error(RequestError requestError) {
                        adButton.setEnabled(true);
                    }
                });
            }
        } else if ("open_group".equals(adAction)) {
            if (canHandleTaps) {
                item.nextAdState();
                updateItemDBState();
                updateAdButtonState();
                C.openUrl(newsFeedFragment.getActivity(), "http://vk.com/club" + item.groupId());
                canHandleTaps = false;
            }
        } else if (canHandleTaps) {
            // Any other non-null value is treated as a URI for an ACTION_VIEW intent; a parse
            // failure is logged to Crashlytics.
            if (adAction != null) {
                Uri uri = null;
                try {
                    uri = Uri.parse(adAction);
                } catch (Exception e) {
                    Crashlytics.logException(new RuntimeException("Ad action value is: " + adAction));
                }
                newsFeedFragment.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                item.nextAdState();
                updateItemDBState();
                updateAdButtonState();
                canHandleTaps = false;
            }
        }
    }

    /**
     * Turns raw touches on the description and images into clicks and favourite toggles.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the gesture so the detector keeps receiving its later events.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Fires only once the double-tap timeout has passed, then clicks whichever view
            // PostGestureDetector last recorded, running its normal click listener.
            gestureDetector.mView.performClick();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap toggles favourite without the first-time hint overlay.
            favouriteAction(false);
            return true;
        }

    }

    /**
     * GestureDetector that also holds the touched view, set by the shared touch listener before
     * each event.
     */
    private class PostGestureDetector extends GestureDetector {

        private View mView;

        public PostGestureDetector(Context context, OnGestureListener listener) {
            super(context, listener);
        }

        public void setView(View v) {
            mView = v;
        }
    }

    /**
     * Button path: toggles favourite and may show the first-time hint.
     */
    public void favouriteAction() {
        favouriteAction(true);
    }

    /**
     * Toggles item.isFavourite and the button, skipping ads. In a normal feed the change goes to
     * the database at once; in the favourites feed only the static
     * NewsFeedFragment.favouriteItemsToDelete set changes, gaining items that were unfavourited
     * and losing ones favourited again.
     */
    public void favouriteAction(boolean showHint) {
        if (item.isAd()) {
            return;
        }
        item.isFavourite = !item.isFavourite;
        favouriteButton.setSelected(item.isFavourite);
        if (!newsFeedFragment.isFavouriteFeed) {
            if (item.isFavourite) {
                DatabaseHelper.helper().itemDao().saveAsFavourite(item);
                C.labeledEvent("Post", "favourite", "add to favourites");
                // The hint overlay is added on each add until its hide button records it as shown;
                // otherwise a toast confirms.
                if (!UserData.favoritesHintIsShown() && showHint) {
                    final View inflate = C.inflate(newsFeedFragment.getActivity(), R.layout.favourites_hint, null);
                    // An empty click listener makes the overlay consume taps so they do not reach
                    // views under it.
                    inflate.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                    ((TextView) inflate.findViewById(R.id.hintDescription)).setText(newsFeedFragment.getString(R.string.favourite_first_time_hint_description));
                    inflate.findViewById(R.id.hideHintButton).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UserData.setFavoritesHintIsShown();
                            newsFeedFragment.mainLayout.removeView(inflate);
                        }
                    });

                    newsFeedFragment.mainLayout.addView(inflate);
                } else {
                    C.showToast(R.string.Added_to_favourites, Toast.LENGTH_SHORT);
                }
                // Saved only after adding; the removal path relies on removeFavourite alone.
                updateItemDBState();
            } else {
                DatabaseHelper.helper().itemDao().removeFavourite(item);
                C.showToast(R.string.Removed_from_favourites, Toast.LENGTH_SHORT);
            }
        } else {
            // Created lazily because the static set may not exist yet.
            if (NewsFeedFragment.favouriteItemsToDelete == null) {
                NewsFeedFragment.favouriteItemsToDelete = new HashSet<>();
            }
            if (item.isFavourite) {
                NewsFeedFragment.favouriteItemsToDelete.remove(item);
                C.showToast(R.string.Added_to_favourites, Toast.LENGTH_SHORT);
            } else {
                NewsFeedFragment.favouriteItemsToDelete.add(item);
                C.showToast(R.string.Removed_from_favourites, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Flips the like button at once and sends like or dislike for the bound post; success stores
     * user_likes and saves that item, failure puts the button back. Clears postForLogin because
     * the like no longer waits for a login.
     */
    public void likeAction() {
        postForLogin = null;
        if (likeButton.isSelected()) {
            C.labeledEvent("Post", "like", "dislike");
            likeButton.setSelected(false);
            // The cell can be rebound to another item before the reply arrives. The reply is stored
            // on the item that was tapped, and the button is reverted only if it still shows it.
            final VkFeedItem currentItem = item;
            VkNetworking.dislike(item.source_id, item.post_id,
                    new SuccessResult<Void>() {
                        @Override
                        public void success(Void unused) {
                            currentItem.user_likes = false;
                            updateItemDBState(currentItem);
                        }
                    }, new ErrorResult() {
                        @Override
                        public void error(RequestError requestError) {
                            if (currentItem == item) {
                                likeButton.setSelected(true);
                            }
                        }
                    });
        } else {
            C.labeledEvent("Post", "like", "like");
            likeButton.setSelected(true);
            final VkFeedItem currentItem = item;
            VkNetworking.like(item.source_id, item.post_id,
                    new SuccessResult<Void>() {
                        @Override
                        public void success(Void unused) {
                            currentItem.user_likes = true;
                            updateItemDBState(currentItem);
                        }
                    }, new ErrorResult() {
                        @Override
                        public void error(RequestError requestError) {
                            if (currentItem == item) {
                                likeButton.setSelected(false);
                            }
                        }
                    });
        }

    }

    private void updateItemDBState() {
        updateItemDBState(item);
    }

    /**
     * Writes the item with merge; failures are logged to Crashlytics and swallowed, so callers
     * never see them and the screen may differ from what is stored.
     */
    private void updateItemDBState(VkFeedItem item) {
        try {
            DatabaseHelper.helper().itemDao().merge(item);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Leaves the cell with its post and ad views hidden.
     */
    public void populateEmpty() {
        hideFeed();
    }

    /**
     * Binds item to the cell for the given row: header, date, link preview, like, favourite and
     * comment buttons, then updateText, the group-title click, updateAdButtonState and
     * updateFrames. updateAdButtonState runs after updateText because for ads it hides the footer
     * and like buttons that updateText may have shown.
     */
    public void populate(VkFeedItem item, int position, boolean mayOpenNewFeed, boolean maySetImageImmediately) {
        this.item = item;
        // Must be hidden initially
        mYandexTemplate.setVisibility(GONE);
        mYandexContentAdView.setVisibility(GONE);
        mYandexAppInstallAdView.setVisibility(GONE);
        this.maySetImageImmediately = maySetImageImmediately;

        // Alternating rows: even positions white, odd ones 0xFFF5F5F5.
        setBackgroundColor(position % 2 == 0 ? 0xFFFFFFFF : 0xFFF5F5F5);
        groupTitle.setText(item.groupName == null ? "" : item.groupName);

        if (item.groupImage != null) {
            // AQuery loads the group image; the two true flags are its memory and file cache
            // options.
            aq.id(groupImage).image(item.groupImage, true, true);
        } else {
            groupImage.setImageDrawable(null);
        }
        // Ads show a fixed label instead of a date and log a watch event on each bind.
        if (item.isAd()) {
            dateLabel.setText(R.string.Ad_post);
            C.event("Feed", "watch ad");
        } else if (item.date != null) {
            dateLabel.setText(C.dateForFeed(item.date));
        } else {
            dateLabel.setText("");
        }

        if (item.atLink != null && item.atLinkTitle != null) {
            linkLayout.setVisibility(VISIBLE);
            linkTitle.setText(item.atLinkTitle);
            // Falls back to the raw link when the description is null or empty.
            linkDescription.setText(item.atLinkDescription == null || item.atLinkDescription.length() == 0 ? item.atLink : item.atLinkDescription);
        } else {
            linkLayout.setVisibility(GONE);
        }

        likeButton.setSelected(item.user_likes);
        favouriteButton.setSelected(item.isFavourite);

        // Shown when there are comments or new ones may be posted.
        commentButton.setVisibility(item.comments_count > 0 ? VISIBLE : item.comments_can_post ? VISIBLE : GONE);

        targetButton.setVisibility(GONE);

        // Restores views that hideFeed may have hidden when this cell last showed an ad.
        groupTitleLayout.setVisibility(VISIBLE);
        itemDescription.setVisibility(VISIBLE);

        updateText();
        if (mayOpenNewFeed) {
            groupTitleLayout.setOnClickListener(groupTitleClickListener);
        } else {
            groupTitleLayout.setOnClickListener(null);
        }

        updateAdButtonState();
        updateFrames(item);

    }


    /**
     * The three ad containers found in init; populate hides them and the ad paths show one.
     */
    private NativeBannerView mYandexTemplate;
    private NativeAppInstallAdView mYandexAppInstallAdView;
    private NativeContentAdView mYandexContentAdView;
    // Event listener for the native ads
    private NativeAdEventListener mNativeAdEventListener = new NativeAdEventListener() {
        @Override
        public void onAdLeftApplication() {
            Log.d(TAG, "onAdLeftApplication");
        }

        @Override
        public void onAdOpened() {
            Log.d(TAG, "onAdOpened");
        }

        @Override
        public void onAdClosed() {
            Log.d(TAG, "onAdClosed");
        }
    };

    /**
     * For ads, shows the ad button, hides the footer and like buttons, and reads adStates as
     * action and image-URL pairs separated by "|,|", taking the pair at index item.adState.
     * Example: "A|,|ia|,|B|,|ib" with adState 1 sets adAction to B and loads ib. With adState past
     * the last pair, an even-length list leaves adAction null and the button image unchanged.
     */
    private void updateAdButtonState() {
        boolean isAd = item.isAd();
        adButton.setVisibility(isAd ? VISIBLE : GONE);
        if (isAd) {
            footerLayout.setVisibility(GONE);
            likesButtons.setVisibility(GONE);
        }
        if (isAd) {
            int i = 0;
            adAction = null;
            // adStates alternates action and button image url
            String[] adActions = item.adStates.split("\\|,\\|");
            for (String action : adActions) {
                if (adAction == null) {
                    adAction = action;
                } else {
                    if (i == item.adState) {
                        aq.id(adButton).image(action, true, true);
                        break;
                    }
                    i++;
                    adAction = null;
                }
            }
        }
    }

    /**
     * Lays the item's image frames out as absolutely positioned children of imagesLayout, reusing
     * the images pool, then binds each view to its photo or video data. Frames sharing a layout
     * value form one row. Video data comes from parallel string lists split on "|,|" or ",",
     * indexed by frame position; a list that is null or too short gives null.
     */
    private void updateFrames(VkFeedItem item) {
        WallPostImageFrame[] frames = item.createFrames();
        // Saved for updateImages and bitmaps.
        numberOfFrames = frames == null ? 0 : frames.length;

        String[] players = StringUtils.splitWithNulls(item.atPlayers, "\\|,\\|");
        String[] accessKeys = StringUtils.splitWithNulls(item.accessKeys, "\\|,\\|");
        String[] videoDescriptions = StringUtils.splitWithNulls(item.atVideoDescriptions, "\\|,\\|");
        String[] ownerIds = StringUtils.splitWithNulls(item.atVideoOwners, ",");
        String[] vids = StringUtils.splitWithNulls(item.atVids, ",");
        int[] videoDurations = item.videoDurations();
        // Clears the previous item's views before the pool is reused.
        imagesLayout.removeAllViews();
        if (frames != null) {
            imagesLayout.setVisibility(VISIBLE);
            int layoutI = -1;
            int lx = 0;
            int ly = 0;
            int imageI = 0;
            int prevHeight = 0;
            int totalHeight = 0;
            boolean isFirstInLayout = false;
            WallPostImageFrame frame = null;
            for (int i = 0; i < frames.length; i++) {
                frame = frames[i];
                // The first frame without a positive size ends placement; frames after it are not
                // added.
                if (!(frame.width > 0 && frame.height > 0)) {
                    break;
                }
                // A new layout value starts a row: ly moves down by the height of the previous
                // row's first frame, so frames in one row are taken to share a height.
                if (layoutI != frame.layout) {
                    //new row
                    ly += prevHeight;
                    lx = 0;
                    prevHeight = frame.height;
                    layoutI = frame.layout;
                    isFirstInLayout = true;
                }
                WallPostImageView image = images[imageI];
                // A view can have only one parent, so a reused view is detached before addView.
                if (image.getParent() != null) {
                    ViewGroup parent = (ViewGroup) image.getParent();
                    parent.removeView(image);
                }

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) image.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new FrameLayout.LayoutParams(frame.width, frame.height);
                }
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                layoutParams.width = frame.width;
                layoutParams.height = frame.height;
                // Example with g = C.dpToPixels(1.5f): row 0 holds 200x150 and 160x150, row 1
                // holds 361x200. The first frame sits at (0, 0), the second at (200 + g, 0), the
                // third at (0, 150 + g).
                layoutParams.leftMargin = isFirstInLayout ? 0 : lx + C.dpToPixels(1.5f);
                // The vertical gap grows with the row index, one g per row.
                layoutParams.topMargin = ly + C.dpToPixels(1.5f) * layoutI;
                imagesLayout.addView(image, layoutParams);
                lx += frame.width;
                // Bottom edge of the last placed frame; becomes the container height.
                totalHeight = layoutParams.topMargin + layoutParams.height;
                imageI++;
                isFirstInLayout = false;
            }

            // The height is set explicitly because the children are positioned only by margins.
            LayoutParams lp = (LayoutParams) imagesLayout.getLayoutParams();
            lp.width = LayoutParams.MATCH_PARENT;
            lp.height = totalHeight;
            imagesLayout.setLayoutParams(lp);

            // Counts photos only, giving each photo the position later passed to the photo browser
            // as startPosition.
            int photoIndex = 0;
            for (int i = 0; i < frames.length; i++) {
                frame = frames[i];
                // accessKey decides the kind: null gets photoIndex and no video fields, non-null
                // gets duration, description, vid and owner.
                String accessKey = accessKeys == null ? null : i < accessKeys.length ? accessKeys[i] : null;
                images[i].width = frame.width;
                images[i].setUrl(frame.image_url, accessKey == null ? null : videoDurations != null && i < videoDurations.length ? videoDurations[i] : null,
                        accessKey == null ? null : videoDescriptions != null && i < videoDescriptions.length ? videoDescriptions[i] : null,
                        accessKey == null ? photoIndex : null,
                        accessKey,
                        players == null ? null : i >= players.length ? null : players[i],
                        accessKey == null ? null : vids != null && i < vids.length ? vids[i] : null,
                        accessKey == null ? null : ownerIds != null && i < ownerIds.length ? ownerIds[i] : null,
                        item.post_id,
                        maySetImageImmediately);
                if (accessKey == null) {
                    photoIndex++;
                }
            }


        } else {
            imagesLayout.setVisibility(GONE);
        }
    }

    /**
     * Calls setImage on the views placed by the last updateFrames.
     */
    public void updateImages() {
        for (int i = 0; i < numberOfFrames; i++) {
            images[i].setImage();
        }
    }


    /**
     * Marks the start of viewing and updates the static counters shared by all cells. An ad resets
     * the run of non-ad posts, counts as viewed and is recorded as an AdShowItem, with write
     * errors ignored. When the shared total reaches exactly 100 the fragment runs
     * checkAndShowDistMessage; the == test fires only on that count.
     */
    public void startWatch(int position) {
        startWatchTimestamp = System.currentTimeMillis();

        if (item != null && item.isAd()) {
            viewedAdsCounter++;
            numberOfSequentialNonAdPosts = 0;
            AdShowItemDao dao = DatabaseHelper.helper().adShowItemDao();

            if (dao != null) {
                try {
                    dao.persist(new AdShowItem(item.adItemId));
                } catch (Exception ignored) {
                }
            }
        } else {
            numberOfSequentialNonAdPosts++;
        }
        totalPosts++;
        if (totalPosts == 100 && newsFeedFragment != null) {
            newsFeedFragment.checkAndShowDistMessage();
        }
    }

    /**
     * Logs the viewing time in whole seconds, so 1999 ms gives 1, and resets the start time to -1.
     */
    public void stopWatch() {
        long duration = System.currentTimeMillis() - startWatchTimestamp;
        startWatchTimestamp = -1;
        C.event("Post", "watch post", "duration", String.valueOf(duration / 1000));
    }

    /**
     * Entry point for native ads; the position only picks the background colour.
     */
    public void populateYandexAd(int position, @NonNull NativeGenericAd ad) {
        showNativeAd(position, ad);
    }

    /**
     * Hides the post views, applies the same alternating background as posts, then binds the ad by
     * its type.
     */
    private void showNativeAd(int position, @NonNull NativeGenericAd ad) {
        hideFeed();

        setBackgroundColor(position % 2 == 0 ? 0xFFFFFFFF : 0xFFF5F5F5);

        showCustomAd(ad);
    }

    /**
     * Shows the ad in the template banner view instead of the custom layouts.
     */
    private void showTemplateAd(NativeGenericAd ad) {
        hideFeed();

        mYandexTemplate.setAd(ad);
        mYandexTemplate.setVisibility(VISIBLE);
    }

    /**
     * Hides both custom containers, then shows the one matching the ad's type; an ad of neither
     * type leaves both hidden.
     */
    private void showCustomAd(NativeGenericAd ad) {
        mYandexAppInstallAdView.setVisibility(GONE);
        mYandexContentAdView.setVisibility(GONE);

        if (ad instanceof NativeAppInstallAd) {
            bindAppInstallNativeAd((NativeAppInstallAd) ad);
        } else if (ad instanceof NativeContentAd) {
            bindContentNativeAd((NativeContentAd) ad);
        }
    }

    /**
     * Tells the app-install container which child views hold each ad field; runs once from init.
     */
    private void renderAppInstallAdView() {
        mYandexAppInstallAdView.setAgeView((TextView) mYandexAppInstallAdView.findViewById(R.id.age));
        mYandexAppInstallAdView.setBodyView((TextView) mYandexAppInstallAdView.findViewById(R.id.body));
        mYandexAppInstallAdView.setCallToActionView((Button) mYandexAppInstallAdView.findViewById(R.id.call_to_action));
        mYandexAppInstallAdView.setIconView((ImageView) mYandexAppInstallAdView.findViewById(R.id.icon));
        mYandexAppInstallAdView.setImageView((ImageView) mYandexAppInstallAdView.findViewById(R.id.large_image));
        mYandexAppInstallAdView.setSponsoredView((TextView) mYandexAppInstallAdView.findViewById(R.id.sponsored));
        mYandexAppInstallAdView.setTitleView((TextView) mYandexAppInstallAdView.findViewById(R.id.title));
        mYandexAppInstallAdView.setWarningView((TextView) mYandexAppInstallAdView.findViewById(R.id.warning));
    }

    /**
     * Same for the content container, which has no icon view.
     */
    private void renderContentAdView() {
        mYandexContentAdView.setAgeView((TextView) mYandexContentAdView.findViewById(R.id.age));
        mYandexContentAdView.setBodyView((TextView) mYandexContentAdView.findViewById(R.id.body));
        mYandexContentAdView.setCallToActionView((Button) mYandexContentAdView.findViewById(R.id.call_to_action));
        mYandexContentAdView.setImageView((ImageView) mYandexContentAdView.findViewById(R.id.large_image));
        mYandexContentAdView.setSponsoredView((TextView) mYandexContentAdView.findViewById(R.id.sponsored));
        mYandexContentAdView.setTitleView((TextView) mYandexContentAdView.findViewById(R.id.title));
        mYandexContentAdView.setWarningView((TextView) mYandexContentAdView.findViewById(R.id.warning));
    }

    /**
     * Adds an image listener, sizes the image container, binds the ad to its container and shows
     * it, then starts image loading. If a step throws NativeAdException it is logged, and a
     * failure during binding leaves the container hidden because setVisibility comes after bind.
     */
    private void bindAppInstallNativeAd(NativeAppInstallAd ad) {
        NativeAppInstallAdView adView = mYandexAppInstallAdView;

        try {
            ImageContainer imageContainer = ((ImageContainer) adView.findViewById(R.id.image_container));
            ImageView largeImage = (ImageView) adView.findViewById(R.id.large_image);
            ImageView icon = (ImageView) adView.findViewById(R.id.icon);
            configureImageLoadingListener(ad, largeImage, icon);
            configureImageContainer(ad, imageContainer);

            ad.setAdEventListener(mNativeAdEventListener);
            ad.bindAppInstallAd(adView);
            mYandexAppInstallAdView.setVisibility(VISIBLE);

            ad.loadImages();
        } catch (NativeAdException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Content-ad counterpart of bindAppInstallNativeAd with the same order and failure handling.
     */
    private void bindContentNativeAd(NativeContentAd ad) {
        NativeContentAdView adView = mYandexContentAdView;

        try {
            ImageContainer imageContainer = ((ImageContainer) adView.findViewById(R.id.image_container));
            ImageView largeImage = (ImageView) adView.findViewById(R.id.large_image);
            ImageView icon = (ImageView) adView.findViewById(R.id.icon);
            configureImageLoadingListener(ad, largeImage, icon);
            configureImageContainer(ad, imageContainer);

            ad.setAdEventListener(mNativeAdEventListener);
            ad.bindContentAd(adView);
            mYandexContentAdView.setVisibility(VISIBLE);

            ad.loadImages();
        } catch (NativeAdException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Hides the post views and the three ad containers; callers then show what they need.
     */
    private void hideFeed() {
        groupTitleLayout.setVisibility(GONE);
        itemDescription.setVisibility(GONE);
        targetButton.setVisibility(GONE);
        adButton.setVisibility(GONE);
        footerLayout.setVisibility(GONE);
        likesButtons.setVisibility(GONE);
        linkLayout.setVisibility(GONE);
        commentButton.setVisibility(GONE);
        imagesLayout.setVisibility(GONE);
        nativeAdButton.setVisibility(GONE);
        adSeparator.setVisibility(GONE);
        mYandexTemplate.setVisibility(GONE);
        mYandexAppInstallAdView.setVisibility(GONE);
        mYandexContentAdView.setVisibility(GONE);
    }

    /**
     * Sizes the container to the ad's main image, 0 x 0 when the ad has none.
     */
    private void configureImageContainer(final NativeGenericAd nativeGenericAd, final ImageContainer imageContainer) {
        NativeAdAssets assets = nativeGenericAd.getAdAssets();
        final NativeAdImage image = assets.getImage();
        final int width = image != null ? image.getWidth() : 0;
        final int height = image != null ? image.getHeight() : 0;
        imageContainer.setSize(width, height);
    }

    /**
     * Registers one ImageLoadingListener covering the given views with the ad.
     */
    private void configureImageLoadingListener(final NativeGenericAd nativeGenericAd, final ImageView... imageViews) {
        final ImageLoadingListener imageLoadingListener = new ImageLoadingListener(imageViews);
        nativeGenericAd.addImageLoadingListener(imageLoadingListener);
    }

    /**
     * Loaded bitmaps of the placed images in frame order; views still without a bitmap are
     * skipped, so the list can be shorter than numberOfFrames.
     */
    public List<Bitmap> bitmaps() {
        List<Bitmap> result = new ArrayList<>();
        for (int i = 0; i < numberOfFrames; i++) {
            WallPostImageView networkImageView = images[i];
            Bitmap bitmap = networkImageView.getBitmap();
            if (bitmap != null) {
                result.add(bitmap);
            }
        }
        return result;
    }


}
