/*
 * Holds one photo record whose size URLs can arrive under two naming schemes: the src* fields and
 * the photo_NNN fields. Each private getter merges one pair, preferring the src* value and falling
 * back to its photo_NNN partner. Three public methods then pick a URL for small, middle or best
 * display from these merged values, each in its own order. Outside code writes the record through
 * the setters and reads back only width, height and the three chosen URLs.
 */
package com.obtavo.myata.db.domain.vk;

public class VkPhoto {
    private Long pid;
    private Long aid;
    private String text;
    private Long created;
    private String access_key;
    private Long owner_id;
    private Long user_id;
    private Integer width;
    private Integer height;
    private String photo_130;
    private String photo_604;
    private String photo_75;
    private String photo_807;
    private String photo_1280;
    private String photo_2560;
    private String src;
    private String src_big;
    private String src_small;
    private String src_xbig;
    private String src_xxbig;
    private String src_xxxbig;


    /**
     * Tries src, big, xbig, xxbig and xxxbig in that order, and only then small. For example, with
     * only src_small and photo_604 set, getSrc is null and getSrc_big yields photo_604, so that is
     * returned. The result is null when every pair is null.
     */
    public String getSmallPhotoUrl() {
        if (getSrc() != null) {
            return getSrc();
        } else if (getSrc_big() != null) {
            return getSrc_big();
        } else if (getSrc_xbig() != null) {
            return getSrc_xbig();
        } else if (getSrc_xxbig() != null) {
            return getSrc_xxbig();
        } else if (getSrc_xxxbig() != null) {
            return getSrc_xxxbig();
        } else {
            return getSrc_small();
        }
    }


    /**
     * Starts at the big size, climbs through the larger sizes, then falls back to src and finally
     * small. With only photo_130 and photo_75 set, it returns photo_130.
     */
    public String getMiddlePhotoUrl() {
        if (getSrc_big() != null) {
            return getSrc_big();
        } else if (getSrc_xbig() != null) {
            return getSrc_xbig();
        } else if (getSrc_xxbig() != null) {
            return getSrc_xxbig();
        } else if (getSrc_xxxbig() != null) {
            return getSrc_xxxbig();
        } else if (getSrc() != null) {
            return getSrc();
        } else {
            return getSrc_small();
        }
    }

    /**
     * Prefers xxbig, then xbig, before xxxbig, so the largest size is not the first choice. For
     * example, with photo_807 and photo_2560 both set, it returns photo_807. After that it tries
     * big, src and small.
     */
    public String getBestPhotoUrl() {
        if (getSrc_xxbig() != null) {
            return getSrc_xxbig();
        } else if (getSrc_xbig() != null) {
            return getSrc_xbig();
        } else if (getSrc_xxxbig() != null) {
            return getSrc_xxxbig();
        } else if (getSrc_big() != null) {
            return getSrc_big();
        } else if (getSrc() != null) {
            return getSrc();
        } else {
            return getSrc_small();
        }
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    /**
     * A non-null src always wins, even when photo_130 is also set. The other five getters follow
     * the same pattern for their pairs.
     */
    private String getSrc() {
        return src != null ? src : photo_130;
    }

    private String getSrc_big() {
        return src_big != null ? src_big : photo_604;
    }

    private String getSrc_small() {
        return src_small != null ? src_small : photo_75;
    }

    private String getSrc_xbig() {
        return src_xbig != null ? src_xbig : photo_807;
    }

    private String getSrc_xxbig() {
        return src_xxbig != null ? src_xxbig : photo_1280;
    }

    private String getSrc_xxxbig() {
        return src_xxxbig != null ? src_xxxbig : photo_2560;
    }

    public void setPid(Long pid) {
        this.pid = pid;
    }

    public void setAid(Long aid) {
        this.aid = aid;
    }

    public void setOwner_id(Long owner_id) {
        this.owner_id = owner_id;
    }

    public void setUser_id(Long user_id) {
        this.user_id = user_id;
    }

    public void setPhoto_130(String photo_130) {
        this.photo_130 = photo_130;
    }

    public void setPhoto_604(String photo_604) {
        this.photo_604 = photo_604;
    }

    public void setPhoto_75(String photo_75) {
        this.photo_75 = photo_75;
    }

    public void setPhoto_807(String photo_807) {
        this.photo_807 = photo_807;
    }

    public void setPhoto_1280(String photo_1280) {
        this.photo_1280 = photo_1280;
    }

    public void setPhoto_2560(String photo_2560) {
        this.photo_2560 = photo_2560;
    }

    /**
     * The src* setters and the photo_NNN setters store into independent fields. Setting src back
     * to null makes getSrc fall back to photo_130 again.
     */
    public void setSrc(String src) {
        this.src = src;
    }

    public void setSrc_big(String src_big) {
        this.src_big = src_big;
    }

    public void setSrc_small(String src_small) {
        this.src_small = src_small;
    }

    public void setSrc_xbig(String src_xbig) {
        this.src_xbig = src_xbig;
    }

    public void setSrc_xxbig(String src_xxbig) {
        this.src_xxbig = src_xxbig;
    }

    public void setSrc_xxxbig(String src_xxxbig) {
        this.src_xxxbig = src_xxxbig;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAccess_key(String access_key) {
        this.access_key = access_key;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public void setCreated(Long created) {
        this.created = created;
    }
}
