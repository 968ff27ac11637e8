/*
 * Runs VK sign-in inside a WebView: it opens the OAuth authorize page, watches each redirect, and
 * on the blank.html redirect parses access_token and user_id, stores them through UserData,
 * fetches the profile with VkNetworking and finishes with result 1001, or 1002 on failure, echoing
 * the vk_login_code extra. When started by login(RUtils, VkError) with a captcha_error extra,
 * success instead replays the request handed to C.addRequest with the new token, and failure logs
 * out and returns to LoginActivity. logout() clears the SDK session, the stored token and the
 * WebView cookies.
 */
package com.obtavo.myata.util.vk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obtavo.myata.R;
import com.obtavo.myata.activity.LoginActivity;
import com.obtavo.myata.db.domain.response.RequestError;
import com.obtavo.myata.db.domain.response.VkError;
import com.obtavo.myata.db.domain.vk.VkProfile;
import com.obtavo.myata.net.ErrorResult;
import com.obtavo.myata.net.SuccessResult;
import com.obtavo.myata.net.VkNetworking;
import com.obtavo.myata.util.C;
import com.obtavo.myata.util.RUtils;
import com.obtavo.myata.util.UserData;
import com.obtavo.myata.util.VkR;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VkConnector extends Activity {
    /**
     * The greedy leading .* makes the group take the last access_token in the URL, and [^&]+ stops
     * at the next parameter, so ...#access_token=abc&expires_in=0 gives abc.
     */
    public final static Pattern ACCESS_TOKEN_PATTERN = Pattern.compile(".*access_token=([^&]+).*");
    public final static Pattern USER_ID_PATTERN = Pattern.compile(".*user_id=([^&]+).*");

    private ProgressBar progressBar;

    /**
     * Non-null only when started with a captcha_error extra; it switches success to replaying the
     * request and failure to a full logout.
     */
    private VkError vkError;
    /**
     * Echoed back in the result intents of handleSuccess and handleLoginError; -1 when the
     * starting intent carries no code.
     */
    private int code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vk_connector);

        final WebView vkWebView = (WebView) findViewById(R.id.vkWebView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        code = getIntent().getIntExtra("vk_login_code", -1);

        // здесь указывается id приложения
        vkWebView.loadUrl(System.getProperty("myata.vk.oauth_url", "https://oauth.vk.com/authorize") + "?client_id=YOUR_VK_APP_ID&display=mobile&response_type=token&scope=friends,video,offline,wall,groups&redirect_uri=http%3A%2F%2Foauth.vk.com%2Fblank.html");

        // The authorize URL loaded above takes its base from the myata.vk.oauth_url system
        // property when set, and redirects to oauth.vk.com/blank.html, the address isRedirectUrl
        // checks for.
        vkWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //логин отменили
                if (url.contains("error_description=User denied your request")) {
                    // Returning true keeps the WebView from loading the denial page.
                    onUserCancel();
                    return true;
                }
                //логин прошел успешно, получаем access_token и user_id
                else if (isRedirectUrl(url) && url.contains("access_token") && url.contains("user_id")){
                    try {
                        // получаем access_token
                        Matcher matcherAccessToken = ACCESS_TOKEN_PATTERN.matcher(url);
                        String accessToken = null;
                        // Because the pattern spans the whole URL, find() succeeds at most once,
                        // so the loop just takes that match if there is one.
                        while (matcherAccessToken.find()) {
                            accessToken = matcherAccessToken.group(1);
                        }
                        // получаем user_id
                        Matcher matcherUserId = USER_ID_PATTERN.matcher(url);
                        String userID = null;
                        while (matcherUserId.find()) {
                            userID = matcherUserId.group(1);
                        }
                        //если получили, то сохраняем
                        if (userID != null && accessToken != null) {
                            // A non-numeric user_id throws here and is caught below as a login
                            // error.
                            final Long uid = Long.valueOf(userID);
                            // The token is stored before the profile request and cleared again in
                            // the error callback if that request fails.
                            UserData.setVkToken(accessToken, uid);

                            VkNetworking.getUser(uid, new SuccessResult<VkProfile>() {
                                @Override
                                public void success(VkProfile result) {
                                    UserData.setVkProfile(result);
                                    handleSuccess();
                                }
                            }, new ErrorResult() {
                                @Override
                                public void error(RequestError error) {
                                    handleLoginError();
                                    UserData.setVkToken(null, null);
                                }
                            });
                        } else {
                            handleLoginError();
                        }
                        // Consumes the redirect so blank.html is not loaded; the catch path
                        // instead falls through to the default handling.
                        return true;
                    }catch (Exception ex){
                        handleLoginError();
                    }
                }
                //подтверждаем нежелание логиниться
                else if (url.contains("cancel=1") || url.contains("error=access_denied")) {
                    handleLoginError();
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // A captcha_error extra marks the flow started by login(RUtils, VkError).
        if (getIntent() != null && getIntent().hasExtra("captcha_error")){
            vkError = (VkError) getIntent().getSerializableExtra("captcha_error");
            if (vkError != null){
                AlertDialog.Builder builder;
                // The builder constructor that takes a theme needs API 11 (Honeycomb).
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    builder = new AlertDialog.Builder(this);
                } else {
                    builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                }

                // Not cancelable, so the user must choose: Cancel abandons sign-in through
                // onUserCancel, while OK only closes the dialog and leaves the login page open.
                builder.setCancelable(false)
                        .setMessage(R.string.vk_auth_error)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onUserCancel();
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lifecycle calls are forwarded to the VK SDK's UI helper.
        VKUIHelper.onDestroy(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        VKUIHelper.onResume(this);
    }

    private static boolean isRedirectUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("http".equals(scheme) || "https".equals(scheme))
                && "oauth.vk.com".equals(uri.getHost())
                && "/blank.html".equals(uri.getPath());
    }

    /**
     * In the captcha flow, cancelling logs out, sends the finish_activity broadcast and starts
     * LoginActivity with show_login_screen; otherwise it only finishes, setting no result.
     */
    private void onUserCancel(){
        if (vkError != null){
            logout();
            sendBroadcast(new Intent("com.obtavo.myata.finish_activity"));

            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("show_login_screen", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    /**
     * In the captcha flow the request passed to C.addRequest is fetched back by the same
     * captcha_sid, given the new token and repeated; in both cases the caller then gets 1001 with
     * its code.
     */
    private void handleSuccess(){
        if (vkError != null){
            final VkR request = (VkR) C.getRequest(vkError.captcha_sid);
            if (request != null){
                request.queryParam("access_token", UserData.vkToken());
                request.repeatRequest();
            }
        }

        Intent intent = new Intent();
        intent.putExtra("vk_login_code", code);
        setResult(1001, intent);
        finish();
    }

    /**
     * Without a captcha error the caller gets 1002 and its code; with one, the whole session is
     * dropped via onUserCancel.
     */
    private void handleLoginError(){
        if (vkError != null){
            onUserCancel();
        }else{
            Intent intent = new Intent();
            intent.putExtra("vk_login_code", code);
            setResult(1002, intent);
            finish();
        }
    }


    /**
     * Authorizes through VKSdk rather than this activity's WebView, and the code goes to C.sCode
     * instead of into an intent.
     */
    public static void login(Activity activity, int code){
        VKSdk.authorize(C.VK_SKOPE, true, false);
        C.sCode = code;
    }

    /**
     * Does nothing when C.context is null. The request is handed to C.addRequest under captcha_sid
     * so handleSuccess can look it up; code 10000 is echoed in the result, and NEW_TASK lets the
     * start succeed from a non-activity context.
     */
    public static void login(RUtils request, VkError vkError){//авторизация проиходит через WebView
        Context c = C.context;
        if (c != null){
            C.addRequest(vkError.captcha_sid, request);

            Intent intent = new Intent(c, VkConnector.class);
            intent.putExtra("captcha_error", vkError);
            intent.putExtra("vk_login_code", 10000);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(intent);
        }
    }

    /**
     * Removing all WebView cookies makes the next WebView login ask for credentials again; a
     * failure there is only printed, not thrown.
     */
    public static void logout(){
        VKSdk.logout();
        UserData.setVkToken(null, null);
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
