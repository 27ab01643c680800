/*
 * Returns the gamemania folder at the external storage root, creating it and any missing parents
 * when absent.
 */
package com.valtavik.gamemania.utils;

import android.os.Environment;

import java.io.File;

public class FileFormatUtils {

    /**
     * The app's folder on external storage, made when missing.
     */
    public static File getMainDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory(), "gamemania");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
