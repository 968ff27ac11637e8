/*
 * Holds one video record with three optional preview image URLs. Three getters each choose one of
 * them for a desired size and fall back through the other two.
 */
package com.obtavo.myata.db.domain.vk;

public class VkVideo {
    public Long vid;
    public Long owner_id;
    public Long date;
    public Long views;
    public Integer duration;
    public String title;

    public String image;
    public String imageBig;
    public String imageSmall;

    public String player;
    public String access_key;

    public VkVideo() {}

    public VkVideo(Integer num) {}

    /**
     * Order is imageSmall, image, imageBig. This getter and the two below return null only when
     * all three URLs are null.
     */
    public String getSmallImage() {
        if (imageSmall != null){
            return imageSmall;
        } else if (image != null) {
            return image;
        } else if (imageBig != null) {
            return imageBig;
        }
        return null;
    }

    public String getMiddleImage() {

        if (image != null) {
            return image;
        } else if (imageBig != null) {
            return imageBig;
        } else if (imageSmall != null){
            return imageSmall;
        }
        return null;
    }

    public String getFullImage() {
        if (imageBig != null) {
            return imageBig;
        } else if (image != null) {
            return image;
        } else if (imageSmall != null){
            return imageSmall;
        }
        return null;
    }

}
