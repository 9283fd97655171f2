package com.elreza.roostersound;

import android.content.Context;

// SKELETON: the dashboard issue writes these.
final class ScreenUtils {
    static boolean isAdaptiveGrid(Context context) { return false; }
    static int getReferenceWidth(Context context) { return 0; }
}
