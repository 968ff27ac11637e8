/*
 * Shows one feed image or video preview with an optional duration, title, play icon and progress
 * spinner. setUrl stores the item's ids and fills the labels, then either shows a cached bitmap at
 * once or keeps the url for a later setImage call. setImage starts the download and clears url, so
 * it loads at most once per setUrl. The postId captured at download time keeps a late result from
 * landing on a view that now shows another post. inProgress and stopProgress swap the spinner with
 * the play icon and disable or re-enable the view.
 */
package com.obtavo.myata.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.obtavo.myata.R;
import com.obtavo.myata.util.C;

public class WallPostImageView extends RelativeLayout {
    /**
     * Target width for both the cache lookup and the download; it must be set before setUrl and
     * setImage, since it stays 0 otherwise.
     */
    public int width;
    private ImageView videoPlayIcon;
    private TextView videoDuration;
    private ImageView imageView;
    public String url;
    public View progressBar;
    private ViewGroup videoDurationLayout;
    public String accessKey;
    public String ownerId;
    public String player;
    public String vid;
    private TextView videoDescription;
    public Integer photoIndex;
    private AQuery aq;
    private Long postId;

    public WallPostImageView(Context context) {
        super(context);
        init();
    }

    public WallPostImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WallPostImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        aq = new AQuery(getContext());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) inflater.inflate(R.layout.feed_image_layout, this, true);

        videoPlayIcon = (ImageView) findViewById(R.id.videoPlayIcon);
        videoDuration = (TextView) findViewById(R.id.videoDuration);
        imageView = (ImageView) findViewById(R.id.imageView);
        videoDurationLayout = (ViewGroup) findViewById(R.id.videoDurationLayout);
        videoDescription = (TextView) findViewById(R.id.videoDescription);
        progressBar = findViewById(R.id.progressBar);
    }

    public void setUrl(String url, Integer seconds, String title, Integer photoIndex, String accessKey, String player, String vid, String ownerId, Long postId, boolean immediately) {
        this.photoIndex = photoIndex;
        this.accessKey = accessKey;
        this.ownerId = ownerId;
        this.player = player;
        this.vid = vid;
        this.postId = postId;
        // Cleared first so that a url left pending from a previous item is never loaded for this
        // one.
        this.url = null;

        progressBar.setVisibility(GONE);

        if(seconds != null) videoDuration.setText(secondsToString(seconds));
        else videoDuration.setText("");

        if(title != null) videoDescription.setText(title);
        else videoDescription.setText("");

        // A non-null accessKey marks the item as a video, which shows the duration strip and the
        // play icon.
        if(accessKey!=null) {
            videoDurationLayout.setVisibility(VISIBLE);
            videoPlayIcon.setVisibility(VISIBLE);
        } else {
            videoDurationLayout.setVisibility(GONE);
            videoPlayIcon.setVisibility(GONE);
        }

        // show the cached image right away if there is one, otherwise defer loading to setImage()
        Bitmap cachedImage=null;
        // immediately stays true only on a cache hit; on a miss the code falls through to the
        // deferred branch.
        if(immediately) {
            cachedImage = aq.getCachedImage(url, width);
            immediately = cachedImage!=null;
        }
        if(immediately) {
            imageView.setImageBitmap(cachedImage);
            C.setBackgroundSupport(imageView, R.drawable.feed_image_loaded_background);
        } else {
            this.url = url;
            imageView.setImageBitmap(null);
            C.setBackgroundSupport(imageView, R.drawable.feed_image_not_loaded_background);
        }
    }

    public void setImage() {
        if(url == null) {
            return;
        }
        // Captured now and compared in the callback with the postId current at delivery time.
        final Long downloadingPostId = postId;
        aq.id(imageView).image(url, true, true, width, 0, new BitmapAjaxCallback() {

            @Override
            protected void callback(String url, ImageView iv, Bitmap bm,
                    AjaxStatus status) {

                // ignore results for a post this view no longer shows
                if(downloadingPostId == null || downloadingPostId.equals(postId)) {
                    // The base callback puts the bitmap into the view; the background swap and a
                    // 1000 ms fade-in follow.
                    super.callback(url, iv, bm, status);
                    C.setBackgroundSupport(imageView, R.drawable.feed_image_loaded_background);

                    AlphaAnimation alpha = new AlphaAnimation(0F, 1F);
                    alpha.setDuration(1000);
                    imageView.startAnimation(alpha);
                }
            };
        });
        // Cleared so that a second setImage call before the next setUrl does nothing.
        url = null;
    }

    /**
     * Formats as [h:]mm:ss; 3725 gives "1:" then 125 left, padded to "02:", then "05", so
     * "1:02:05", and 65 gives "01:05".
     */
    public String secondsToString(int seconds) {
        StringBuilder builder = new StringBuilder();
        if(seconds >= 3600) {
            builder.append(seconds / 3600);
            builder.append(":");
            seconds %= 3600;
        }
        if(seconds < 600) builder.append("0");
        builder.append(seconds / 60).append(":");
        seconds %= 60;
        if(seconds < 10) builder.append("0");
        builder.append(seconds);

        return builder.toString();
    }

    public Bitmap getBitmap() {
        // Returns null when no drawable is set; the cast expects the view to hold a
        // BitmapDrawable.
        BitmapDrawable bd = (BitmapDrawable) imageView.getDrawable();
        return (bd != null) ? bd.getBitmap() : null;
    }

    public void inProgress() {
        progressBar.setVisibility(View.VISIBLE);
        videoPlayIcon.setVisibility(View.GONE);
        // Disabling the view while the spinner shows blocks further clicks until stopProgress
        // re-enables it.
        setEnabled(false);
    }

    public void stopProgress() {
        progressBar.setVisibility(View.GONE);
        videoPlayIcon.setVisibility(View.VISIBLE);
        setEnabled(true);
    }


}
