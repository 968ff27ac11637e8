/*
 * Feeds GalleryViewPager one zoomable network image page per URL, in list order. instantiateItem
 * builds the page, attaches it to the container and starts its load, and destroyItem detaches
 * pages the pager drops. setPrimaryItem records the front page's image in the pager's mCurrentView
 * field, which the scale filter in instantiateItem also reads. The container passed in must be a
 * GalleryViewPager, since instantiateItem and setPrimaryItem both cast it.
 */
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.truba.touchgallery.TouchView.NetworkTouchImageView;
import ru.truba.touchgallery.TouchView.OnImageViewScaleListener;
import ru.truba.touchgallery.TouchView.TouchImageView;

/**
 * PhotoBrowser's pages: one NetworkTouchImageView a photo URL. The page in front becomes the
 * pager's mCurrentView; a tap on any page goes to onClick, and the zoom of the page in front to
 * onScale.
 */
public class NetworkImagePagerAdapter extends PagerAdapter {
    private final Context context;
    private final List<String> urls;
    private final View.OnClickListener onClick;
    private final OnImageViewScaleListener onScale;

    public NetworkImagePagerAdapter(Context context, List<String> urls, View.OnClickListener onClick,
                                    OnImageViewScaleListener onScale) {
        this.context = context;
        this.urls = urls;
        this.onClick = onClick;
        this.onScale = onScale;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Kept final so the scale listener below can compare against the pager's front image when
        // it fires later.
        final GalleryViewPager pager = (GalleryViewPager) container;
        NetworkTouchImageView page = new NetworkTouchImageView(context);
        final TouchImageView image = page.getImageView();
        image.setOnClickListener(onClick);
        // A page loading beside the one in front fits its image (scale 1); only the front page's
        // zoom counts.
        image.setOnScaleListener(new OnImageViewScaleListener() {
            @Override
            public void onScale(float scale) {
                if (onScale != null && pager.mCurrentView == image) {
                    onScale.onScale(scale);
                }
            }
        });
        container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        page.setUrl(urls.get(position));
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        GalleryViewPager pager = (GalleryViewPager) container;
        TouchImageView image = ((NetworkTouchImageView) object).getImageView();
        // A scale is reported only when the front page changes, and it is the new front image's
        // current scale. The listener thus learns the zoom of a page that was already zoomed
        // before the swipe, without being called on every setPrimaryItem pass.
        if (pager.mCurrentView != image) {
            pager.mCurrentView = image;
            if (onScale != null) {
                onScale.onScale(image.getCurrentScale());
            }
        }
    }
}
