package com.elreza.roostersound;

/**
 * The tags read from a track's sound.
 */
final class TrackInfo {
    /**
     * Fields have no defaults; any tag not set stays null.
     */
    String artist;
    String album;
    String genre;
}
