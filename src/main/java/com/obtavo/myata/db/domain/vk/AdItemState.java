/*
 * Holds one button title, image, action URL and browser flag.
 */
package com.obtavo.myata.db.domain.vk;

public class AdItemState {
    public String buttonTitle;
    public String buttonImage;
    public String actionUrl;
    public Boolean openInInternalBrowser;
}
