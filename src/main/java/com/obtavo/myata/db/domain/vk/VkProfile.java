package com.obtavo.myata.db.domain.vk;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A VK user as users.get returns it with the fields the app asks for. UserData keeps it as JSON,
 * so the public fields are what is stored; the image methods only pick among them.
 */
public class VkProfile {
    public Long id;
    public String first_name;
    public String last_name;
    public String screen_name;
    public String photo;
    public String photo_medium;
    public String photo_big;
    /**
     * "d.M.yyyy", or "d.M" when the user hides the year.
     */
    public String bdate;
    /**
     * Worked out from bdate by UserData.setVkProfile.
     */
    public String age;

    public Long getId() {
        return id;
    }

    public void setAge(String age) {
        this.age = age;
    }

    /**
     * First and last name; the screen name when both are empty.
     */
    public String nameToShow() {
        StringBuilder name = new StringBuilder();
        if (first_name != null) {
            name.append(first_name.trim());
        }
        if (last_name != null && last_name.trim().length() > 0) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(last_name.trim());
        }
        return name.length() > 0 ? name.toString() : screen_name;
    }

    /**
     * The small photos first, for the comment rows.
     */
    public String bestImageForComment() {
        if (photo_medium != null) {
            return photo_medium;
        } else if (photo != null) {
            return photo;
        }
        return photo_big;
    }

    /**
     * The largest photo first, for the main menu avatar and its blurred backdrop.
     */
    public String bestImageForAvatar() {
        if (photo_big != null) {
            return photo_big;
        } else if (photo_medium != null) {
            return photo_medium;
        }
        return photo;
    }

    /**
     * The image of the "my groups" rows; not stored.
     */
    @JsonIgnore
    public String getAvatar() {
        return bestImageForAvatar();
    }
}
