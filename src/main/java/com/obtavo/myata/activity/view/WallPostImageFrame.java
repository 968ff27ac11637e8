/*
 * Plain holder of an image's size, URL and layout; -1 means unset.
 */
package com.obtavo.myata.activity.view;

public class WallPostImageFrame {
    public int width=-1;
    public int height=-1;
    public String image_url=null;
    public int layout;
}
