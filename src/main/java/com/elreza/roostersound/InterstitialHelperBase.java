package com.elreza.roostersound;

import android.app.Activity;

/**
 * One interstitial ad provider, as AdManager holds them (a stand-in: no ad network is linked).
 */
public abstract class InterstitialHelperBase {
	/**
	 * Subclasses override this to name their provider; the base answers "none".
	 */
	public String getProviderName() {
		return "none";
	}

	protected abstract boolean isAvailable(Activity act);

	protected abstract void preload();

	protected abstract boolean isReady();

	protected abstract boolean canShowAd(Activity act);

	protected abstract int getPriority();

	protected abstract boolean isEnabled();
}
