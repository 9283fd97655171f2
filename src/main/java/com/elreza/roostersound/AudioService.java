package com.elreza.roostersound;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: the players issue writes playback.
public class AudioService extends Service {
    static volatile Playlist playlist;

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
}
