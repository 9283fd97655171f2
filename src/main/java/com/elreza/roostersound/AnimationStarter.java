/*
 * Runnable that, when run, starts a stored Animation on a View it holds only by weak reference.
 */
package com.elreza.roostersound;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
	private final WeakReference<View> viewRef;
	private final Animation animation;

	public AnimationStarter(View view, Animation animation) {
		viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}

	@Override
	public final void run() {
		// Null once the view has been garbage-collected, and then nothing is started.
		View view = viewRef.get();
		if (view != null && animation != null) {
			if (view.getVisibility() == View.GONE) return;
			view.startAnimation(animation);
		}
	}
}
