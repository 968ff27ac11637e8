/*
 * Holds one community record read from JSON, with equality and hashing based only on the id, so
 * two records for the same community compare equal even when their other fields differ. bestImage
 * picks a single photo URL out of the several optional size fields.
 */
package com.obtavo.myata.db.domain.vk;

import org.codehaus.jackson.annotate.JsonProperty;

public class VkGroup {

    @JsonProperty("id")
    public Long id;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        VkGroup vkGroup = (VkGroup) o;

        // Two groups are equal when both ids are null or both ids are equal. For example, ids 42
        // and 42 match, and null and 42 do not.
        return !(id != null ? !id.equals(vkGroup.id) : vkGroup.id != null);

    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which stays consistent with equals treating two null ids as
        // equal.
        return id != null ? id.hashCode() : 0;
    }

    public String name;

    /**
     * Only the &amp; entity is decoded; a null name leaves the current value unchanged.
     */
    public void setName(String name) {
        if(name != null) {
            this.name = name.replace("&amp;", "&");
        }
    }

    public String screen_name;
    private String photo;
    private String photo_50;
    private String photo_100;
    private String photo_200;
    private String photo_medium;
    private String photo_big;
    private String photo_small;
    public Long members_count;
    public String type;
    public String link;
    public Boolean is_closed;

    /**
     * The preference order is photo_medium, photo, photo_big, photo_small, then photo_200,
     * photo_100, photo_50. The result is null only when all seven are null.
     */
    public String bestImage(){
        if(photo_medium != null ) return photo_medium;
        else if(photo != null) return photo;
        else if(photo_big != null) return photo_big;
        else if(photo_small != null) return photo_small;
        // This line is reached only when the first four fields are all null.
        if(photo_200 != null ) return photo_200;
        else if(photo_100!=null)return photo_100;
        else return photo_50;
    }

    public Boolean isShownInAp;

    /**
     * Индикатор, является ли сообщество избранным у пользователя.
     */
    public Boolean is_current;
    public Boolean is_admin;

    public Long parse_first_item_date;
    public Long parse_last_item_date;

    public String getPhoto_50() {
        return photo_50;
    }

    public void setPhoto_50(String photo_50) {
        this.photo_50 = photo_50;
    }

    public String getPhoto_100() {
        return photo_100;
    }

    public void setPhoto_100(String photo_100) {
        this.photo_100 = photo_100;
    }

    public String getPhoto_200() {
        return photo_200;
    }

    public void setPhoto_200(String photo_200) {
        this.photo_200 = photo_200;
    }
}
