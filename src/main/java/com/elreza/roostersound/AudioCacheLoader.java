/*
 * Loads a saved audio cache map on the IntentService's worker thread and registers it with
 * AudioCacheService under its file name. It then sends a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR. The reply carries the file name and the merge flag (false when
 * absent), so the receiver can match it to its request.
 */
package com.elreza.roostersound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private file FILENAME into a map, registers it under that name, and broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.elreza.roostersound.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.elreza.roostersound.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";

        // FileNotFoundException is caught before IOException because it is a subclass; the stream
        // is closed on every path.
        try (InputStream in = openFileInput(fileName)) {
            // Registration happens only after a full read; unreadable or wrongly typed data
            // surfaces as IOException and gives ERROR.
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.elreza.roostersound.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
