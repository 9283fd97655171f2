package com.elreza.roostersound;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: its status, download progress, whether its file is in the cache
 * (flag), and the path of that file.
 */
final class CacheItem implements Serializable {
    /**
     * Keep this id while the fields are unchanged, or items serialized earlier no longer read
     * back.
     */
    private static final long serialVersionUID = 1L;

    enum ItemStatus { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    /**
     * A new item starts READY, marked not in the cache, with an empty path.
     */
    ItemStatus status = ItemStatus.READY;
    int progress;
    boolean flag;
    String path = "";

    /**
     * Each call returns a new object, so a caller can change it without affecting any other item.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
