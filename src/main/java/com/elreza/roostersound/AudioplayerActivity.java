package com.elreza.roostersound;

import android.support.v7.app.AppCompatActivity;

// SKELETON: the players issue writes the screen.
public class AudioplayerActivity extends AppCompatActivity {
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
    boolean showingTrackInfo;
    String errorMessage;

    static void access$3200(AudioplayerActivity activity, AudioItem item, LoadResult result) { }
    static void access$4700(AudioplayerActivity activity) { }
    static void access$4900(AudioplayerActivity activity) { }
    static void access$5100(AudioplayerActivity activity) { }
}
