package com.elreza.roostersound;

import android.app.Activity;
import android.view.MenuItem;

final class OptionsMenuHandler
{
    // Handles the items every screen shares; returns false for the rest
    static boolean onItemSelected(Activity activity, MenuItem item)
    {
        // The action bar's up arrow closes this screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            activity.finish();

            return true;
        }

        return false;
    }
}
