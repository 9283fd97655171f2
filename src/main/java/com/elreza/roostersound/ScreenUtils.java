package com.elreza.roostersound;

import android.content.Context;
import android.util.DisplayMetrics;

final class ScreenUtils
{
    // Whether ColumnGridLayoutManager fits its column count to the view's width
    static boolean isAdaptiveGrid(Context context)
    {
        // This is a resource, so it can differ by configuration qualifiers.
        return context.getResources().getBoolean(R.bool.adaptive_grid);
    }

    // The screen's smaller side in pixels, the same in either orientation
    static int getReferenceWidth(Context context)
    {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // 1080x2340 in portrait and 2340x1080 in landscape both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
