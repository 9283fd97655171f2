package com.elreza.roostersound;

/**
 * The launcher: the dashboard whose grid opens the two audio players.
 */
public class MainActivity extends DashboardActivity {
    @Override
    protected boolean hidesActionBar() {
        return false;
    }

    @Override
    protected boolean showsContentAd() {
        return true;
    }

    @Override
    protected String[] getActivityClassNames() {
        // Simple class names of the two players. The first is the base player class, which is also
        // a screen.
        return new String[] { "AudioplayerActivity", "Audioplayer_1589838142_3a3a8a73df" };
    }
}
