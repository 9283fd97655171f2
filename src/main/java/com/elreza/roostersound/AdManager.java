package com.elreza.roostersound;

import android.app.Activity;
import android.widget.LinearLayout;

// SKELETON: the dashboard issue writes the ad stand-in.
final class AdManager {
    static void showContentAd(Activity activity, LinearLayout layout) { }
    static void onActivityCreated() { }
}
