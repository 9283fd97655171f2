package com.elreza.roostersound;

// SKELETON: the audio cache issue writes this.
final class CacheItem {
    enum ItemStatus { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    static CacheItem empty() { return new CacheItem(); }
}
