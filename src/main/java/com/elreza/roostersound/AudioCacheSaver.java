package com.elreza.roostersound;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the audio cache issue writes this.
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
