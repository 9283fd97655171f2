/*
 * Interstitial helper whose checks are hard-wired off: it is unavailable, never ready, unable to
 * show and disabled, with priority NONE, so it supplies only a provider name.
 */
package com.elreza.roostersound;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
	@Override
	public final String getProviderName() {
		return "appbrain";
	}
	
	@Override
	protected final boolean isAvailable(Activity act) {
		return false;
	}

	/**
	 * Empty, so nothing is ever loaded.
	 */
	@Override
	protected final void preload() {
	}

	@Override
	protected final boolean isReady() {
		return false;
	}

	@Override
	protected final boolean canShowAd(Activity act) {
		return false;
	}

	@Override
	protected final int getPriority() {
		return AdPriority.NONE;
	}

	@Override
	protected final boolean isEnabled() {
		return false;
	}
}
