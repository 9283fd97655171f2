package com.elreza.roostersound;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the audio cache issue writes this.
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
