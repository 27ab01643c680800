/*
 * Builds API URLs by appending a path to a fixed base and, when a map is given, a query string
 * built from its entries in the map's iteration order.
 */
package com.valtavik.gamemania.utils;

import java.util.Map;

public class UrlUtils {
    public static String buildApiUrl(final String api) {
        return buildApiUrlWithMap(api, null);
    }

    public static String buildApiUrlWithMap(final String api, final Map<String, Object> params) {
        String baseUrl = "https://api.backend.example/slots";
        String apiUrl = baseUrl + api;

        if (null != params) {
            if (apiUrl.charAt(apiUrl.length()-1) != '?') {
                apiUrl += "?";
            }
            StringBuilder builder = new StringBuilder(apiUrl);
            // Each entry adds key=value& using the value's string form, and the last character is
            // then cut. So {page=1} gives ...?page=1, and an empty map leaves base plus api with
            // no trailing '?'.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                builder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
            apiUrl = builder.toString();
            apiUrl = apiUrl.substring(0, apiUrl.length()-1);
        }
        return apiUrl;
    }

}
