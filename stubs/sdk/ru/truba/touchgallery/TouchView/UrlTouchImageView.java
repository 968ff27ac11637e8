// Stand-in for the TouchGallery library's network image page, which is not served: a small working
// replacement. A progress spinner shows until successImage puts the bitmap in the zoomable image.
package ru.truba.touchgallery.TouchView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class UrlTouchImageView extends FrameLayout {

    protected final TouchImageView mImageView;
    protected final ProgressBar mProgressBar;

    public UrlTouchImageView(Context context) {
        this(context, null);
    }

    public UrlTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new TouchImageView(context);
        addView(mImageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mProgressBar = new ProgressBar(context);
        addView(mProgressBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public TouchImageView getImageView() {
        return mImageView;
    }

    /** Loads the image on a background thread and hands it to successImage on the main thread. */
    public void setUrl(final String imageUrl) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try (InputStream in = new URL(imageUrl).openStream()) {
                    return BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    Log.w("UrlTouchImageView", "cannot load " + imageUrl, e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                successImage(bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** A null bitmap (a failed load) leaves the page empty. */
    public void successImage(Bitmap bitmap) {
        mProgressBar.setVisibility(GONE);
        if (bitmap != null) {
            mImageView.setImageBitmap(bitmap);
        }
    }
}
