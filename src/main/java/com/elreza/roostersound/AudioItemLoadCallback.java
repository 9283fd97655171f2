/*
 * Passes the outcome of loading one audio item to the player activity. A finished load goes to
 * onTrackLoaded along with the item this callback was built for, and certain messages become the
 * player's error text.
 */
package com.elreza.roostersound;

final class AudioItemLoadCallback implements AudioItemLoader.LoadCallback {
	final AudioplayerActivity player;
    final AudioItem item;

    // package access

	AudioItemLoadCallback(AudioplayerActivity player, AudioItem item) {
		this.player = player;
        this.item = item;
	}

    @Override
    public final void onLoaded(LoadResult result) {
    	player.onTrackLoaded(item, result);
    }

    @Override
    public final void onMessage(String message, int code) {
    	// Only the messages of codes -1 and -3 are kept
    	switch (code) {

		case -1:
		case -3:
			// A later -1 or -3 message replaces an earlier one.
			player.errorMessage = message;
			break;

		default:
			break;
		}
    }

}
