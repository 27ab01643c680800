/*
 * Reads the activity's display metrics and returns width then height in pixels as a two-element
 * array.
 */
package com.valtavik.gamemania.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DisplayUtil {

    /**
     * The screen's {width, height} in pixels.
     */
    public static int[] getScreenWidthHeight(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
