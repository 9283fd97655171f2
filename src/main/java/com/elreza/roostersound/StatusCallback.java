package com.elreza.roostersound;

interface StatusCallback {
    /**
     * AudioCacheTest shows a repeated, unchanged status being reported only once.
     */
    void onStatusChanged(String key, CacheItem.ItemStatus status);
}
