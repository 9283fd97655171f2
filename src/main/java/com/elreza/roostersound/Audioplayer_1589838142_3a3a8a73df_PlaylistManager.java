/*
 * Runs playlist work one intent at a time on the IntentService worker thread: loading a stored
 * playlist, expanding the current playlist with tracks taken from string-array resources, and
 * saving it. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so the static helpers can report progress to any component. Results go out as local
 * broadcasts carrying the status name, filename or playlist ID. The static currentPlaylist links
 * the actions: a successful load or expansion sets it, and a later expand or save reads it. A
 * cancel intent is acted on in onStartCommand on the main thread, so it can reach an operation
 * that is still running.
 */
package com.elreza.roostersound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589838142_3a3a8a73df_PlaylistManager extends IntentService
{
    private static final String TAG = "Audioplayer_1589838142_3a3a8a73df_PlaylistManager";

    private static final String PACKAGE = "com.elreza.roostersound";
    private static final String LOCAL_CLASS = "Audioplayer_1589838142_3a3a8a73df.PlaylistManager";
    /**
     * Action and broadcast names share this prefix, so ACTION_LOAD is
     * com.elreza.roostersound.Audioplayer_1589838142_3a3a8a73df.PlaylistManager.action.LOAD.
     */
    private static final String CLASS_PREFIX = PACKAGE + "." + LOCAL_CLASS + ".";
    private static final String BROADCAST_PREFIX = CLASS_PREFIX + "broadcast.";
    private static final String ACTION_PREFIX = CLASS_PREFIX + "action.";
    /**
     * Extra keys use a shorter, separate prefix, so EXTRA_FILENAME is
     * com.elreza.roostersound.PlaylistManager.extra.FILENAME.
     */
    private static final String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.extra.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String PREFERENCES_NAME = PACKAGE + "." + LOCAL_CLASS;
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day; used only when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000L;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, and read from the main thread so that cancel and onDestroy
     * can stop whichever loader is current.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set only by a cancel intent in onStartCommand; nothing in this class clears it while the
     * instance lives.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives a single service instance; load and expand replace it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the class prefix, which every action and broadcast name starts with.
     */
    public static String getActionPrefix()
    {
        return CLASS_PREFIX;
    }

    static Intent createLoadIntent(final Context ctx, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1589838142_3a3a8a73df_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is never reported as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Falls back to UNKNOWN when the preferences are unavailable or no status has been written
     * yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final String PREF_DEFAULT_STATUS = PlaylistStatus.UNKNOWN.name();
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PREF_DEFAULT_STATUS));
        }

        return result;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        // These helpers read the persisted status rather than the field, so they report the last
        // status written by any instance, even one that has stopped.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public Audioplayer_1589838142_3a3a8a73df_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super(TAG);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left to finish; only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCELLED;
        }

        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so the
        // flags below can reach work already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (store != null) {
                store.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCELLED;
            }

            if (builder != null) {
                builder.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still queued as usual; its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // An empty or absent filename fails at once, before any loader is made.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a load that was cancelled
                    // reports CANCELLED_LOADING even if it produced a playlist.
                    if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast goes out, so receivers can read the playlist
                        // through getCurrentPlaylist.
                        currentPlaylist = playlist;

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the reason left by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from whatever playlist the last load or expansion stored;
                // without one it fails with ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
                else {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Always expand first; save only if not cancelled and successful
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips building altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                    }
                    else {
                        final Resources resources = getResources();

                        if (resources != null) {
                            builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (builder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                builder.description = playlist.description;
                                builder.artwork = playlist.artwork;
                                builder.author = playlist.author;
                                builder.copyright = playlist.copyright;

                                // The four arrays are handed over as they are, so each resource ID
                                // extra must name a string array.
                                newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder may also return no playlist, so check for cancellation first
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service is told about the new playlist before any receiver
                        // hears the broadcast.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced so that a later save writes the expanded playlist, not the one
                        // it came from.
                        currentPlaylist = newPlaylist;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(broadcast);

                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the stored playlist is fresh. The reason is left in the status: STALE,
     * NOT_FOUND or ERROR_LOADING, or unchanged when cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Stored in the field before opening so that a cancel or onDestroy on the main thread can
        // mark this loader.
        store = new Playlist.PlaylistLoader();

        if (store != null) {
            try {
                // Taken before open, so the time spent reading does not count toward the
                // playlist's age.
                final long startMillisecs = System.currentTimeMillis();

                store.open(this, filename);

                if (store.isCancelled() || store.hasFailed()) {
                    // A cancelled loader that has not failed leaves the status at LOADING; the
                    // caller then sees the cancellation through store.isCancelled.
                    if (store.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // The playlist is stale if its age is negative or above the maximum; a non-positive maximum disables the check
                    final long ageMillisecs = startMillisecs - store.timestamp;

                    // Example: with the default one-day maximum of 86,400,000 ms and a timestamp
                    // 90,000,000 ms before the start, the age exceeds the maximum and the status
                    // becomes STALE.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The playlist is read only after the age check passes, and the audio
                        // service is told after the status becomes FRESH.
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException exception) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to map a missing file to NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exception) {
                exception.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // Rejects a missing playlist and a null or empty filename alike with ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
        else {
            // Set again here because the expand path calls this directly without going through the
            // SAVE branch, and onDestroy relies on SAVING to leave the loader alone.
            setStatus(PlaylistStatus.SAVING);

            // The new loader wraps the playlist to be written and replaces any earlier loader in
            // the field.
            store = new Playlist.PlaylistLoader(playlist);

            if (store != null) {
                try {
                    store.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                }
                catch (IOException exception) {
                    exception.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(final PlaylistStatus newStatus)
    {
        // Every status change goes to both the field and preferences, and callers set the status
        // before broadcasting, because the broadcasts read it back.
        status = newStatus;

        putStatus(PREF_KEY_STATUS, newStatus);
    }

    private void putStatus(final String key, final PlaylistStatus value)
    {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it is sent.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(final String filename)
    {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(final String filename, final String playlistId)
    {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status most recently set, so callers must call setStatus before this.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        // A null filename or playlist ID is left out of the broadcast instead of being sent as an
        // empty extra.
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }
}
