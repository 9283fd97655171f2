/*
 * Owns at most one MediaPlayer and plays the prepared players that bound screens pass to play.
 * Each call releases the previous player and posts a foreground notification with the track title
 * and the title of the last playlist handed over. It then starts the service, so playback survives
 * unbinding. When the track completes, the player is freed and the service stops itself.
 */
package com.elreza.roostersound;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

/**
 * Plays the prepared player a bound screen hands it, as a foreground service whose notification
 * names the track and the playlist the playlist managers last handed over.
 */
public class AudioService extends Service {
    /**
     * Volatile so that a playlist set from another thread is seen by the next play; either hook
     * just replaces it.
     */
    static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Channels exist only from Android O; low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_playback",
                                                   getString(R.string.audio_playback_notification_channel),
                                                   NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the native player so a playing track does not outlive the service.
        if (player != null) {
            player.release();
            player = null;
        }

        super.onDestroy();
    }

    /**
     * Plays the track in place of the one before. The service starts itself, so playback goes on
     * when the screen unbinds, and stops itself when the track completes.
     */
    void play(MediaPlayer newPlayer, String title) {
        // Releasing stops the old track, so only one plays at a time.
        if (player != null) {
            player.release();
        }
        player = newPlayer;

        // Read once, so the null check and the title use the same playlist.
        Playlist current = playlist;
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_playback")
                .setContentTitle(title)
                .setContentText(current != null ? current.title : "")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // Starting turns the bound service into a started one that keeps running after unbind;
        // calling startForeground right after meets the startForegroundService requirement.
        ContextCompat.startForegroundService(this, new Intent(this, AudioService.class));
        startForeground(R.id.audio_playback_notification, notification);

        // stopForeground(true) also removes the notification; stopSelf ends only the started
        // state, so a screen still bound keeps the service alive.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer completed) {
                player.stop();
                player.release();
                player = null;
                stopForeground(true);
                stopSelf();
            }
        });
        // The player arrives already prepared by AudioItemLoader, so it can start directly.
        player.start();
    }
}
