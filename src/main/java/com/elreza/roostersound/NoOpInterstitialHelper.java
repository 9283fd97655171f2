/*
 * Interstitial helper in which the availability, readiness, show and enabled checks each return
 * false and the priority is NONE, so callers of these methods always see it as off.
 */
package com.elreza.roostersound;

import android.app.Activity;

/**
 * 何も表示しない NoOp 実装
 *
 */
public final class NoOpInterstitialHelper extends InterstitialHelperBase {

	@Override
	protected final boolean isAvailable(Activity act) {
		return false;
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
	protected final void preload() {
	}

	@Override
	protected final boolean isEnabled() {
		return false;
	}
}
