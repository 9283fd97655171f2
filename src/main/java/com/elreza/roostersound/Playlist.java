package com.elreza.roostersound;

import java.io.Serializable;
import java.util.ArrayList;

// SKELETON: the playlists issue writes PlaylistLoader and PlaylistExpander.
final class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    String id;
    String title;
    String description;
    String artwork;
    String author;
    String genre;
    String copyright;
    final ArrayList<AudioItem> tracks = new ArrayList<>();

    static final class PlaylistLoader {
        enum LoaderStopMode { NONE, CANCELLED }

        volatile LoaderStopMode stopMode = LoaderStopMode.NONE;
        long timestamp;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
        }

        void open(android.content.Context context, String filename) throws java.io.IOException {
            throw new java.io.FileNotFoundException(filename);
        }

        Playlist readPlaylist(android.content.Context context) throws java.io.IOException {
            return null;
        }

        void save(android.content.Context context, String filename) throws java.io.IOException {
        }

        boolean isPending() { return false; }
        boolean isRunning() { return false; }
        boolean isCancelled() { return stopMode == LoaderStopMode.CANCELLED; }
        boolean hasFailed() { return false; }
    }

    static final class PlaylistExpander {
        String description, artwork, author, genre, copyright;

        PlaylistExpander(String id, String title) {
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            return this;
        }

        Playlist build() { return null; }
        void cancel() { }
        boolean isPending() { return false; }
        boolean isRunning() { return false; }
        boolean isCancelled() { return false; }
    }
}
