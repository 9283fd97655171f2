/*
 * Persists a cache map registered with AudioCacheService to the app-private file of the same name,
 * one intent at a time on the IntentService's worker thread. The service goes foreground in
 * onCreate, before any intent is handled. The static notification and save helpers are shared with
 * AudioCacheUpdater, which saves maps the same way.
 */
package com.elreza.roostersound;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app-private file of that name, then broadcasts
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.elreza.roostersound.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification a cache service started with startForegroundService shows while it works,
     * on AudioCacheService's "audio_cache" channel.
     */
    static Notification notification(Context context) {
        // The "audio_cache" channel id must exist on Android O and later for this notification to
        // show; setOnlyAlertOnce keeps repeated posts quiet.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the map to the app-private file, replacing it.
     */
    static void save(Context context, String fileName, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any earlier contents; try-with-resources closes the stream even
        // when write throws.
        try (OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE)) {
            cache.write(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground at creation lets a start through startForegroundService meet the
        // platform's deadline for calling startForeground.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "SAVED";

        try {
            // A missing registration is turned into an IOException, so it takes the same ERROR
            // path as a failed write.
            if (cache == null)
                throw new IOException("No cache registered under " + fileName);
            save(this, fileName, cache);
        } catch (IOException e) {
            result = "ERROR";
        }

        // E.g. the action ends in ".broadcast.SAVED" on success and ".broadcast.ERROR" otherwise.
        Intent broadcast = new Intent("com.elreza.roostersound.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
