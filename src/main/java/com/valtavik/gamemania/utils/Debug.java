/*
 * Logs a long string at info level under the tag Debug, in pieces of at most 4000 characters.
 */
package com.valtavik.gamemania.utils;

import android.util.Log;

public class Debug {

    public static void show(String info) {
        info = info.trim();
        int maxLength = 4000;
        int end = 0;
        // For a 9000-character string the pieces are 0–4000, 4000–8000 and 8000–9000, each trimmed
        // again; a string that is empty after trimming logs nothing.
        while (end < info.length()) {
            String showStr = info.length() <= end + maxLength ? info.substring(end) : info.substring(end, end + maxLength);
            end += maxLength;
            Log.i("Debug", showStr.trim());
        }
    }
}
