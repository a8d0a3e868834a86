/*
 * Reads the grid settings from the default shared preferences and from a dimension resource.
 */
package com.valmeria.playday;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Display settings read by ColumnGridLayoutManager.
 */
final class DisplayUtils {

    /**
     * The class holds only static helpers, so the private constructor keeps it from being
     * instantiated.
     */
    private DisplayUtils() {
    }

    /**
     * Whether the grid fits its column count to its width; the settings checkbox, off by default.
     */
    static boolean useDynamicColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_dynamic_columns_key), false);
    }

    /**
     * The width in pixels that the default column count is meant for.
     */
    static int getReferenceWidth(Context context) {
        // getDimensionPixelSize converts the dimension for the screen's density and rounds it to
        // whole pixels.
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
