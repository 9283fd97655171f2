package com.elreza.roostersound;

import android.app.PendingIntent;

/**
 * What a client of the audio cache can ask of it.
 */
interface AudioCacheCallbacks {
    void setItemProgress(String key, int progress);

    void updateItemProgressStatus(String key, int progress, CacheItem.ItemStatus status);

    void setItemStatus(String key, CacheItem.ItemStatus status);

    void setItemFlag(String key, boolean value);

    /**
     * The intent is given with autoPlay, for the implementer to use once the download is done.
     */
    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);
}
