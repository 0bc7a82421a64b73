/*
 * Reads screen facts from a context's resources: whether the screen's size class is large or
 * bigger, and its width in pixels.
 */
package com.pritafen.animemusicoffline;

import android.content.Context;
import android.content.res.Configuration;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits, so both large and extra-large layouts pass the
        // comparison.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
