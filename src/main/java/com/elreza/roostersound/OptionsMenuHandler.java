package com.elreza.roostersound;

import android.app.Activity;
import android.view.MenuItem;

// SKELETON: the dashboard issue writes the shared menu items.
final class OptionsMenuHandler {
    static boolean onItemSelected(Activity activity, MenuItem item) { return false; }
}
