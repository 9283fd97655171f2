/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.elreza.roostersound;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final AudioplayerActivity player;

	// package access
	
	TrackInfoFailedRunnable(AudioplayerActivity player) {
		this.player = player;
	}

    @Override
    public final void run() {
    	player.removeDialog(3);
    	Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
	
}
