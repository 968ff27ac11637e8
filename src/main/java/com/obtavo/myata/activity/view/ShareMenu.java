/*
 * Builds a popup share panel for one feed post from the hosting fragment, the post's cell and its
 * feed item. The panel offers e-mail, SMS, VK repost, copying the link or text, opening the post
 * in a browser, saving its images and toggling favourite. Options that cannot apply are hidden:
 * saving for videos or cells without frames, copy text for blank text, and SMS when no app handles
 * the SMS intent. Most actions end in hide(), which asks the fragment to remove the panel.
 * Reposting needs a VK token: without one, the menu parks itself in the static menuForLogin and
 * starts login, and repostAction clears that field when it runs.
 */
package com.obtavo.myata.activity.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.obtavo.myata.R;
import com.obtavo.myata.activity.fragments.NewsFeedFragment;
import com.obtavo.myata.db.domain.response.RequestError;
import com.obtavo.myata.db.domain.vk.VkFeedItem;
import com.obtavo.myata.net.ErrorResult;
import com.obtavo.myata.net.SuccessResult;
import com.obtavo.myata.net.VkNetworking;
import com.obtavo.myata.util.C;
import com.obtavo.myata.util.UserData;
import com.obtavo.myata.util.vk.VkConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShareMenu extends FrameLayout {
    /**
     * Set only by the four-argument constructor; hide(), every intent launch and getString calls
     * go through it.
     */
    private NewsFeedFragment fragment;
    private VkFeedItem item;
    /**
     * Supplies the favourite toggle, the frame count and the bitmaps written by save-to-album.
     */
    private VkWallPostCell cell;
    /**
     * Shared across all instances: points at the menu waiting for VK login to finish so its
     * repostAction can run afterwards, and is cleared again inside repostAction.
     */
    public static ShareMenu menuForLogin=null;

    /**
     * The three layout constructors inflate nothing and leave fragment, item and cell null, so
     * hide() on such an instance throws NullPointerException.
     */
    public ShareMenu(Context context) {
        super(context);
    }

    public ShareMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShareMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShareMenu(NewsFeedFragment fragment, VkWallPostCell cell, VkFeedItem item) {
        // The fragment must be attached, because its activity is the context for the view, the
        // inflater, the package manager and the media scan.
        super(fragment.getActivity());

        this.fragment = fragment;
        this.item = item;
        this.cell = cell;

        LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this FrameLayout and the
        // findViewById calls below can find them.
        if (inflater != null) inflater.inflate(R.layout.share_menu, this, true);

        // consume clicks on the menu itself so they don't reach the transparency layer
        findViewById(R.id.mainLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        View cancelButton = findViewById(R.id.cancelButton);
        ImageButton shareMailButton = (ImageButton) findViewById(R.id.shareMailButton);
        ImageButton shareSmsButton = (ImageButton) findViewById(R.id.shareSmsButton);
        ImageButton shareVkButton = (ImageButton) findViewById(R.id.shareVkButton);
        LinearLayout saveToAlbum = (LinearLayout) findViewById(R.id.saveToAlbum);
        LinearLayout addRemoveFavorites = (LinearLayout) findViewById(R.id.addRemoveFavorites);
        LinearLayout copyLink = (LinearLayout) findViewById(R.id.copyLink);
        LinearLayout copyText = (LinearLayout) findViewById(R.id.copyText);
        LinearLayout openInBrowser = (LinearLayout) findViewById(R.id.openInBrowser);

        TextView favoritesTxt = (TextView) findViewById(R.id.favoritesTxt);
        // The label reflects the favourite state only at construction; it is not refreshed because
        // the menu hides right after the toggle.
        favoritesTxt.setText(fragment.getString(item.isFavourite ? R.string.Remove_from_Favorites : R.string.Add_to_Favorites));
        addRemoveFavorites.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareMenu.this.cell.favouriteAction();
                hide();
            }
        });

        // Videos have no save option at all, whatever their frame count.
        if(item.isVideo()) {
            findViewById(R.id.saveToAlbumWrapper).setVisibility(View.GONE);
        }

        // Whitespace-only text also hides the option, which keeps postText() from ever seeing null
        // text.
        if(item.text == null || item.text.trim().length() == 0) {
            findViewById(R.id.copyTextWrapper).setVisibility(View.GONE);
        }

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                C.labeledEvent("Share menu", "hide", "cancel button");
                hide();
            }
        });

        findViewById(R.id.transparencyLayer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                C.labeledEvent("Share menu", "hide", "opacity zone");
                hide();
            }
        });

        shareMailButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                C.event("Share menu", "send email");
                sendEmail();
            }
        });

        // The same intent that sendSms launches is checked first, so the button is removed rather
        // than left to fail when nothing can handle it.
        if(canSendSms()) {
            shareSmsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    C.event("Share menu", "send sms");
                    sendSms();
                }
            });
        } else {
            shareSmsButton.setVisibility(GONE);
        }

        copyLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                C.event("Share menu", "copy link");

                String url = postLink();
                C.copyToClipboard(url);
                hide();
                C.showToast(R.string.Link_copied);
            }
        });

        copyText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                C.event("Share menu", "copy text");

                String postText = postText();
                C.copyToClipboard(postText);
                hide();
                C.showToast(R.string.Text_copied);
            }
        });

        openInBrowser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                C.event("Share menu", "open in browser");

                String url = postLink();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                fragment.startActivity(browserIntent);
                hide();
            }
        });

        // A cell with no frames has no bitmaps to save, so the option is removed.
        if(cell.numberOfFrames > 0) {
            saveToAlbum.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu hides before the background work starts; the outcome arrives later
                    // as a toast or an error.
                    hide();

                    // The error flag is set when no storage directory exists or a file fails to
                    // save; the failure is then shown instead of the success toast.
                    new AsyncTask<Void, Void, Void>() {
                        boolean error=false;
                        @Override
                        protected Void doInBackground(Void... params) {
                            C.event("Share menu", "save to album");

                            // Names combine this timestamp, the group id, the post id and a
                            // running index, so bitmaps saved within the same second still get
                            // distinct names ending in _0.jpg, _1.jpg and so on.
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
                            int i=0;

                            // A mounted external storage gives the shared photos directory;
                            // otherwise an app-private directory from getDir is used.
                            Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                            File photoDir;

                            if(isSDPresent) {
                                photoDir = C.photosDir();
                            } else {
                                photoDir = getContext().getDir("Myata", Context.MODE_WORLD_READABLE);
                            }

                            if(photoDir == null) {
                                error=true;
                                return null;
                            }
                            // The result of mkdir is ignored, so a directory that already exists
                            // is reused as is.
                            photoDir.mkdir();

                            // A failure on one bitmap sets the flag and is logged, but the loop
                            // still tries the remaining bitmaps.
                            for(Bitmap bitmap : cell.bitmaps()) {
                                try {
                                    String fileName = df.format(new Date())+"_"+item.groupId()+"_"+ item.post_id+"_"+(i++)+".jpg";
                                    File outFile = new File(photoDir, fileName);
                                    FileOutputStream out = new FileOutputStream(outFile);

                                    // setReadable with ownerOnly false makes the file readable by
                                    // everyone; the method exists only above Froyo, hence the
                                    // version check.
                                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) outFile.setReadable(true, false);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    out.flush();
                                    out.close();
                                    // Asking the media scanner to index the file makes it appear
                                    // in gallery apps; the callback only logs the resulting Uri.
                                    MediaScannerConnection.scanFile(fragment.getActivity(), new String[] { new File(photoDir, fileName).getAbsolutePath() }, null, new MediaScannerConnection.OnScanCompletedListener() {
                                        public void onScanCompleted(String path, Uri uri) {
                                            Log.d("Scan", "Scan completed "+uri);
                                        }
                                    });
                                } catch (Exception e) {
                                    error = true;
                                    Crashlytics.logException(new RuntimeException("Unable to save photos", e));
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // onPostExecute runs on the main thread, so the toast or error is
                            // shown from there once all files are processed.
                            if(error) {
                                C.showError(R.string.Unable_to_save_photos_no_storage_available);
                            } else {
                                C.showToast(R.string.Saved_to_album);
                            }
                        }
                    }.execute();
                }
            });
        } else {
            saveToAlbum.setVisibility(View.GONE);
        }

        shareVkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(UserData.vkToken() == null) {
                    C.event("Share menu", "repost to VK", "login to repost");
                    // Remembered so the login flow can later call repostAction on this very menu.
                    menuForLogin = ShareMenu.this;
                    VkConnector.login(fragment.getActivity(), 10600);
                } else {
                    // Without both ids there is nothing to repost; the click then does nothing and
                    // the menu stays open.
                    if(item.source_id == null || item.post_id==null) {
                        return;
                    }
                    C.event("Share menu", "repost to VK");
                    repostAction();
                }
            }
        });
    }

    /**
     * The post text as the post shows it: link marks and HTML markup stripped. item.text must not
     * be null.
     */
    private String postText() {
        // The text returned by crSpannable is flattened to a String and parsed again as HTML, so
        // any markup it contains comes back as plain text.
        return Html.fromHtml(VkWallPostCell.crSpannable(getContext(), item.text, false).second.toString()).toString();
    }

    /**
     * Clears the pending-login reference and hides the menu before the request is sent; the result
     * is reported only through a toast, and failures are also logged to Crashlytics.
     */
    public void repostAction() {
        menuForLogin = null;
        hide();

        VkNetworking.repost(item.source_id, item.post_id, new SuccessResult<Void>() {
            public void success(Void aVoid) {
                C.showToast(R.string.Post_is_on_the_wall);
            }
        }, new ErrorResult() {
            public void error(RequestError error) {
                C.showToast(R.string.Unable_to_repost);
                Crashlytics.logException(error);
            }
        });

    }

    private String postLink() {
        // Both the copied link and the browser, e-mail and SMS actions use this link built from
        // item.combinedId.
        return "http://newsapp.example/mint/?id="+item.combinedId;
    }

    /**
     * Composes an HTML body around the post link and attaches the item's images that
     * C.saveItemImages wrote as regular files; an empty list is passed as null instead.
     */
    public void sendEmail() {
        String postLink = postLink();
        String subject = fragment.getString(R.string.i_like_it);
        String text = "Посмотри —  <a href=\"" + postLink + "\">"+ postLink +"</a>" +
                "<br/><br/>Лучшие новости в Мяте — <a href=\"http://newsapp.example\">скачать бесплатно</a>" +
                "<br/>";

        ArrayList<Uri> attachments = new ArrayList<Uri>();
        List<File> files = C.saveItemImages(item, cell);
        for(File f : files) {
            if(f.isFile()) attachments.add(Uri.fromFile(f));
        }

        // Opening a chooser lets the user pick the mail app instead of relying on a default one.
        fragment.startActivity(Intent.createChooser(C.sendEmailIntent(null, subject, text, (attachments.isEmpty() ? null : attachments)), "Отправить Email"));
        hide();
    }

    public void sendSms() {
        Intent intent = createSmsIntent();
        fragment.startActivity(intent);
        hide();
    }

    private Intent createSmsIntent() {
        // An ACTION_VIEW intent with the SMS MIME type carries the prefilled body in the sms_body
        // extra; canSendSms resolves this same intent.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.putExtra("sms_body", fragment.getString(R.string.i_like_it)+" - "+postLink());
        sendIntent.setType("vnd.android-dir/mms-sms");
        return sendIntent;
    }

    private boolean canSendSms() {
        // Only activities matching the default category are counted, which is what startActivity
        // would pick from.
        List<ResolveInfo> infoList = fragment.getActivity().getPackageManager().queryIntentActivities(createSmsIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        return infoList.size()>0;
    }

    public void hide() {
        // The fragment owns the panel's visibility, so removal is left to it.
        fragment.hideShareView();
    }


}
