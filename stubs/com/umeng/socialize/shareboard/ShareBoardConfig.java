/*
 * Stand-in for the Umeng share SDK's share board settings, which no registry here serves.
 */
package com.umeng.socialize.shareboard;

public class ShareBoardConfig {
    private String titleText;
    private String cancelButtonText;

    public ShareBoardConfig setTitleText(String titleText) {
        this.titleText = titleText;
        return this;
    }

    public ShareBoardConfig setCancelButtonText(String cancelButtonText) {
        this.cancelButtonText = cancelButtonText;
        return this;
    }

    public String getTitleText() {
        return titleText;
    }

    public String getCancelButtonText() {
        return cancelButtonText;
    }
}
