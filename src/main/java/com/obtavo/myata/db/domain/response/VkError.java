/*
 * Error details from VK: the code, the message, the request parameters, captcha data and a
 * validation flag. As a RequestError subclass, it can also be carried by RequestErrorException.
 * Compare error_code against the two constants.
 */
package com.obtavo.myata.db.domain.response;

import java.util.List;

public class VkError extends RequestError {
    public static final int AUTHORIZATION_FAILED = 5;

    public static final int CAPTCHA_NEEDED = 14;

    public int error_code;
    public String error_msg;
    public List<VkRequestParam> request_params;
    public String captcha_sid;
    public String captcha_img;
    public Boolean need_validation;
}
