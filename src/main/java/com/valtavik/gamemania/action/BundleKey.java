/*
 * String keys for Intent and Bundle extras, covering dialog text, gravity and button labels, and
 * the web URL, title, headers and toolbar visibility that WebViewLayout.load reads.
 */
package com.valtavik.gamemania.action;

public class BundleKey {
    /**
     * common
     **/
    public static final String DIALOG_TITLE = "baseDialogTitle";
    public static final String DIALOG_CONTENT = "baseDialogContent";
    public static final String DIALOG_CONTENT_GRAVITY = "baseDialogContentGravity";
    public static final String DIALOG_POSITIVE_BTN = "baseDialogPositiveBtn";
    public static final String DIALOG_NEGATIVE_BTN = "baseDialogNegativeBtn";

    /**
     * game activities
     **/
    public static final String WEB_URL = "webviewUrl";
    public static final String WEB_TITLE = "webviewTitle";
    /**
     * WebViewLayout reads this with getSerializableExtra and casts it to SerializableMap.
     */
    public static final String WEB_HEADERS = "webviewHeaders";
    public static final String WEB_HEAD_VISIBILITY = "webHeadVisibility";
}
