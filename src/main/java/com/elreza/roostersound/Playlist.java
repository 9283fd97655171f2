package com.elreza.roostersound;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A playlist and its tracks. It is stored whole in an app-private file: the time it was saved,
 * then the serialized playlist.
 */
final class Playlist implements Serializable {
    /**
     * Stored playlists deserialize only while this id matches.
     */
    private static final long serialVersionUID = 1L;

    String id;
    String title;
    String description;
    String artwork;
    String author;
    String genre;
    String copyright;
    /**
     * Final: tracks are added to this list in place, never replaced.
     */
    final ArrayList<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads a stored playlist (open, then readPlaylist) or saves one. The managers cancel it from
     * another thread by setting stopMode.
     */
    static final class PlaylistLoader {
        enum LoaderStopMode { NONE, CANCELLED }

        private enum LoaderState { PENDING, RUNNING, DONE, FAILED }

        /**
         * Volatile so a cancel set on another thread is seen by the next read.
         */
        volatile LoaderStopMode stopMode = LoaderStopMode.NONE;
        /**
         * Milliseconds when the file was saved. It is set by open, readPlaylist and save.
         */
        long timestamp;
        private volatile LoaderState state = LoaderState.PENDING;
        private Playlist playlist;
        private String filename;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file's timestamp; FileNotFoundException when there is no such file. */
        void open(Context context, String filename) throws IOException {
            // readPlaylist reopens this file from the start, so open must be called first. Without
            // it there is no file name.
            this.filename = filename;
            read(context, false);
        }

        Playlist readPlaylist(Context context) throws IOException {
            return read(context, true);
        }

        private Playlist read(Context context, boolean whole) throws IOException {
            // A cancelled loader returns null and leaves its state as it was; callers must take
            // null as cancelled.
            if (isCancelled()) {
                return null;
            }
            // After open alone the state stays RUNNING. Only a full read sets DONE.
            state = LoaderState.RUNNING;
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                timestamp = in.readLong();
                if (whole) {
                    playlist = (Playlist) in.readObject();
                    state = LoaderState.DONE;
                }
                // A header-only read returns the playlist the loader was built with, which is null
                // for the no-argument constructor.
                return playlist;
            } catch (ClassNotFoundException e) {
                state = LoaderState.FAILED;
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            } catch (IOException e) {
                // A missing file is an IOException too, so it also sets FAILED.
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the layout read expects: the long time first, then the playlist. stopMode is not
         * checked here.
         */
        void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                out.writeObject(playlist);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // Close errors are caught above as well, so DONE means the stream was written and
            // closed.
            state = LoaderState.DONE;
        }

        boolean isPending() { return state == LoaderState.PENDING; }
        boolean isRunning() { return state == LoaderState.RUNNING; }
        boolean isCancelled() { return stopMode == LoaderStopMode.CANCELLED; }
        boolean hasFailed() { return state == LoaderState.FAILED; }
    }

    /**
     * Builds a new playlist from a seed's id, title and header fields and one track per index of
     * the four arrays.
     */
    static final class PlaylistExpander {
        /**
         * The caller sets these before build; any left unset stay null in the playlist.
         */
        String description, artwork, author, genre, copyright;

        private final Playlist playlist = new Playlist();
        /**
         * Volatile because cancel comes from another thread.
         */
        private volatile boolean running, done, cancelled;

        PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * The four arrays are read at the same index up to files.length. A shorter titles,
         * descriptions or trackTypes throws ArrayIndexOutOfBoundsException; extra entries are
         * ignored. A second call appends.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            // A cancel can stop the loop partway. build then returns null, so partial track lists
            // never come out.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem track = new AudioItem();
                track.path = files[i];
                track.title = titles[i];
                track.description = descriptions[i];
                track.type = trackTypes[i];
                playlist.tracks.add(track);
            }
            return this;
        }

        /** Returns null when cancelled. */
        Playlist build() {
            // These are set even when cancelled, so after build both isPending and isRunning are
            // false.
            running = false;
            done = true;
            if (cancelled) {
                return null;
            }
            // The header fields are copied only now, so values set after addTracks still count.
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.genre = genre;
            playlist.copyright = copyright;
            return playlist;
        }

        void cancel() { cancelled = true; }
        boolean isPending() { return !running && !done; }
        boolean isRunning() { return running; }
        boolean isCancelled() { return cancelled; }
    }
}
