/*
 * Base activity for dashboard screens that share menu, sharing and ad handling. Subclasses choose
 * whether to hide the action bar and whether to show a content ad. On creation it either hides the
 * action bar or finds the activity's position in the list of activity class names. A share item is
 * added to the menu; other menu choices go to OptionsMenuHandler and then to the superclass.
 */
package com.elreza.roostersound;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity
{
    protected abstract boolean hidesActionBar();
    protected abstract boolean showsContentAd();

    /**
     * Position of this activity in getActivityClassNames(), or -1 when it is not listed or the
     * action bar is hidden.
     */
    int matchedIndex = -1;
    private ImageView backgroundImage;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (hidesActionBar()) {
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.hide();
            }
        }
        else if (matchedIndex == -1) {
            // Find this activity's position in the list of activity class names, or -1 if it is not listed
            final String[] activityClasses = getActivityClassNames();
            final String currentActivity = getClass().getName(), packagePrefix = getPackageName() + ".";
            final int count = activityClasses.length;

            // Each entry is matched as the package name plus a dot plus the entry, so an entry "X"
            // matches the class com.elreza.roostersound.X.
            for (matchedIndex = 0; matchedIndex < count; matchedIndex++) {
                if (currentActivity.equals(packagePrefix + activityClasses[matchedIndex])) {
                    break;
                }
            }

            // The loop ends with the index equal to the count only when no entry matched, so that
            // case is reset to -1.
            if (matchedIndex == count) {
                matchedIndex = -1;
            }
        }

        if (showsContentAd()) {
            // The layout must contain a view with the ID contentAdLayout for the ad to be placed.
            AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        }

        AdManager.onActivityCreated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        if (inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // The share item is always added after the inflated menu and shown in the action bar; its
        // selection is handled in onOptionsItemSelected.
        MenuItem item = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);

        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.share) {
            startActivity(ShareIntents.create(this));

            return true;
        }

        // Items other than share go first to OptionsMenuHandler, and to the superclass only if the
        // handler does not consume them.
        return OptionsMenuHandler.onItemSelected(this, item) || super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
