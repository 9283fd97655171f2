package com.elreza.roostersound;

// SKELETON: the audio cache issue writes this.
final class AudioCacheMap {
    interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusCallback statusCallback;
    DeleteCallback deleteCallback;

    AudioCacheMap(int maxEntries, DeleteCallback deleteCallback) { this.deleteCallback = deleteCallback; }

    void setProgress(String key, int progress) { }
    void setProgress(String key, int progress, CacheItem.ItemStatus status) { }
    void setStatus(String key, CacheItem.ItemStatus status) { }
    void setFlag(String key, boolean flag) { }
    void setPath(String key, String path) { }
    String allocatePath(String key) { return ""; }
    String getPath(String key) { return ""; }
    String getFileName(String key) { return ""; }
    String getDirectory() { return ""; }
    CacheItem.ItemStatus getStatus(String key) { return null; }
    CacheItem getItem(String key) { return null; }
    boolean contains(String key) { return false; }
    boolean isCached(String key) { return false; }
    void merge(AudioCacheMap other) { }
}
