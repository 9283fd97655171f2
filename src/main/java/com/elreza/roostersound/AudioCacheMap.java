package com.elreza.roostersound;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries by URI, oldest first. Past maxEntries the eldest entry is dropped and its file
 * deleted. Written and read as a whole (callbacks left out) by AudioCacheSaver and AudioCacheLoader.
 */
final class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * maxEntries 0 means trim() keeps no entry, so this map holds none.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Not written by write(); after read() both are null until the owner sets them again.
     */
    transient StatusCallback statusCallback;
    transient DeleteCallback deleteCallback;

    private final int maxEntries;
    /**
     * Insertion order: reading or updating an entry never moves it, so the eldest is always the
     * first key added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int maxEntries, DeleteCallback deleteCallback) {
        this.maxEntries = maxEntries;
        this.deleteCallback = deleteCallback;
    }

    static AudioCacheMap read(InputStream in) throws IOException {
        try {
            // The caller owns the stream and closes it; this wrapper is not closed.
            return (AudioCacheMap) new ObjectInputStream(in).readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }

    /**
     * Holds the lock for the whole write, so no setter changes entries partway through.
     */
    synchronized void write(OutputStream out) throws IOException {
        // Flushed but not closed, so the caller's stream stays open.
        ObjectOutputStream stream = new ObjectOutputStream(out);
        stream.writeObject(this);
        stream.flush();
    }

    /**
     * Every setter goes through here, so setting anything on an unknown key adds it. The new entry
     * is last, so trim() removes it only when maxEntries is 0.
     */
    private synchronized CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
            trim();
        }
        return item;
    }

    // Drops the eldest entries past maxEntries and deletes their files.
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // E.g. maxEntries 3 and a fourth key added: one pass removes the first key added and
        // deletes its file.
        while (items.size() > maxEntries && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            File file = new File(eldest.getValue().path);
            // A file already gone counts as deleted; success is false only when delete() fails.
            boolean success = !file.exists() || file.delete();
            if (deleteCallback != null)
                deleteCallback.onDelete(eldest.getKey(), eldest.getValue().path, success);
        }
    }

    synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    synchronized void setProgress(String key, int progress, CacheItem.ItemStatus status) {
        entry(key).progress = progress;
        // Progress is set before the status callback fires, so the listener sees the new progress.
        setStatus(key, status);
    }

    synchronized void setStatus(String key, CacheItem.ItemStatus status) {
        CacheItem item = entry(key);
        // The callback fires only on a change; setting the same status twice notifies once.
        if (item.status != status) {
            item.status = status;
            if (statusCallback != null)
                statusCallback.onStatusChanged(key, status);
        }
    }

    synchronized void setFlag(String key, boolean flag) {
        entry(key).flag = flag;
    }

    synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    /**
     * A new file name for the key inside getDirectory().
     */
    String allocatePath(String key) {
        // A random UUID name, so each call gives a new file.
        return new File(getDirectory(), UUID.randomUUID().toString()).getPath();
    }

    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives an empty path, not null.
        return item != null ? item.path : "";
    }

    String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    /**
     * The app's own folder for downloads. Android points java.io.tmpdir at the app's cache
     * directory when it starts the app, so no Context is needed; the system may clear it, and
     * download() fetches an entry again when its file has gone.
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    synchronized CacheItem.ItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        // null means the key has no entry; every entry has a status object.
        return item != null ? item.status : null;
    }

    synchronized CacheItem getItem(String key) {
        return items.get(key);
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    /**
     * Puts the other map's entries into this one; the other's win.
     */
    void merge(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> copy;
        synchronized (other) {
            // Copied under other's lock, which is released before this lock is taken. No thread
            // holds both, so two maps merging into each other cannot deadlock.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Keys already here keep their place and new keys follow in other's order; trim() then
            // evicts from the oldest. The CacheItem objects are shared with other, not copied.
            items.putAll(copy);
            trim();
        }
    }
}
