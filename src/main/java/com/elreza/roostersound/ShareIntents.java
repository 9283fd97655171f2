package com.elreza.roostersound;

import android.app.Activity;
import android.content.Intent;

final class ShareIntents
{
    // A chooser over a plain-text message naming the app, with its store link
    static Intent create(Activity activity)
    {
        final String appName = activity.getString(R.string.app_name);
        final Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        // The link is built from the running package name, so it follows the installed build's
        // application id.
        intent.putExtra(Intent.EXTRA_TEXT, appName + ": https://play.google.com/store/apps/details?id=" + activity.getPackageName());

        // The send intent is wrapped in a titled chooser; the caller must start the returned
        // intent.
        return Intent.createChooser(intent, activity.getString(R.string.options_menu_share));
    }
}
