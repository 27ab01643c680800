/*
 * Action strings for app broadcasts and intent filters; fields of an interface are implicitly
 * public static final, so these act as shared constants.
 */
package com.valtavik.gamemania.action;

public interface GameAction {

    String RESTART_APP = "restart_app";
    String EXIT_APP = "exit_app";

    String CHOOSE_AVATAR = "choose_avatar";

    String CLOSE_WEB = "closeWeb";
    String OPEN_WEB = "openWeb";
    String GAME_ENTERED = "game_entered";
    /**
     * WebViewLayout's receiver answers it by calling the page's IsBackHome function.
     */
    String IS_WEB_BACK = "isWebBack";
    String OPEN_FILE_CHOOSER = "openFileChooser";

    String SHARE = "Share";
    String SHARE_DISPLAY = "shareDisplay";
    String CLOSE_SHARE = "closeShare";

    String PUSH_SPORT = "pushSport";

    String SEND_NOTIFICATION = "sendNotification";
    String GET_NOTIFICATION = "getNotification";
    String START_SERVER = "startServer";

    String TOAST_INFO = "toast_info";

    String SET_API_URL = "setApiUrl";
}
