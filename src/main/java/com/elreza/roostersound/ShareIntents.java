package com.elreza.roostersound;

import android.app.Activity;
import android.content.Intent;

// SKELETON: the dashboard issue writes the share chooser.
final class ShareIntents {
    static Intent create(Activity activity) { return new Intent(); }
}
