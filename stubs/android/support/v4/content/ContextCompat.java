// Stand-in for the support library's ContextCompat (not served by any registry here):
// only the member the app calls, handing on to the framework.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static void startForegroundService(Context context, Intent intent) {
        // API 26 only, unlike the library's startService fallback.
        context.startForegroundService(intent);
    }
}
