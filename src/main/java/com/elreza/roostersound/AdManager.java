package com.elreza.roostersound;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad glue: no ad network is linked, so no content ad is shown and the
 * interstitial helpers it holds never report themselves usable.
 */
final class AdManager {
	private static final InterstitialHelperBase[] interstitialHelpers = {
		new AppBrainInterstitialHelper(), new NoOpInterstitialHelper()
	};

	static void showContentAd(Activity activity, LinearLayout layout) {
		// Nothing to show: the ad's place stays hidden.
		layout.setVisibility(View.GONE);
	}

	/**
	 * Only helpers that report themselves enabled are preloaded, so a disabled provider does no
	 * work when a screen is created.
	 */
	static void onActivityCreated() {
		for (InterstitialHelperBase helper : interstitialHelpers) {
			if (helper.isEnabled()) {
				helper.preload();
			}
		}
	}
}
