/*
 * Records a finished download in a persisted cache map and saves it. Only SET_DOWNLOADED intents
 * are handled. The map registered in AudioCacheService is used when present, so screens holding it
 * see the change. Otherwise the map is read from the file, or a new one sized by
 * getMaxCacheEntries is started when no file exists.
 */
package com.elreza.roostersound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, or else the file itself), saves that file, and broadcasts SAVED or ERROR with
 * the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.elreza.roostersound.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reuses the saver's notification, under this service's own id.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;

        String fileName = intent.getStringExtra("com.elreza.roostersound.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elreza.roostersound.extra.KEY");
        String path = intent.getStringExtra("com.elreza.roostersound.extra.PATH");
        String result = "SAVED";

        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try (InputStream in = openFileInput(fileName)) {
                    cache = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    // This new map has no delete callback, so entries trimmed from it lose their
                    // files without notice.
                    cache = new AudioCacheMap(AudioCacheService.getMaxCacheEntries(), null);
                }
            }

            // Setting the path creates the entry if needed, which may trim the eldest entries. The
            // path is set before the flag, so once isCached is true for the key, getPath already
            // returns the new path.
            cache.setPath(key, path);
            cache.setFlag(key, true);
            // The map's statusCallback fires only if the status actually changes.
            cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, cache);
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.elreza.roostersound.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied back, so receivers get KEY, PATH and the file name to
        // match the reply.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
