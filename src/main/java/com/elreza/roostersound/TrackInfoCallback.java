package com.elreza.roostersound;

interface TrackInfoCallback {
    /**
     * Receives the tags of one track; fields of info may be null.
     */
    void onTrackInfo(TrackInfo info);
}
