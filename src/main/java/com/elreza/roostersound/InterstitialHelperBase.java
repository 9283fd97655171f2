package com.elreza.roostersound;

import android.app.Activity;

// SKELETON: the dashboard issue writes the ad stand-in.
public abstract class InterstitialHelperBase {
    public String getProviderName() { return "none"; }
    protected abstract boolean isAvailable(Activity act);
    protected abstract void preload();
    protected abstract boolean isReady();
    protected abstract boolean canShowAd(Activity act);
    protected abstract int getPriority();
    protected abstract boolean isEnabled();
}
