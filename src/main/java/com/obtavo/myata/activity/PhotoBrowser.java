/*
 * A full-screen photo pager Activity. It takes a list of image URLs, two ids and a start position
 * from the Intent extras, and shows the images in a GalleryViewPager through a
 * NetworkImagePagerAdapter. Tapping an image or pressing the menu key slides a header bar in or
 * out; barsShown and barsAnimating coordinate this across taps, the menu key and swipes. Dragging
 * the wrapper vertically moves the pager and fades the black background, and letting go past a
 * sixth of the screen height animates it away and finishes the Activity. The header buttons and
 * the options menu copy the current link, save the current bitmap once storage permission is
 * granted, share it, e-mail it or send it by SMS.
 */
package com.obtavo.myata.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.obtavo.myata.R;
import com.obtavo.myata.util.C;
import com.obtavo.myata.util.UserData;
import com.obtavo.myata.view.gallery.VerticalSwipeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.GalleryWidget.NetworkImagePagerAdapter;
import ru.truba.touchgallery.TouchView.OnImageViewScaleListener;

public class PhotoBrowser extends AnalyzedActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
  /**
   * Image URLs from the "photos" extra, indexed by the pager's current item in getImageLink, so
   * their order must match the adapter's pages.
   */
  private List<String> photos;
  private NetworkImagePagerAdapter pagerAdapter;
  private GalleryViewPager mViewPager;
  /**
   * True while the header sits at topMargin 0. Only onAnimationEnd flips it, so it changes after
   * the slide finishes, not when it starts.
   */
  private boolean barsShown = false;
  /**
   * Set true when a header animation starts and false when it ends. startMenuBarsAnimation ignores
   * calls while it is true, so rapid taps cannot stack slides.
   */
  private boolean barsAnimating = false;
  /**
   * Header height in pixels, used both as the slide distance and for the hidden top margin.
   */
  private float actionbarHeight;
  private View headerBar;
  private long sourceId;
  private long postId;
  private FrameLayout mainLayout;
  private VerticalSwipeLayout wrapper;
  private View hintView;
  /**
   * True only while hintView is attached to mainLayout. The touch-down callback checks it so the
   * hint is removed once.
   */
  private boolean hintVisible;
  /** Id to identify a write to external storage permission request. */
  private static final int WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSIONS = 0;

  /**
   * Clamps negatives to zero, e.g. -5 gives 0 and 7 gives 7.
   */
  private int zeroIfNegative(int n) {
    return n < 0 ? 0 : n;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.photo_browser);

    Intent i = getIntent();
    // Both ids default to 1 when the extra is absent and are used only to build photoFileName.
    sourceId = i.getLongExtra("source_id",1);
    postId = i.getLongExtra("post_id",1);
    photos = i.getStringArrayListExtra("photos");

    final OnClickListener menuBarsListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        startMenuBarsAnimation();
      }
    };

    wrapper = (VerticalSwipeLayout) findViewById(R.id.wrapper);
    // The scale callback enables the vertical swipe only at scale exactly 1, so dragging a zoomed
    // image pans it instead of starting a dismiss.
    pagerAdapter = new NetworkImagePagerAdapter(this, photos, menuBarsListener, new OnImageViewScaleListener() {
      @Override
      public void onScale(float scale) {
        wrapper.setSwipeEnabled(scale == 1d);
      }
    });

    mViewPager = (GalleryViewPager) findViewById(R.id.viewer);
    // Keeps three pages loaded on each side of the current one, so neighbouring images are usually
    // ready when swiped to.
    mViewPager.setOffscreenPageLimit(3);
    mViewPager.setAdapter(pagerAdapter);
    mViewPager.setCurrentItem(i.getIntExtra("startPosition", 0));

    wrapper.setFocusable(true);

    headerBar = findViewById(R.id.header_bar);
    mainLayout = (FrameLayout)findViewById(R.id.mainLayout);

    wrapper.setOnTouchListener(new VerticalSwipeListener());
    // The first touch anywhere removes the hint and records in UserData that it was shown, so
    // showHint is not called on later launches.
    wrapper.setTouchDownCallback(new VerticalSwipeLayout.OnTouchDownCallback() {
      @Override
      public void onTouchDown() {
        if(hintVisible) {
          hintVisible = false;
          UserData.setPhotoBrowserHintIsShown();
          mainLayout.removeView(hintView);
        }
      }
    });

    findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    findViewById(R.id.save_btn).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        prepareSavePhoto();
      }
    });

    findViewById(R.id.copy_btn).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        C.copyToClipboard(getImageLink());
        Toast.makeText(PhotoBrowser.this, R.string.Link_copied, Toast.LENGTH_LONG).show();
      }
    });

    findViewById(R.id.share_btn).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Writes the current bitmap as a JPEG at quality 100 into the temp directory, under
        // photoFileName. A file that already exists is reused, so sharing the same page again
        // skips encoding. If the bitmap is still null, no file is written.
        File temp = C.tempDir();
        File tempFile = null;
        if(temp != null){
          tempFile = new File(temp, photoFileName());
          if(!tempFile.exists()) {
            try {
              Bitmap b = currentBitmap();
              if (b != null){
                FileOutputStream out = new FileOutputStream(tempFile);
                b.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
              }
            } catch (IOException e) {
              // A partly written file would be attached and reused by later shares.
              tempFile.delete();
            }
          }
        }

        final String title=getString(R.string.i_like_it);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The text is an HTML Spanned, so the image link is sent as a clickable anchor and also as
        // visible text.
        shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("Посмотри — "
            + " <a href=\"" + getImageLink() + "\">" + getImageLink() + "</a><br/>" +
            "<br/>Лучшие новости в Мяте — " +
            "<a href=\"http://newsapp.example\">скачать бесплатно</a><br/>"));
        if(tempFile != null) {
          String imagepath = tempFile.getAbsolutePath();
          File fileWithinMyDir = new File(imagepath);
          // Attaches the stream only if the file is really on disk, because the write may have
          // been skipped for a null bitmap or deleted after an IOException.
          if(fileWithinMyDir.exists()) {
            try {
              Uri uri = Uri.fromFile(fileWithinMyDir);
              shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            } catch(Exception e){}
          }
        }
        startActivity(Intent.createChooser(shareIntent, "Поделиться"));
      }
    });

    // actionbarHeight must be read before hideHeader, which uses it to place the bar just off
    // screen at start.
    actionbarHeight = getResources().getDimension(R.dimen.abc_action_bar_default_height);
    headerBar.setDrawingCacheEnabled(true);
    hideHeader();

    if(!UserData.photoBrowserHintIsShown()){
      showHint();
    }

    mainLayout.setBackgroundColor(getResources().getColor(android.R.color.black));
  }

  private void showHint() {
    hintView = C.inflate(this, R.layout.photo_browser_hint, null);
    mainLayout.addView(hintView);
    hintVisible = true;
  }

  /**
   * Saves at once when write permission is held. Otherwise it only starts the request, and
   * savePhoto runs later from onRequestPermissionsResult if the user grants it.
   */
  private void prepareSavePhoto(){
    // Check if the WRITE_EXTERNAL_STORAGE permission is already available.
    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
      savePhoto();
    } else {
      // WRITE_EXTERNAL_STORAGE permission is not granted yet.
      requestPermissions();
    }
  }

  /**
   * Reports failure and returns early if there is no photos directory or the image has no bitmap
   * yet. The name is a second-resolution timestamp plus photoFileName, so saving the same page
   * twice in different seconds creates separate files. The media scan makes the new file visible
   * to gallery apps, and any write error shows the same failure toast and is logged.
   */
  private void savePhoto(){
    File dir = C.photosDir();
    if(dir == null){
      Toast.makeText(PhotoBrowser.this, R.string.unable_to_save_photo, Toast.LENGTH_LONG).show();
      return;
    }

    Bitmap b = currentBitmap();
    if(b == null){
      Toast.makeText(PhotoBrowser.this, R.string.unable_to_save_photo, Toast.LENGTH_LONG).show();
      return;
    }

    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
    try {
      File file = new File(dir, s.format(new Date()) + "_" + photoFileName());
      FileOutputStream out = new FileOutputStream(file);
      b.compress(Bitmap.CompressFormat.JPEG, 100, out);
      out.flush();
      out.close();
      MediaScannerConnection.scanFile(this, new String[] {file.getAbsolutePath()}, null, null);
      Toast.makeText(PhotoBrowser.this, R.string.Saved_to_album, Toast.LENGTH_LONG).show();
    } catch (Exception e) {
      Toast.makeText(PhotoBrowser.this, R.string.unable_to_save_photo, Toast.LENGTH_LONG).show();
      Crashlytics.logException(new RuntimeException("Unable to save photo", e));
    }
  }

  /**
   * Clears any finished animation first because setFillAfter leaves the translation applied; after
   * that the margin alone positions the bar. A margin of -height+1 leaves one pixel row inside the
   * frame, and INVISIBLE hides even that.
   */
  private void hideHeader() {
    headerBar.clearAnimation();
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)headerBar.getLayoutParams();
    params.topMargin = -(int)actionbarHeight + 1;
    headerBar.setLayoutParams(params);
    headerBar.setVisibility(View.INVISIBLE);
  }

  /**
   * Visibility is not set here; startMenuBarsAnimation already made the bar VISIBLE when the slide
   * began.
   */
  private void showHeader() {
    headerBar.clearAnimation();
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)headerBar.getLayoutParams();
    params.topMargin = 0;
    headerBar.setLayoutParams(params);
  }

  /**
   * Starts an animation to show/hide the menuBars with consideration to the current
   * menuBars state.
   */
  private void startMenuBarsAnimation() {
    // From the hidden margin the bar moves down by the full height; from margin 0 it moves up by
    // height-1, matching hideHeader's margin. On end the translation is replaced by the equivalent
    // margin.
    if(!barsAnimating){
      Animation a;
      if(!barsShown){
        a = new TranslateAnimation(0, 0, 0, actionbarHeight);
      } else {
        a = new TranslateAnimation(0, 0, 0, -actionbarHeight+1);
      }
      a.setFillAfter(true);
      a.setAnimationListener(new AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
          barsAnimating = true;
        }
        @Override
        public void onAnimationRepeat(Animation animation) {}
        @Override
        public void onAnimationEnd(Animation animation) {
          barsAnimating = false;
          barsShown = !barsShown;
          if(barsShown)
            showHeader();
          else
            hideHeader();
        }
      });
      a.setDuration(300);
      headerBar.clearAnimation();
      headerBar.startAnimation(a);

      // Made visible at the start so the bar is seen while it slides in; hideHeader restores
      // INVISIBLE after a hide.
      headerBar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The SMS item is removed when no installed activity resolves the SMS intent.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.photo_menu, menu);
    if (!canSendSms()) {
      menu.removeItem(R.id.sendSms);
    }
    return true;
  }

  /**
   * Returns true for every item, including unknown ids.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.copyLink:
        C.copyToClipboard(getImageLink());
        Toast.makeText(this, R.string.Link_copied, Toast.LENGTH_LONG).show();
        break;
      case R.id.savePhoto:
        prepareSavePhoto();
        break;
      case R.id.sendSms:
        sendSms();
        break;
      case R.id.sendEmail:
        sendEmail();
        break;
      default:
        break;
    }
    return true;
  }

  /**
   * The menu key toggles the header instead of taking the default handling; other keys go to the
   * superclass.
   */
  public boolean onKeyDown(int keycode, KeyEvent e) {
    switch(keycode) {
      case KeyEvent.KEYCODE_MENU:
        startMenuBarsAnimation();
        return true;
      default:
        return super.onKeyDown(keycode, e);
    }
  }

  /**
   * Reads the drawable of the pager's current view. It returns null while that view has no
   * drawable, e.g. before the image has loaded, and callers show a failure or skip the attachment
   * in that case.
   */
  private Bitmap currentBitmap(){
    BitmapDrawable bi = (BitmapDrawable)mViewPager.mCurrentView.getDrawable();
    return bi != null ? bi.getBitmap() : null;
  }

  /**
   * The sourceId is negated, e.g. sourceId 25, postId 7 on page 2 gives "-25_7_2.jpg". Share and
   * e-mail use this name as a cache key in the temp directory.
   */
  private String photoFileName(){
    return (-sourceId) + "_" + postId + "_" + (mViewPager.getCurrentItem()) + ".jpg";
  }

  private String getImageLink(){
    return photos.get(mViewPager.getCurrentItem());
  }

  public void sendSms() {
    Intent se = createSmsIntent();
    startActivity(se);
  }

  /**
   * canSendSms queries this same intent, so the SMS menu item appears only when this exact intent
   * resolves.
   */
  private Intent createSmsIntent() {
    Intent se = new Intent(Intent.ACTION_VIEW);
    se.putExtra("sms_body", getString(R.string.i_like_it) + " - " + getImageLink());
    se.setType("vnd.android-dir/mms-sms");
    return se;
  }

  /**
   * Looks up the platform's status_bar_height dimen by name and returns 0 if the identifier is not
   * found.
   */
  public int getStatusBarHeight() {
    int result = 0;
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  private boolean canSendSms(){
    PackageManager packageManager = getPackageManager();
    List<ResolveInfo> activities = packageManager.queryIntentActivities(createSmsIntent(), PackageManager.MATCH_DEFAULT_ONLY);
    return activities.size() > 0;
  }

  /**
   * The body repeats the share text. The attachment uses the same temp-file logic as sharing, so a
   * file written by either action is reused by the other.
   */
  public void sendEmail() {
    String body = "Посмотри — "
        + " <a href=\"" + getImageLink() + "\">" + getImageLink() + "</a><br/>" +
        "<br/>Лучшие новости в Мяте — " +
        "<a href=\"http://newsapp.example\">скачать бесплатно</a><br/>";

    ArrayList<Uri> attachments = new ArrayList<>();
    File temp = C.tempDir();
    if(temp != null){
      File tempFile = new File(temp, photoFileName());
      if(!tempFile.exists()){
        try {
          Bitmap b = currentBitmap();
          if(b != null){
            FileOutputStream out = new FileOutputStream(tempFile);
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
          }
        } catch (IOException e) {
          tempFile.delete();
        }
      }
      // Attach the photo also when it was written by an earlier share or e-mail
      if(tempFile.exists()){
        attachments.add(Uri.fromFile(tempFile));
      }
    }

    String postSubject = getString(R.string.i_like_it);
    // An empty attachment list is passed as null.
    Intent intent = C.sendEmailIntent(null, postSubject, body, attachments.isEmpty() ? null : attachments);
    startActivity(Intent.createChooser(intent, "Отправить Email"));
  }

  /**
   * When the system says a rationale should be shown, the request is made only after the user taps
   * the snackbar action. Otherwise the system dialog is shown directly.
   */
  private void requestPermissions() {
    // Permission has not been granted and must be requested.
    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      // Provide an additional rationale to the user if the permission was not granted
      // and the user would benefit from additional context for the use of the permission.
      // Display a SnackBar with a button to request the missing permission.
      Snackbar sb = Snackbar
          .make(findViewById(android.R.id.content),
              R.string.request_permission_rationale, Snackbar.LENGTH_INDEFINITE);
      configureSnackBar(sb);
      sb.setAction(R.string.request_permission_action, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          ActivityCompat
              .requestPermissions(PhotoBrowser.this, new String[]{
                      Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSIONS);
        }
      })
          .show();

    } else {
      // Storage permission has not been granted yet. Request it directly.
      ActivityCompat
          .requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSIONS);
    }
  }

  /**
   * grantResults can be empty when the request is interrupted, so length is checked before reading
   * the first entry. Denial shows a snackbar whose action opens this app's details screen in
   * system settings.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSIONS) {
      // Request for storage permission.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // Permission granted.
        savePhoto();
      } else {
        // Permission request was denied.
        Snackbar sb = Snackbar
            .make(findViewById(android.R.id.content),
                R.string.permission_available_from_settings, Snackbar.LENGTH_INDEFINITE);
        configureSnackBar(sb);
        sb.setAction(R.string.request_permission_action, new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The "package:" URI points the settings screen at this application.
            intent.setData(Uri.parse("package:"+getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
          }
        })
            .show();
      }
    }
  }

  /**
   * Allows up to five lines so long permission texts are not cut off. Any lookup or cast failure
   * is ignored and the snackbar keeps its default layout.
   */
  private void configureSnackBar(@NonNull Snackbar sb) {
    try {
      View sbv = sb.getView();
      TextView tv = (TextView)sbv.findViewById(R.id.snackbar_text);
      tv.setMaxLines(5);
    } catch (Exception e){

    }
  }

  /**
   * Drag-to-dismiss: moves the wrapper by changing its top margin, fades the black background with
   * distance, and on release either animates off and finishes or snaps back.
   */
  public class VerticalSwipeListener implements View.OnTouchListener {

    /**
     * Integer.MIN_VALUE marks that no start point is recorded. A MOVE without a preceding DOWN
     * takes its own position as the start.
     */
    int startY = Integer.MIN_VALUE;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)wrapper.getLayoutParams();
      switch(event.getAction()){
        case MotionEvent.ACTION_DOWN:
          startY = (int)event.getRawY();
          break;
        case MotionEvent.ACTION_UP:
          startY = Integer.MIN_VALUE;
          int startTopMargin = params.topMargin;
          // Dismisses when the drag is more than a sixth of the screen, e.g. with a height of 1200
          // it needs more than 200 px either way.
          if(Math.abs(startTopMargin) > C.height() / 6) {
            final boolean translateUp = params.topMargin < 0;
            final int initialIndent = params.topMargin;
            Animation a = new Animation(){
              @Override
              protected void applyTransformation(float interpolatedTime, Transformation t) {
                if( translateUp ){
                  // Interpolates linearly from the release margin to a full screen height off,
                  // e.g. initial -300 and height 1200 at t=0.5 gives -600-150 = -750.
                  params.topMargin = (int) (-C.height()*interpolatedTime + initialIndent*(1-interpolatedTime));
                }else{
                  params.topMargin = (int) (C.height()*interpolatedTime + initialIndent*(1-interpolatedTime));
                }
                // Alpha is 255*(1-min(1,|2*margin/height|)); margin 300 with height 1200 gives 0.5
                // and alpha 127, and the background is fully transparent once the drag reaches
                // half the screen.
                int bgColor = Color.argb((int)(255*(1-Math.min(1, Math.abs(2*(double)params.topMargin/(double)C.height())))), 0, 0, 0);
                mainLayout.setBackgroundColor(bgColor);
                wrapper.setLayoutParams(params);
              }
            };
            a.setAnimationListener(new Animation.AnimationListener() {
              @Override
              public void onAnimationStart(Animation animation) {}
              @Override
              public void onAnimationRepeat(Animation animation) {}
              @Override
              public void onAnimationEnd(Animation animation) {
                // Clears the background before finish so no black frame shows during the exit.
                mainLayout.setBackgroundColor(Color.argb(0,0,0,0));
                finish();
              }
            });
            a.setDuration(300);
            wrapper.startAnimation(a);
          } else {
            Animation a = new Animation(){
              @Override
              protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Each frame scales the already-reduced margin by 1-t, so it shrinks faster than
                // linearly and reaches exactly 0 at t=1.
                params.topMargin = (int) (params.topMargin * (1 - interpolatedTime));
                int bgColor = Color.argb((int)(255*(1-Math.min(1, Math.abs(2*(double)params.topMargin/(double)C.height())))), 0, 0, 0);
                mainLayout.setBackgroundColor(bgColor);
                wrapper.setLayoutParams(params);
              }
            };
            a.setDuration(200);
            wrapper.startAnimation(a);
          }
          break;
        case MotionEvent.ACTION_MOVE:
          int y1 = (int)event.getRawY();
          if(startY == Integer.MIN_VALUE) {
            startY = y1;
          } else {
            // The margin follows the finger's offset from the start point, so both upward and
            // downward drags work.
            params.topMargin = y1 - startY;
            int bgColor = Color.argb((int)(255*(1-Math.min(1, Math.abs(2*(double)params.topMargin/(double)C.height())))), 0, 0, 0);
            mainLayout.setBackgroundColor(bgColor);
            // An open header is slid away as soon as a drag moves the image.
            if(barsShown){
              startMenuBarsAnimation();
            }
            wrapper.setLayoutParams(params);
          }
          break;
      }
      // Consuming every event keeps the wrapper receiving the rest of the gesture.
      return true;
    }
  }

}
