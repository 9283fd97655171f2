// Stand-in for the support library's AppCompatActivity (not served by any registry here):
// a plain Activity whose support action bar hands on to the framework's action bar.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
