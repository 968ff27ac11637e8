/*
 * Builds requests to the VK API on top of RUtils. Each constructor prefixes the method name with
 * the API base URL, which the system property myata.vk.api_url can replace, and adds the stored
 * token as access_token. checkError also treats a JSON error object in the body as the request's
 * error, and onError sends authorization and captcha errors to their own flows while passing all
 * others to the base. repeatRequest re-runs the request with the same callbacks.
 */
package com.obtavo.myata.util;

import com.obtavo.myata.db.domain.response.RequestError;
import com.obtavo.myata.db.domain.response.VkError;
import com.obtavo.myata.db.domain.response.VkErrorResponse;
import com.obtavo.myata.net.ErrorResult;
import com.obtavo.myata.util.captcha.CaptchaRequest;
import com.obtavo.myata.util.vk.VkConnector;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.codehaus.jackson.type.TypeReference;

public class VkR<T> extends RUtils<T> {

    public static final String API_URL = "https://api.vk.com/method";

    /**
     * Becomes false once repeatRequest runs, so other code can tell a retry from the first
     * attempt.
     */
    private boolean isFirstCall = true;

    public VkR(String url, String method) {
        // The cast chooses the Class<T> constructor, since a bare null would match both it and the
        // TypeReference one.
        this(url, method, (Class<T>) null);
    }

    public VkR(String url) {
        this(url, (Class<T>) null);
    }

    public VkR(String method, TypeReference<T> type) {
        super(System.getProperty("myata.vk.api_url", API_URL) + method, type);
        setAccessToken();
    }

    public VkR(String method, String httpMethod, TypeReference<T> type) {
        super(System.getProperty("myata.vk.api_url", API_URL) + method, httpMethod, type);
        setAccessToken();
    }

    public VkR(String url, Class<T> cl) {
        super(System.getProperty("myata.vk.api_url", API_URL) + url, cl);
        setAccessToken();
    }

    public VkR(String url, String httpMethod, Class<T> cl) {
        super(System.getProperty("myata.vk.api_url", API_URL) + url, httpMethod, cl);
        setAccessToken();
    }

    private VkR<T> setAccessToken() {
        // The token is read when the request object is built, not when it executes.
        return queryParam("access_token", UserData.vkToken());
    }

    @Override
    public VkR<T> header(String field, String value) {
        return (VkR<T>) super.header(field, value);
    }

    @Override
    public VkR<T> queryParam(String name, Object value) {
        return (VkR<T>) super.queryParam(name, value);
    }

    @Override
    public VkR<T> postParam(String name, Object value) {
        return (VkR<T>) super.postParam(name, value);
    }

    @Override
    public VkR<T> body(Object body) {
        return (VkR<T>) super.body(body);
    }

    @Override
    public RequestError checkError(HttpResponse response) {
        RequestError error = super.checkError(response);
        if (error == null) {
            try {
                // The bytes are kept in responseBody because the entity's content stream is
                // consumed here.
                responseBody = IOUtils.readBytes(response.getEntity().getContent());
                VkErrorResponse err = objectMapper.readValue(responseBody, VkErrorResponse.class);
                // A response that passed the base check can still carry an error object; if
                // err.error is absent the result stays null, meaning no error.
                error = err != null && err.error != null ? err.error : null;
            } catch (IOException ex) {
                error = new RequestError(ex);
            }
        }
        return error;
    }

    @Override
    protected void onError(ErrorResult error) {
        if (requestError != null && requestError instanceof VkError) {
            // For these two codes super.onError is not called, so the caller's error callback does
            // not fire here.
            switch (((VkError) requestError).error_code) {
                // authorization failed
                case VkError.AUTHORIZATION_FAILED:
                    VkConnector.login(this, (VkError) requestError);
                    break;

                // captcha needed
                case VkError.CAPTCHA_NEEDED:
                    new CaptchaRequest(this, (VkError) requestError);
                    break;

                // any other VK error reaches the caller
                default:
                    super.onError(error);
                    break;

            }
        } else if (error != null) {
            super.onError(error);
        }
    }

    public void repeatRequest() {
        isFirstCall = false;
        // Errors from the earlier attempt are cleared so they are not taken as the outcome of the
        // new run.
        requestError = null;
        error = null;
        build(backgroundCallback, successCallback, errorCallback).execute();
    }

    public boolean isFirstCall() {
        return isFirstCall;
    }

    public ErrorResult getErrorCallback() {
        return errorCallback;
    }
}
