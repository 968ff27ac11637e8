package com.obtavo.myata.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.obtavo.myata.R;
import com.obtavo.myata.db.domain.response.RequestError;
import com.obtavo.myata.db.domain.vk.VkFeedItem;
import com.obtavo.myata.net.ErrorResult;
import com.obtavo.myata.net.SuccessResult;
import com.obtavo.myata.net.VkNetworking;
import com.obtavo.myata.util.C;

/**
 * Opens a post's video in whatever plays its player address. A post stores the address when VK
 * gave it; otherwise it is asked for with video.get first.
 */
public class VideoOpener {
    private final Activity activity;

    public VideoOpener(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the running video.get request, or null when the address was known and the video is
     * already opened. onOpened runs when the video is opened, onError after the error is shown.
     */
    public AsyncTask openVideo(VkFeedItem item, String ownerId, String player, String vid, String accessKey,
                               final SuccessResult<Void> onOpened, final SuccessResult<Void> onError) {
        if (player != null) {
            open(player, onOpened);
            return null;
        }
        return VkNetworking.updateVideo(ownerId, vid, accessKey, new SuccessResult<String>() {
            @Override
            public void success(String fetchedPlayer) {
                if (fetchedPlayer == null) {
                    fail(onError);
                } else {
                    open(fetchedPlayer, onOpened);
                }
            }
        }, new ErrorResult() {
            @Override
            public void error(RequestError fail) {
                fail(onError);
            }
        });
    }

    private void open(String player, SuccessResult<Void> onOpened) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(player)));
        if (onOpened != null) {
            onOpened.success(null);
        }
    }

    private void fail(SuccessResult<Void> onError) {
        C.showError(R.string.Server_unavailable_try_later);
        if (onError != null) {
            onError.success(null);
        }
    }
}
