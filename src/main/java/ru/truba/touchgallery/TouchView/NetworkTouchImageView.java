/*
 * Fetches an image from a URL as a Bitmap with AQuery, then passes the result to the inherited
 * successImage method.
 */
package ru.truba.touchgallery.TouchView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

public class NetworkTouchImageView extends UrlTouchImageView {

    public NetworkTouchImageView(Context ctx) {
        super(ctx);
        // Only views built in code get the "image" tag; the XML constructor below leaves the tag
        // unset.
        this.setTag("image");
    }

    public NetworkTouchImageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void setUrl(String imagePath)
    {
        AQuery aq = new AQuery(getContext());

        // The Bitmap is cached on disk but not in memory.
        aq.ajax(new AjaxCallback<Bitmap>(){
            @Override
            public void callback(String url, Bitmap object, AjaxStatus status) {
                successImage(object);
            }

        }.url(imagePath).type(Bitmap.class).memCache(false).fileCache(true));

    }
}
