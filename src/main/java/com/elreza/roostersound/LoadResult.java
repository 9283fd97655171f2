package com.elreza.roostersound;

import android.media.MediaPlayer;

/**
 * What AudioItemLoader hands back: the prepared player, or null when the track failed to load.
 */
final class LoadResult {
    /**
     * Set once. Null is the only failure signal; no error detail is kept.
     */
    final MediaPlayer player;

    LoadResult(MediaPlayer player) {
        this.player = player;
    }
}
