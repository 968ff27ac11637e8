/*
 * Carries the data for one ad entry: app and developer names, a button with separate titles and
 * images for its normal and completed looks, ids, a height, a list of per-state button settings
 * and a browser flag. Every field is public and also has a getter and setter, so direct field
 * writes and setter calls change the same state with no checks or copying.
 */
package com.obtavo.myata.db.domain.vk;

import java.util.List;

public class AdItem {
    public String itemId;
    public String applicationName;
    public String developerName;
    public String buttonTitle;
    public String buttonImage;
    public String completedButtonTitle;
    public String completedButtonImage;
    public String applicationId;
    public String dateSubstitution;
    /**
     * Boxed numeric and flag fields start as null, so unboxing a getter result, as in a bare if on
     * getOpenInInternalBrowser, throws NullPointerException when the value was never set.
     */
    public Double buttonHeight;
    public Long groupId;

    /**
     * Each entry pairs a button title and image with an action URL and its own browser flag, as
     * laid out in AdItemState.
     */
    public List<AdItemState> adItemStates;
    public Boolean openInInternalBrowser;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public void setButtonTitle(String buttonTitle) {
        this.buttonTitle = buttonTitle;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getDeveloperName() {
        return developerName;
    }

    public void setDeveloperName(String developerName) {
        this.developerName = developerName;
    }

    public String getButtonImage() {
        return buttonImage;
    }

    public void setButtonImage(String buttonImage) {
        this.buttonImage = buttonImage;
    }

    public Double getButtonHeight() {
        return buttonHeight;
    }

    public void setButtonHeight(Double buttonHeight) {
        this.buttonHeight = buttonHeight;
    }

    public String getCompletedButtonImage() {
        return completedButtonImage;
    }

    public void setCompletedButtonImage(String completedButtonImage) {
        this.completedButtonImage = completedButtonImage;
    }

    public String getCompletedButtonTitle() {
        return completedButtonTitle;
    }

    public void setCompletedButtonTitle(String completedButtonTitle) {
        this.completedButtonTitle = completedButtonTitle;
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes entries changes this item
     * too.
     */
    public List<AdItemState> getAdItemStates() {
        return adItemStates;
    }

    public void setAdItemStates(List<AdItemState> adItemStates) {
        this.adItemStates = adItemStates;
    }

    public Boolean getOpenInInternalBrowser() {
        return openInInternalBrowser;
    }

    public void setOpenInInternalBrowser(Boolean openInInternalBrowser) {
        this.openInInternalBrowser = openInInternalBrowser;
    }

    public String getDateSubstitution() {
        return dateSubstitution;
    }

    public void setDateSubstitution(String dateSubstitution) {
        this.dateSubstitution = dateSubstitution;
    }

}
