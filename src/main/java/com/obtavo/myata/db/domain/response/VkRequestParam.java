/*
 * Serializable pair of key and value strings for one request parameter listed in a VkError.
 */
package com.obtavo.myata.db.domain.response;

import java.io.Serializable;

public class VkRequestParam implements Serializable {
    public String key;
    public String value;
}
