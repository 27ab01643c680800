/*
 * Stand-in for the Umeng share SDK's platforms, which no registry here serves: each with the name
 * the share board shows.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WHATSAPP("WhatsApp"),
    INSTAGRAM("Instagram"),
    SMS("SMS"),
    EMAIL("Email");

    private final String showWord;

    SHARE_MEDIA(String showWord) {
        this.showWord = showWord;
    }

    public String getShowWord() {
        return showWord;
    }
}
