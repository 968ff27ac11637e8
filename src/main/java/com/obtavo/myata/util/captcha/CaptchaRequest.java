package com.obtavo.myata.util.captcha;

import com.obtavo.myata.activity.CaptchaActivity;
import com.obtavo.myata.db.domain.response.VkError;
import com.obtavo.myata.util.RUtils;

/**
 * A VK request that failed with "captcha needed" (error 14): CaptchaActivity asks for the code and
 * repeats the request with it.
 */
public class CaptchaRequest {

    public CaptchaRequest(RUtils request, VkError vkError) {
        CaptchaActivity.runCaptchaActivity(request, vkError);
    }
}
