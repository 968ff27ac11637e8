/*
 * Shows a VK captcha image, lets the user type the answer, and then either resumes or fails the
 * request that hit the captcha. runCaptchaActivity passes the request to C under the error's
 * captcha_sid and starts this screen with the error as an extra, and both click handlers later
 * look the request up by that same sid. Sending attaches captcha_sid and the trimmed captcha_key
 * and repeats the request, while cancelling hands the original error to the request's error
 * callback. Both paths close the screen.
 */
package com.obtavo.myata.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.obtavo.myata.R;
import com.obtavo.myata.db.domain.response.VkError;
import com.obtavo.myata.util.C;
import com.obtavo.myata.util.RUtils;
import com.obtavo.myata.util.VkR;

public class CaptchaActivity extends AnalyzedActivity {

    /**
     * Holds the captcha's sid and image URL. It is written to the saved state so that a recreated
     * screen can rebuild its views.
     */
    private VkError vkError;

    private ImageView captchaImage;
    private Button sendCode, cancelCaptcha;
    private EditText enterCode;
    private AQuery aq;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.captcha);
        // A screen recreated after a rotation reads the error from its saved state, because the
        // extra was removed from the intent on the first creation.
        if (savedInstanceState != null && savedInstanceState.containsKey("captcha_error")) {
            vkError = (VkError) savedInstanceState.getSerializable("captcha_error");
            initViews();
        } else if (getIntent() != null && getIntent().hasExtra("captcha_error")) {
            vkError = (VkError) getIntent().getSerializableExtra("captcha_error");
            getIntent().removeExtra("captcha_error");
            initViews();
        } else {
            // With no error from either source there is nothing to show, so the screen closes at
            // once.
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("captcha_error", vkError);
    }

    private void initViews() {
        aq = new AQuery(this);

        captchaImage = (ImageView) findViewById(R.id.captchaImage);
        sendCode = (Button) findViewById(R.id.sendCaptcha);
        cancelCaptcha = (Button) findViewById(R.id.cancelCaptcha);
        enterCode = (EditText) findViewById(R.id.enterCode);

        // Both caching flags are false, so the captcha image is downloaded each time instead of
        // being read from AQuery's memory or file cache.
        aq.id(captchaImage).image(vkError.captcha_img, false, false);
        sendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field makes the button do nothing, and the screen stays open.
                if (enterCode.getText().length() > 0) {
                    VkR request = (VkR) C.getRequest(vkError.captcha_sid);
                    // If no request is found under this sid, the screen still closes without
                    // retrying anything.
                    if (request != null) {
                        request.postParam("captcha_sid", vkError.captcha_sid);
                        request.postParam("captcha_key", enterCode.getText().toString().trim());
                        request.repeatRequest();
                    }

                    // Any failure while hiding the keyboard is swallowed so that finish() still
                    // runs.
                    try {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(enterCode.getWindowToken(), 0);
                    } catch (Exception ignoredEx) { }

                    finish();
                }
            }
        });

        cancelCaptcha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VkR request = (VkR) C.getRequest(vkError.captcha_sid);
                if (request != null) {
                    request.getErrorCallback().error(vkError);
                }
                finish();
            }
        });
    }

    public static void runCaptchaActivity(RUtils request, VkError error) {
        Context appContext = C.context;
        // With no context, nothing is registered and no screen opens, and this method calls none
        // of the request's callbacks.
        if (appContext != null) {
            C.addRequest(error.captcha_sid, request);
            Intent intent = new Intent(appContext, CaptchaActivity.class);
            intent.putExtra("captcha_error", error);
            // Starting an activity from a context that is not an activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }
    }
}
