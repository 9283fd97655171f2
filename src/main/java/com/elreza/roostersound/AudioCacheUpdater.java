package com.elreza.roostersound;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the audio cache issue writes this.
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
