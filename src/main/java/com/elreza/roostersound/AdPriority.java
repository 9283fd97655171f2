package com.elreza.roostersound;

/**
 * Priorities of the interstitial providers; NONE is never chosen.
 */
final class AdPriority {
	/**
	 * Zero, so a provider given this priority is skipped.
	 */
	static final int NONE = 0;
}
