/*
 * Keeps an in-memory map of audio entries keyed by source URI and hands the slow work to other
 * services: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write
 * named cache files, and AudioCacheUpdater patches entries of a cache file other than the current
 * one. Their results come back as local broadcasts to four inner receivers. These update the
 * current map, the pending-download set and the active-download counter, then rebroadcast
 * AudioCache events to activities and fragments. A static registry maps cache file names to maps,
 * so loads, saves and later switches find the same instance. The foreground notification stays up
 * while the counter is above zero; each non-pending download() call raises it and expects a
 * matching release, either in download() itself or in a receiver.
 */
package com.elreza.roostersound;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.elreza.roostersound.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.elreza.roostersound.CacheItem.ItemStatus.CANCELLED;
import static com.elreza.roostersound.CacheItem.ItemStatus.DOWNLOADED;
import static com.elreza.roostersound.CacheItem.ItemStatus.DOWNLOADING;
import static com.elreza.roostersound.CacheItem.ItemStatus.ERROR;
import static com.elreza.roostersound.CacheItem.ItemStatus.QUEUED;
import static com.elreza.roostersound.CacheItem.ItemStatus.READY;

/**
 * Implementing AudioCacheCallbacks lets bound clients push progress, status and flag changes
 * straight into the current map; those methods quietly do nothing once onDestroy has set
 * currentCache to null.
 */
public class AudioCacheService extends Service 
                               implements AudioCacheCallbacks {
    /**
     * Shared by every instance of the service and created lazily by registerCache, so getCache
     * returns null until the first registration; being a ConcurrentHashMap, its put, get and
     * remove calls can come from different threads without corrupting it.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * The same value is passed to every AudioCacheMap built here: in the field initializer, in
     * onCreate and in switchToFile, so changing it changes all three.
     */
    static int getMaxCacheEntries() {
        return 1024;
    }

    /**
     * Register cached entries to our static registry for later lookup
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        // A null or empty name is ignored rather than stored, so no map can ever be registered or
        // looked up under such a name.
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();

            if (cacheRegistry != null) {
                // Passing a null map unregisters the name; this has the same effect as the direct
                // remove in the loader receiver's merge-and-delete branch.
                if (cacheMap != null)
                    cacheRegistry.put(fileName, cacheMap);
                else
                    cacheRegistry.remove(fileName);
            }
        }
    }

    /**
     * Get cached cache entries from registry.
     */
    public static AudioCacheMap getCache(String fileName) {
        // Null means either an empty name or a name never registered; switchToFile treats null as
        // a cache that still has to be loaded.
        AudioCacheMap result = null;

        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            result = cacheRegistry.get(fileName);
        }

        return result;
    }

    // Notify activities and fragments
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the cache file the current map belongs to, empty until the first selectCache.
     * download() stamps it on each request, and FileDownloaderReceiver compares the stamp with it
     * to tell this cache's downloads from others.
     */
    private String currentFileName = "";
    /**
     * A file waiting to be loaded once the running save finishes. The saver receiver consumes it,
     * and loadCache clears it when it starts loading that same file itself.
     */
    private String queuedFileName = "";
    /**
     * Compared by hasPendingChanges. lastChangeTime moves on every status change and on every
     * merge done by the loader receiver; lastSaveTime moves only when a SAVED broadcast for
     * savingFileName arrives.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Raised by startForegroundNotification and lowered by releaseDownloadCount. It never stays
     * below zero, and reaching zero triggers a save check and removes the notification.
     */
    private int activeDownloadCount;
    /**
     * URIs handed to FileDownloader that are not finished yet. The set is kept null rather than
     * empty, so every reader goes through isPending or a null check, and addPendingDownload
     * recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * The save and load in flight. A second request for the same file is dropped while its name is
     * stored here; both fields are reset to empty when the receivers are registered and when they
     * are unregistered.
     */
    private String savingFileName;
    private String loadingFileName;
    private static final String SHARED_PREF_NAME = "AudioCacheService";
    private static final String NOT_FOUND_PREF_PREFIX = "notfound_";

    /**
     * Write a SharedPreferences entry marking a cache file as not to be
     * loaded again for merging.
     */
    private static void setNotFoundFlag(Context context, String fileName) {
        // The key is NOT_FOUND_PREF_PREFIX followed by the cache file name. mergeAndDeleteCache
        // reads the same key with a default of false, so only a value written here makes it skip
        // that file.
        if (fileName == null || fileName.length() == 0) return;
        SharedPreferences prefs =
            context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(NOT_FOUND_PREF_PREFIX + fileName, true);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the next read in this process already sees the flag.
                editor.apply();
            }
        }
    }
    /**
     * Used by the PROGRESS handler to repost the foreground notification with the current byte
     * counts.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Receives a copy of every status change after the local broadcast has gone out, and only when
     * it is non-null.
     */
    private StatusCallback statusListener;

    /**
     * This is declared before currentCache because Java runs field initializers in text order;
     * moving it below currentCache would give the first map a null delete callback.
     */
    private AudioCacheMap.DeleteCallback mapDeleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            // The map calls this with the outcome of removing an entry's file. Success becomes a
            // DELETED broadcast, and failure becomes an ERROR broadcast carrying the formatted
            // unable_to_delete_file text with the path.
            if (success) {
                // Notify any provider that may be listening for this status
                AudioCacheService.this.broadcastDeleted(key, path);
            }
            else {
                // Notify any provider that may be listening for this status
                AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at construction so the callback methods have a map before onCreate runs. Its
     * statusCallback is attached in onCreate, because cacheStatusListener is declared below and is
     * still null at this point.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getMaxCacheEntries(), mapDeleteListener);

    /**
     * Attached to every map that becomes current. It needs localBroadcastManager, which onCreate
     * sets, before it can broadcast.
     */
    private StatusCallback cacheStatusListener = new StatusCallback() {
        @Override
        public void onStatusChanged(String key, ItemStatus status) {
            // Stamping the change first is what makes hasPendingChanges true, so any status change
            // is written out by the next saveCacheIfChanged.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            // Notify any providers that may be listening for this status
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.elreza.roostersound.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status goes out as its enum name, for example DOWNLOADING, so listeners have to
            // compare strings rather than enum values.
            broadcastIntent.putExtra("com.elreza.roostersound.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.elreza.roostersound.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);

            if (AudioCacheService.this.statusListener != null)
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * This method and the three below forward straight to the current map. After onDestroy they do
     * nothing, because currentCache is then null.
     */
    @Override
    public void setItemProgress(String key, int progress) {
        if (currentCache != null)
            currentCache.setProgress(key, progress);
    }

    @Override
    public void updateItemProgressStatus(String key, int progress, ItemStatus status) {
        if (currentCache != null)
            currentCache.setProgress(key, progress, status);
    }

    @Override
    public void setItemStatus(String key, ItemStatus status) {
        if (currentCache != null)
            currentCache.setStatus(key, status);
    }

    @Override
    public void setItemFlag(String key, boolean value) {
        if (currentCache != null)
            currentCache.setFlag(key, value);
    }

    /**
     * Returns true when the URI is already pending, is already on disk or has just been queued. It
     * returns false when there is no map, the URI is null or empty, or no network is available.
     */
    @Override
    public boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean result = false;

        // If the item is already in the download queue, there is nothing to do.
        if (isPending(fromUri)) {
            // An in-flight URI returns before startForegroundNotification, so a repeated request
            // adds no count that would later need releasing.
            result = true;
        }
        else {
            // Start the foreground notification first
            Notification notification = getNotificationBuilder().setContentText("").build();
            // The counter rises here on every non-pending call. For example, two queued downloads
            // leave it at 2 until two terminal broadcasts release it.
            startForegroundNotification(notification);

            if (currentCache != null && fromUri != null && fromUri.length() > 0) {
                boolean queue = false;

                // With overwrite set the download always runs. Without it, the download runs only
                // when there is no entry yet or when the recorded file has disappeared from disk.
                if (overwrite || !currentCache.isCached(fromUri))
                    queue = true;
                else { // !overwrite && currentCache.isCached(fromUri)
                    String existingPath = currentCache.getPath(fromUri);

                    if (new File(existingPath).exists()) {
                        // The map reports the entry as cached and its file exists, so nothing is
                        // downloaded. READY goes out through the status callback, and
                        // ALREADY_IN_CACHE hands the existing path to listeners.
                        currentCache.setStatus(fromUri, READY);

                        // Notify any providers that may be listening for this status
                        broadcastAlreadyInCache(fromUri, existingPath);

                        result = true;
                    }
                    else // Guess we need to reget
                        queue = true;
                }

                if (queue) {
                    // With no network nothing is queued, result stays false, and the release below
                    // undoes this call's count.
                    if (NetworkUtils.isNetworkAvailable()) {
                        // Set the status and path before the download is started
                        currentCache.setStatus(fromUri, QUEUED);
                        // QUEUED is set before the downloader starts, and the cache directory is
                        // created so the downloader has somewhere to write.
                        new File(currentCache.getDirectory()).mkdirs();
                        // A fresh path is allocated and stored even when an entry exists, and
                        // TO_PATH is read back from the map so the intent carries exactly the
                        // stored value.
                        String origPath = currentCache.allocatePath(fromUri);
                        currentCache.setPath(fromUri, origPath);

                        // Start the intent AFTER all the state switches have been made
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.elreza.roostersound.extra.FROM_URI", fromUri);
                        intent.putExtra("com.elreza.roostersound.extra.TO_PATH", currentCache.getPath(fromUri));
                        intent.putExtra("com.elreza.roostersound.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.elreza.roostersound.extra.AUTOPLAY", autoPlay);
                        // FileDownloaderReceiver reads this extra from the downloader's broadcasts
                        // and compares it with currentFileName to decide whether this cache
                        // started the download.
                        intent.putExtra("com.elreza.roostersound.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.elreza.roostersound.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoPlayIntent != null)
                            intent.putExtra("com.elreza.roostersound.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        // The downloader is always sent OVERWRITE false; this method's overwrite
                        // argument only decides whether a download is queued at all.
                        intent.putExtra("com.elreza.roostersound.extra.OVERWRITE", false);

                        ArrayList<String> unacceptable = new ArrayList<>();
                        unacceptable.add("text/html");
                        intent.putStringArrayListExtra("com.elreza.roostersound.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                        startService(intent);

                        // The pending mark is added only after startService, and it is what stops
                        // the release below; a later terminal broadcast from the downloader or
                        // updater removes the mark and releases the count.
                        addPendingDownload(fromUri);

                        result = true;
                    }
                }
            }

            // Nothing was queued, so this call's count is given back at once.
            if (!isPending(fromUri)) {
                // Example: the file is already on disk, so the count goes up by one and comes
                // straight back down. If this was the only active download, this also runs the
                // save check and removes the notification.
                releaseDownloadCount();
            }
        }

        return result;
    }

    /**
     * Get the fully-qualified directory path in which cached files are stored.
     */
    public String getCacheDirectory() {
        // Returns an empty string once onDestroy has cleared the map.
        String result = "";

        if (currentCache != null)
            result = currentCache.getDirectory();

        return result;
    }

    /**
     * This is a plain download with no overwrite and no autoplay. An entry whose file still exists
     * is reported as already cached instead of being fetched again.
     */
    public boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Every AudioCache broadcast goes through localBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process that registered the action and that category receive it. FROM_URI
     * and TO_PATH carry the source and the local file path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.roostersound.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.roostersound.extra.FROM_URI", fromUri);
        intent.putExtra("com.elreza.roostersound.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.roostersound.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.roostersound.extra.FROM_URI", fromUri);
        intent.putExtra("com.elreza.roostersound.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The map key goes out under FROM_URI, which matches the other broadcasts because entries are
     * keyed by source URI.
     */
    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.roostersound.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.roostersound.extra.FROM_URI", key);
        intent.putExtra("com.elreza.roostersound.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Unlike broadcastErrorMessage, this sends an empty FILE and no ERROR_MESSAGE extra. It is
     * used for load failures, save failures and download errors that arrive without a message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elreza.roostersound.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.roostersound.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.roostersound.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.roostersound.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elreza.roostersound.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * LOADED and CANCELLED carry the cache file name rather than a URI. CANCELLED is sent for both
     * cancelled loads and cancelled saves.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.roostersound.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.roostersound.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.roostersound.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.roostersound.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.roostersound.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.roostersound.extra.FROM_URI", fromUri);
        intent.putExtra("com.elreza.roostersound.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    boolean isPending(String fromUri) {
        // True if pending downloads are being tracked and the requested
        // file is among them
        return pendingDownloads != null && fromUri != null &&
                pendingDownloads.contains(fromUri);
    }

    /**
     * Recreates the set after the receivers have nulled it on emptying. Because it is a set,
     * repeated DOWNLOADING broadcasts for one URI still leave a single entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(fromUri);
    }

    /**
     * Returns true once a delete is accepted, before the background FileDeleteTask reports its
     * result. It returns false, with nothing changed, unless the URI is non-empty and cached and a
     * network is available.
     */
    public boolean deleteCache(final String fromUri) {
        boolean result = false;

        if (currentCache != null && fromUri != null && fromUri.length() > 0 &&
                NetworkUtils.isNetworkAvailable() && currentCache.isCached(fromUri)) {
            final String path = currentCache.getPath(fromUri);

            if (path != null && path.length() > 0) {
                // An existing file is removed in the background, and the entry is reset to
                // unflagged READY only when that succeeds. A file that is already missing is reset
                // at once, and no DELETED broadcast is sent.
                if (new File(path).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                                                public void onResult(boolean success) {
                                                                    if (success) {
                                                                        currentCache.setFlag(fromUri, false);
                                                                        currentCache.setStatus(fromUri, READY);

                                                                        // Notify any providers that may be listening for this status
                                                                        broadcastDeleted(fromUri, path);
                                                                    }
                                                                    else {
                                                                        // Notify any providers that may be listening for this status
                                                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                                                    }
                                                                }

                                                            });
                    task.execute(path);
                }
                else {
                    currentCache.setFlag(fromUri, false);
                    currentCache.setStatus(fromUri, READY);
                }
            }

            // This is reached whenever the entry was cached, even if its recorded path was empty
            // and nothing was reset.
            result = true;
        }

        return result;
    }

    /**
     * This only asks FileDownloader to cancel. The status, the pending set and the counter change
     * later, when the CANCELLED broadcast reaches FileDownloaderReceiver; entries that are neither
     * QUEUED nor DOWNLOADING are left alone.
     */
    public void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            ItemStatus status = currentCache.getStatus(fromUri);

            if (status == QUEUED || status == DOWNLOADING) {
                Intent intent = new Intent("com.elreza.roostersound.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.elreza.roostersound.extra.FROM_URI", fromUri);
                intent.putExtra("com.elreza.roostersound.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.elreza.roostersound.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * CacheItem.empty() is used only when there is no map; otherwise the result is whatever the
     * map returns for the URI.
     */
    public CacheItem getCacheItem(String fromUri) {
        CacheItem result = null;

        if (currentCache != null)
            result = currentCache.getItem(fromUri);
        else
            result = CacheItem.empty();

        return result;
    }

    /**
     * This lookup and the two below return false or an empty string when there is no current map,
     * as after onDestroy.
     */
    public boolean containsItem(String fromUri) {
        boolean result = false;

        if (currentCache != null)
            result = currentCache.contains(fromUri);

        return result;
    }

    public boolean isInCache(String fromUri) {
        boolean result = false;

        if (currentCache != null)
            result = currentCache.isCached(fromUri);

        return result;
    }

    public String getCachedFilePath(String fromUri) {
        String result = "";

        if (currentCache != null)
            result = currentCache.getPath(fromUri);

        return result;
    }

    public String getItemFileName(String fromUri) {
        String result = "";

        if (currentCache != null)
            result = currentCache.getFileName(fromUri);

        return result;
    }

    /**
     * Saves the cache if any changes have been made
     */
    private void saveCacheIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Example: a status change at time 1000 after a save recorded at 900 gives true. Once SAVED
     * arrives at 1200 it gives false until the next change; both stamps come from
     * System.currentTimeMillis.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Save the current cache under the given file name
     */
    private void saveCache(String fileName) {
        // Unlike saveCacheIfChanged this does not check for changes, but startSaver still drops
        // the request if that file is already being saved.
        startSaver(fileName, currentCache);
    }

    /**
     * Load cached file archive into memory
     */
    final void loadCache(String fileName) {
        // Do empty or already-loading check. Am I already doing the
        // right thing?
        if (fileName != null && fileName.length() > 0 &&
                !fileName.equals(loadingFileName)) {
            // loadingFileName is set before startService, so a second call for the same file
            // during the load is dropped. The loader receiver clears it on CANCELLED,
            // FILE_NOT_FOUND and ERROR, and on LOADED when the file is still current.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elreza.roostersound.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);

            // I am here, so I should cancel any queued loads of the
            // same file.
            if (fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * Loads a (potentially) cached cache file into memory for
     * merging, then delete the file if successful.
     */
    public void mergeAndDeleteCache(String fileName) {
        // Unlike loadCache this sets no loadingFileName, so it neither blocks nor is blocked by a
        // normal load. The loader receiver tells its results apart by the MERGE_AND_DELETE extra.
        if (fileName.length() > 0) {
            // Skip the load if this file is already flagged
            boolean known404 = false;
            SharedPreferences prefs =
                getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
            if (prefs != null)
                known404 = prefs.getBoolean(NOT_FOUND_PREF_PREFIX + fileName, false);
            // A file flagged by setNotFoundFlag is skipped, and so is the current file, since
            // merging it into itself and deleting it would lose it.
            if (!known404 && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.elreza.roostersound.extra.FILENAME", fileName);
                intent.putExtra("com.elreza.roostersound.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Close the current cache and switch to a new one, loading the new
     * one into memory if it is not already cached.
     */
    public void selectCache(String fileName) {
        // Selecting the file that is already current does nothing. When the current cache already
        // has a name, that map is registered and saved under its old name before the switch, so a
        // later selectCache of that name finds the same map.
        if (fileName.length() > 0) {
            if (currentCache != null) {
                // If nothing changes, then do nothing
                if (fileName.equals(currentFileName))
                    return;

                // Save the current cache, set it to our static registry
                if (currentFileName != null && currentFileName.length() > 0) {
                    // Registering before saving matters because the saver is given only the file
                    // name.
                    registerCache(currentFileName, currentCache);
                    saveCache(currentFileName);
                }
                else {
                    // No current file yet, so merge the current entries into the new one
                    switchToFile(fileName, true);
                    return;
                }
            }

            // Reached after the named previous cache has been saved, or when there is no map at
            // all. No merge happens, so the new current map is the registered one or starts empty.
            switchToFile(fileName, false);
        }
    }

    /**
     * Establish a new cache under fileName as the current cache.
     * <p>
     * If such a cache has already been established before and registered,
     * then it is retrieved from the registry, set the current caching map,
     * and optionaly merged with the current map, then and set as the
     * current map.
     * <p>
     * If not, then a new cache, empty or optionally merged with the current
     * map, is established and set at the current cache and an automatic load
     * is queued.
     */
    private void switchToFile(String fileName, boolean merge) {
        // The lookup happens before currentCache changes. The outgoing name still resolves
        // afterwards, because selectCache registered it first.
        AudioCacheMap existingCache = getCache(fileName);

        // Not in the registry: start a new map (with the current entries when merging), register
        // it, and load the file in the background. The LOADED handler later merges these entries
        // into the map the loader registers.
        if (existingCache == null) {
            AudioCacheMap previousCache = currentCache;
            // The new map is registered before loadCache, so the LOADED handler's
            // switchToFile(fileName, true) finds either the map the loader registered or this same
            // map. In the second case existingCache equals currentCache and no merge runs.
            currentCache = new AudioCacheMap(getMaxCacheEntries(), mapDeleteListener);
            currentCache.statusCallback = cacheStatusListener;
            if (merge && previousCache != null)
                currentCache.merge(previousCache);
            registerCache(fileName, currentCache);
            loadCache(fileName);
        }
        else {
            // A map taken from the registry may have had its callbacks cleared by onDestroy, so
            // both are bound again before it becomes current.
            existingCache.deleteCallback = mapDeleteListener;
            existingCache.statusCallback = cacheStatusListener;
            // The identity test prevents merging a map into itself. That happens when the registry
            // still holds the very map that is current.
            if (merge && currentCache != null && existingCache != currentCache) {
                existingCache.merge(currentCache);
            }
            currentCache = existingCache;
        }

        // The name changes only after the map is in place, so download() stamps requests with the
        // name of the map that now holds them.
        currentFileName = fileName;
    }

    /**
     * Start an async save in the AudioCacheSaver service.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        // The saver intent carries only the file name, so the map is registered under that name
        // first. A request for a file already being saved is dropped, not queued.
        if (fileName != null && fileName.length() > 0 && cache != null &&
                !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra("com.elreza.roostersound.extra.FILENAME", fileName);
            savingFileName = fileName;
            // startForegroundService is required from Android 8 on to start a service that may run
            // while the app is in the background, and the started service must then call
            // startForeground itself.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Built once and reused. download() and the PROGRESS handler change the content text and
     * progress on this shared builder, and its channel id must match the channel created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);  
        }

        return notificationBuilder;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind( Intent intent ) {
        return true;
    }

	/**
	 * Each bind gets a new ServiceBinder wrapping this instance.
	 */
	@Override
    public IBinder onBind( Intent intent ) {
        return new ServiceBinder<>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

        // This is set first because the broadcast helpers and every receiver registration below
        // use it.
        localBroadcastManager = LocalBroadcastManager
                                 .getInstance(this);

        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
	    // Create channels if necessary
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        // Notification channels exist only from API 26. Creating a channel whose id already
	        // exists does not duplicate it, so this can run on every create.
	        NotificationChannel channel = new NotificationChannel("audio_cache",
	                                               getString(R.string.audio_manager_notification_channel),
	                                               NotificationManager.IMPORTANCE_LOW);
	        // Low importance, a secret lock-screen entry, and no badge, lights or vibration keep
	        // the download notification quiet.
	        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
	        channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
	    }

        // I have to have a current cache
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(getMaxCacheEntries(), mapDeleteListener);

        // The map from the field initializer is normally still here; it is replaced only when it
        // is null or the shared EMPTY map, and then it gets the status callback.
        currentCache.statusCallback = cacheStatusListener;

        // Register for file downloader messages
        if (downloaderReceiver == null) {
            // Each receiver is registered once, guarded by its null field, and unregistered in
            // onDestroy. This one takes every FileDownloader result for downloads in any cache.
            IntentFilter intentFilter = new IntentFilter("com.elreza.roostersound.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.elreza.roostersound.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.elreza.roostersound.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.elreza.roostersound.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.elreza.roostersound.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();

            // Register the downloader broadcast receiver to communicate with the
            // downloader that's off on its own
            if (this.downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        // Register for cache savers messages
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elreza.roostersound.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.elreza.roostersound.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.elreza.roostersound.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The in-flight save name is reset together with the registration, so a stale
                // value cannot block the first save.
                savingFileName = "";
            }
        }

        // Register for cache loader messages
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elreza.roostersound.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.elreza.roostersound.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.elreza.roostersound.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.elreza.roostersound.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        // The updater receiver reports on entries that FileDownloaderReceiver handed to
        // AudioCacheUpdater for other cache files.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elreza.roostersound.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.elreza.roostersound.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.elreza.roostersound.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
        
            // Register the updater broadcast receiver to communicate with the
            // updater that's off on its own
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
	}
	
	@Override
    public void onDestroy() {
        // unregister from broadcasts
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
	
        // This runs after the saver receiver has been unregistered, so its SAVED broadcast is not
        // handled by this instance. It has to come before currentCache is nulled, because
        // startSaver registers and saves that map.
        saveCacheIfChanged();

        if (currentCache != null) {
            // Callbacks are cleared because the map may stay in the static registry after this
            // service is gone; switchToFile and the loader receiver bind them again when the map
            // becomes current.
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    /**
     * Gives back one count taken by startForegroundNotification.
     */
    private void releaseDownloadCount() {
        // Example: with two downloads queued, the count goes from 2 to 1 on the first terminal
        // broadcast and from 1 to 0 on the second, which saves any changes and removes the
        // notification. An extra release at 0 clamps back to 0 and repeats both steps.
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    private void startForegroundNotification(Notification notification) {
        // Each call adds one to the counter. releaseDownloadCount takes it back, from download()
        // when nothing was queued and from the receiver handlers.
        activeDownloadCount++;
        // Every call reposts under the same id that the PROGRESS handler uses, so there is one
        // notification however many downloads are running.
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not recreate the service with a null intent after
        // killing it. Actions not listed below are ignored.
        String action = intent.getAction();

        if (action.equals("com.elreza.roostersound.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.elreza.roostersound.AudioCache.action.SAVE_CACHE")) {
            // If not supplied a valid file name, use the current file name
            String fileName = intent.getStringExtra("com.elreza.roostersound.extra.FILENAME");
            // A missing name falls back to currentFileName. If both are empty, startSaver ignores
            // the request.
            if (fileName == null || fileName.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;

            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE writes even when nothing
            // has changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.elreza.roostersound.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasPendingChanges())
                saveCache(fileName);
        }
        else if (action.equals("com.elreza.roostersound.AudioCache.action.LOAD_CACHE")) {
            // If not supplied a valid file name, use the current file name
            String fileName = intent.getStringExtra("com.elreza.roostersound.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;

            // loadCache likewise ignores an empty name and a file that is already loading.
            loadCache(fileName);
        }
        else if (action.equals("com.elreza.roostersound.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.elreza.roostersound.AudioCache.action.DOWNLOAD")) {
            // The extras mirror download()'s parameters: overwrite and autoplay default to false,
            // and the PendingIntent is null when it is absent.
            String fromUri = intent.getStringExtra("com.elreza.roostersound.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elreza.roostersound.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.elreza.roostersound.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.elreza.roostersound.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.elreza.roostersound.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.elreza.roostersound.extra.FROM_URI");
            deleteCache(fromUri);
        }

        return Service.START_NOT_STICKY;
    }
	
	/**
	 * Handles AudioCacheLoader results for two kinds of load, told apart by MERGE_AND_DELETE.
	 * Normal loads are started by loadCache and tracked through loadingFileName; merge-and-delete
	 * loads are started by mergeAndDeleteCache and are not tracked.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            boolean error = false;
            String action = intent.getAction();

            if ("com.elreza.roostersound.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.elreza.roostersound.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    // Merge-and-delete load path: merge the loaded cache
                    // and delete the cache file from internal storage on a
                    // background thread.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.elreza.roostersound.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // error starts as true, so every way out of the merge below that does not
                        // find the loaded map skips the LOADED broadcast.
                        error = true;
                        if (!fileName.equals(currentFileName)) {
                            // The merge goes ahead only if a map is registered under the loaded
                            // name. Otherwise nothing changes and nothing is broadcast.
                            AudioCacheMap loadedCache = AudioCacheService.getCache(fileName);
                            if (loadedCache != null) {
                                // Set up the loaded cache as our current cache
                                loadedCache.deleteCallback = mapDeleteListener;
                                loadedCache.statusCallback = cacheStatusListener;
                                // The current entries are merged into the loaded map, which then
                                // replaces the current map and is registered under the current
                                // file name. With an empty currentFileName, registerCache ignores
                                // that call.
                                if (loadedCache != currentCache && currentCache != null)
                                    loadedCache.merge(currentCache);
                                currentCache = loadedCache;
                                registerCache(currentFileName, currentCache);

                                // Hop on the background thread to do the file deletion
                                final File cacheFile = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The result of the delete is not used.
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                                                                @Override
                                                                                public void onResult(boolean success) {
                                                                                    // Nothing to report once the file is deleted
                                                                                }
                                                                            });
                                    task.execute(cacheFilePath);
                                }
                                // Write the not-found flag so this file is not
                                // loaded for merging again.
                                setNotFoundFlag(AudioCacheService.this, fileName);
                                // The flag above is written even when the file was already gone,
                                // so mergeAndDeleteCache never loads this name again.
                                // Unregistering the loaded name stops it from resolving to the map
                                // that is now current.
                                if (AudioCacheService.cacheRegistry != null)
                                    AudioCacheService.cacheRegistry.remove(fileName);
                                error = false;
                            }
                        }
                        if (!error) {
                            // Stamping the change makes hasPendingChanges true, so the merged
                            // entries are written under the current name at the next
                            // saveCacheIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    // Normal load path
                    else if (fileName.equals(currentFileName)) {
                        // A LOADED for a file that is no longer current changes nothing. For the
                        // current file, switchToFile finds the map in the registry and merges in
                        // the entries gathered while the load ran.
                        switchToFile(fileName, true);

                        // Just for paranoia, I don't want to leave this queued for
                        // loading again when I already have loaded it
                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";

                        // I am officially nolonger loading
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.elreza.roostersound.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.elreza.roostersound.extra.FILENAME");

                // Only the tracked normal load is matched; merge-and-delete loads never set
                // loadingFileName.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Report the cancelled load
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.elreza.roostersound.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.elreza.roostersound.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elreza.roostersound.extra.MERGE_AND_DELETE", false);

                // A missing merge-and-delete file is flagged so it is not tried again.
                // setNotFoundFlag ignores a null or empty name.
                if (mergeAndDelete) {
                    // Write the not-found flag so this file is skipped on
                    // later merges.
                    setNotFoundFlag(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    // Report the failed load
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.elreza.roostersound.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.elreza.roostersound.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elreza.roostersound.extra.MERGE_AND_DELETE", false);

                // Merge-and-delete errors are dropped without writing a flag, so a later
                // mergeAndDeleteCache for that file tries again.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        // Report the failed load
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
	}

    /**
     * All three outcomes clear savingFileName and then start any queued load. Only SAVED moves
     * lastSaveTime, so after CANCELLED or ERROR hasPendingChanges stays true and the next
     * saveCacheIfChanged writes again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elreza.roostersound.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.elreza.roostersound.extra.FILENAME");

                // Results for any file other than the one being saved are ignored.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // I am officially done waiting
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.elreza.roostersound.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.elreza.roostersound.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";

                    // I might be asked to load another file
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // The queued load runs only after the save has finished, whether it
                        // succeeded, was cancelled or failed.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.elreza.roostersound.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.elreza.roostersound.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // I am officially done waiting
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    // I might be asked to load another file
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.elreza.roostersound.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.elreza.roostersound.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // I am officially done waiting
                    broadcastError();
                    savingFileName = "";

                    // I might be asked to load another file
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Tracks the handoffs that FileDownloaderReceiver makes to AudioCacheUpdater. It never touches
     * currentCache; it only works the pending set, the counter, autoplay and the DOWNLOADED
     * broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elreza.roostersound.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elreza.roostersound.extra.KEY");

                // Update the actual cached entry based on data
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.elreza.roostersound.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.elreza.roostersound.extra.AUTOPLAY", false);

                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.elreza.roostersound.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the entry is still
                                // reported as downloaded.
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException cee) { }
                        }
                    }

                    // Example: a download queued before selectCache switched files is still
                    // pending but missing from the new map, so DOWNLOADED skips it there and only
                    // this branch releases its count. A URI already removed there is not released
                    // twice.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null)  {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, path);
                        releaseDownloadCount();
                    }
                    else
                        broadcastDownloaded(fromUri, path);
                }
            }
            else if ("com.elreza.roostersound.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elreza.roostersound.extra.KEY");

                // Update the actual cached entry based on data
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null)  {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    releaseDownloadCount();
                }
            }
            else if ("com.elreza.roostersound.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elreza.roostersound.extra.KEY");

                // Update the actual cached entry based on data
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null)  {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    releaseDownloadCount();
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Was this part of our current cache?
            String fileName = intent.getStringExtra("com.elreza.roostersound.extra.AUDIO_CACHE_FILENAME");
            // True when this cache file requested the download, since download() stamps
            // currentFileName into the request. A null or different name means another cache, or
            // this service before a switch, started it.
            boolean currentCacheIsInitiator = fileName != null && fileName.equals(currentFileName);

            if ("com.elreza.roostersound.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Only handle downloads started for the current cache or
                // for entries it contains
                String fromUri = intent.getStringExtra("com.elreza.roostersound.extra.FROM_URI");
                
                // A foreign download is handled only if the current map holds that URI. This
                // receiver is registered only between onCreate and onDestroy, so currentCache is
                // not null here.
                if (fromUri != null && fromUri.length() > 0 && 
                        (currentCacheIsInitiator || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.elreza.roostersound.extra.TO_PATH");

                    // Update the actual cached entry based on data
                    currentCache.setStatus(fromUri, DOWNLOADING);
                    // Marking the URI pending here adds no count; releaseDownloadCount clamps at
                    // zero if the later release has no matching raise.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            else if ("com.elreza.roostersound.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean fromPendingDownloads = false;

                String fromUri = intent.getStringExtra("com.elreza.roostersound.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCacheIsInitiator || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.elreza.roostersound.extra.TO_PATH");
                        fromPendingDownloads = true;

                        // Update the actual cached entry based on data
                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.elreza.roostersound.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.elreza.roostersound.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException cee) { }
                            }
                        }

                        // This must be read before the removal below. If it were moved after it, a
                        // pending foreign download would never release its count.
                        if (!currentCacheIsInitiator && !isPending(fromUri))
                            fromPendingDownloads = false;

                        if (pendingDownloads != null)  {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (fromPendingDownloads) {
                            releaseDownloadCount();
                        }
                    }

                    // This runs in addition to the block above. A foreign download that the
                    // current map also holds updates this map and, through AudioCacheUpdater, the
                    // cache file that started it; a null file name skips the handoff.
                    if (!currentCacheIsInitiator) { // External thing
                        String toPath = intent.getStringExtra("com.elreza.roostersound.extra.TO_PATH");

                        // Kick off service to update entry asynchronously
                        if (fileName != null && fileName.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            // Tell the updater to set the cache entry matching the
                            // given fileName and uri using the given path

                            Intent updaterIntent = new Intent("com.elreza.roostersound.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // Copy any extras I might have and that I don't know myself
                            updaterIntent.putExtras(intent.getExtras());

                            // Set values
                            updaterIntent.putExtra("com.elreza.roostersound.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.elreza.roostersound.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.elreza.roostersound.extra.PATH", toPath);

                            // The copied downloader extras go in first and the file name, key and
                            // path are set after them, so the explicit values win. The updater is
                            // started as a foreground service for the same reason as the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.elreza.roostersound.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.elreza.roostersound.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && 
                        (currentCacheIsInitiator || currentCache.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.elreza.roostersound.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.elreza.roostersound.extra.TOTAL_BYTES", 0);

                    // Calculate file name
                    String toPath = intent.getStringExtra("com.elreza.roostersound.extra.TO_PATH");
                    // Example: a TO_PATH of /a/b/track.mp3 gives track.mp3. A path with only
                    // backslashes is split on the last backslash, and a path with no separator is
                    // shown whole.
                    String fileNameText = "";
                    if (toPath != null) {
                        int index = toPath.lastIndexOf('/');
                        if (index < 0)
                            index = toPath.lastIndexOf('\\');
                        if (index >= 0) {
                            fileNameText = toPath.substring(index + 1);
                        }
                        else
                            fileNameText = toPath;
                    }
                
                    // Update the download notification to include the progress.
                    Notification notification = getNotificationBuilder().setContentText(fileNameText)
                                                                        .setProgress((int)totalBytes, (int)progressBytes, false)
                                                                        .build();
                    // Posting under the foreground id updates the single download notification.
                    // When TOTAL_BYTES is absent both values default to 0, and a maximum of 0 that
                    // is not indeterminate shows no progress bar.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.elreza.roostersound.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elreza.roostersound.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && 
                        (currentCacheIsInitiator || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CANCELLED);

                    // The count is released when this cache started the download or the URI is
                    // still pending; once the URI has been removed, the updater's CANCELLED cannot
                    // release it again.
                    if (currentCacheIsInitiator || isPending(fromUri)) {
                        if (pendingDownloads != null)  {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        releaseDownloadCount();
                    }
                }
            }
            else if ("com.elreza.roostersound.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elreza.roostersound.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && 
                        (currentCacheIsInitiator || currentCache.contains(fromUri))) {
                    // A non-empty ERROR_MESSAGE is forwarded with the URI as FILE. Otherwise the
                    // generic error goes out with an empty FILE.
                    currentCache.setStatus(fromUri, ERROR);
                    String errorMessage = intent.getStringExtra("com.elreza.roostersound.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.elreza.roostersound.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.elreza.roostersound.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.elreza.roostersound.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();

                    // The release rule matches the CANCELLED branch, so each failed download gives
                    // back at most one count here.
                    if (currentCacheIsInitiator || isPending(fromUri)) {
                        if (pendingDownloads != null)  {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        releaseDownloadCount();
                    }
                }
            }
        }
    }
}
