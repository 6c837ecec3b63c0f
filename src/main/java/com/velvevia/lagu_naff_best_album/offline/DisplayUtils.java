package com.velvevia.lagu_naff_best_album.offline;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Helpers for the screen.
 */
final class DisplayUtils {
    /** Not instantiable. */
    private DisplayUtils() {
    }

    /** Returns whether the screen is large or more. */
    static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout. The size constants rise from small to
        // xlarge, so xlarge also passes.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Returns the width of the screen in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
