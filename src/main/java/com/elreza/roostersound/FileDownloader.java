package com.elreza.roostersound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, and reports each step as a local
 * broadcast carrying the extras it was given. CANCEL stops a queued or running download of a URI.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.elreza.roostersound.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.elreza.roostersound.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.elreza.roostersound.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.elreza.roostersound.extra.TO_PATH";
    // PROGRESS goes out at most this often (and at the end): each one updates a notification
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    // URIs whose download is to stop; a download of one takes its mark away
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, on the main thread, because onHandleIntent handles intents one
        // at a time and would reach it only after the running download finishes. A running
        // download stops at its next block of data.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));

        // The cancel intent is still queued; onHandleIntent drops a mark no download took.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The source URI is also the key for cancel marks, so marks are per URI, not per intent.
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        // A queued CANCEL clears a mark that no download took, so a later download of that URI is
        // not stopped by it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }

        // Cancelled while still queued: this ends without opening a connection.
        if (cancelled.remove(fromUri)) {
            broadcast("CANCELLED", intent);
            return;
        }

        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.elreza.roostersound.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            // Parameters are dropped and case is folded with a fixed locale, so "text/html;
            // charset=utf-8" compares as "text/html". A missing header gives "".
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.elreza.roostersound.extra.UNACCEPTABLE_MIME_TYPES");

            // A non-2xx status or a listed MIME type ends as ERROR before the output file is
            // opened.
            if (code < 200 || code >= 300)
                errorMessage = fromUri + ": HTTP " + code + " " + connection.getResponseMessage();
            else if (unacceptable != null && unacceptable.contains(mimeType))
                errorMessage = fromUri + ": unacceptable content type " + contentType;
            else {
                broadcast("DOWNLOADING", intent);

                // This is -1 when the server sends no length; then PROGRESS comes only on the time
                // rule and TOTAL_BYTES is -1.
                long totalBytes = connection.getContentLengthLong();
                long progressBytes = 0;
                // Starting at 0 makes the first block always report.
                long lastProgressTime = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    int count;
                    // The mark is checked before every read, so a cancel stops the copy after at
                    // most one more 8192-byte block.
                    while (!cancelled.contains(fromUri) && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        progressBytes += count;

                        long now = System.currentTimeMillis();
                        // The equality sends a final report even within 250 ms. For example, a
                        // 3000-byte body always ends with PROGRESS 3000/3000.
                        if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS || progressBytes == totalBytes) {
                            lastProgressTime = now;
                            Intent progress = broadcastIntent("PROGRESS", intent);
                            progress.putExtra("com.elreza.roostersound.extra.PROGRESS_BYTES", progressBytes);
                            progress.putExtra("com.elreza.roostersound.extra.TOTAL_BYTES", totalBytes);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A network or file failure ends as ERROR; the partial file is deleted below.
            errorMessage = fromUri + ": " + e.getMessage();
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        // A cancel takes precedence over an error or a full copy: the file is deleted and only
        // CANCELLED is sent. Removing the mark keeps it from stopping a later download of this
        // URI.
        if (cancelled.remove(fromUri)) {
            file.delete();
            broadcast("CANCELLED", intent);
        }
        else if (errorMessage != null) {
            file.delete();
            Intent error = broadcastIntent("ERROR", intent);
            error.putExtra("com.elreza.roostersound.extra.ERROR_MESSAGE", errorMessage);
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
        else
            broadcast("DOWNLOADED", intent);
    }

    // A broadcast carrying every extra of the download intent (FROM_URI, TO_PATH,
    // AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT)
    private Intent broadcastIntent(String name, Intent intent) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        // An intent filter matches only if it lists every category of the intent, so receivers
        // must declare CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras are copied, so receivers can match a broadcast to its download.
        broadcast.putExtras(intent);
        return broadcast;
    }

    private void broadcast(String name, Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(name, intent));
    }
}
