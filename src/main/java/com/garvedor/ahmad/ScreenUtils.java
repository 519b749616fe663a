/*
 * Static, non-instantiable helpers that read the context's resources to tell whether the screen is
 * tablet-sized and how wide the display is.
 */
package com.garvedor.ahmad;

import android.content.Context;

final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * A smallest screen width of 600 dp or more.
     */
    static boolean isTablet(Context context) {
        // smallestScreenWidthDp is the smaller screen dimension, so the answer is the same in
        // either orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The display's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
