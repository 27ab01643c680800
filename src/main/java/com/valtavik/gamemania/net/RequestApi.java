/*
 * Lists server endpoints, each with a path, a method label and whether a token is needed. The
 * shorter constructors fill in GET and then false, so GAME_UPDATE_CHECK is a GET request that
 * needs no token.
 */
package com.valtavik.gamemania.net;

public enum RequestApi {
    USER_INFO("/user/user-info", Method.GET, true),
    AVATAR("/api/user/avatar", Method.MULTIPART_POST, true),
    GAME_UPDATE_CHECK("/update/game"),
    APP_UPDATE_CHECK("/update/app"),
    CRASH_REPORT("/report/android-crash", Method.POST),
    CRASH_GAME_REPORT("/report/game-crash", Method.POST),
    ;


    private String api;
    private String method;
    private boolean needToken;

    public String getApi() {
        return api;
    }

    public String getMethod() {
        return method;
    }

    public boolean isNeedToken() {
        return needToken;
    }

    RequestApi(String api) {
        this(api, Method.GET);
    }

    RequestApi(String api, String method) {
        this(api, method, false);
    }

    RequestApi(String api, String method, boolean needToken) {
        this.api = api;
        this.method = method;
        this.needToken = needToken;
    }

    public static class Method {
        public static final String GET = "GET";
        public static final String POST = "POST";
        /**
         * This label is not a standard HTTP method name. It is compared as plain text wherever
         * getMethod is read.
         */
        public static final String MULTIPART_POST = "MultipartFormPost";
    }
}
