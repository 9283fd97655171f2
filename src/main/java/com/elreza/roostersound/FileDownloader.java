package com.elreza.roostersound;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the audio cache issue writes this.
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
