/*
 * Test host that stands in for the Android process around AudioCacheService. The constructor
 * resets two static singletons, points java.io.tmpdir at the app's cache folder, starts a loopback
 * HTTP server, creates the service and registers a local receiver that appends one line per
 * broadcast to events. A test calls serve for a URL, send to deliver an action, then await, which
 * keeps draining started services through run until its condition holds. restart stands in for
 * process death, and close stops the server and puts tmpdir back.
 */
package com.elreza.roostersound;

import android.app.*;
import android.content.*;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

import static org.robolectric.Shadows.shadowOf;

/** Plays the host for the audio cache: runs what it starts, serves HTTP, records its broadcasts. */
class CacheHost {
    /**
     * "tone" is 4 bytes, so 750 copies give 3000 bytes, matching the 3000-byte length serve
     * declares and its two 1500-byte halves.
     */
    static final byte[] SOUND = "tone".repeat(750).getBytes();
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> events = new ArrayList<>();
    /**
     * Port 0 lets the system pick a free port; serve reads the real one back from getAddress.
     */
    final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    private final String tmpDir = System.getProperty("java.io.tmpdir");
    /**
     * Created on first need in run and then reused, so every downloader intent reaches the same
     * instance and its own queue.
     */
    private FileDownloader downloader;
    AudioCacheService service;

    CacheHost() throws Exception {
        // Both fields are static and outlive a test; nulling the broadcast manager means receivers
        // from earlier hosts stop collecting events.
        clear(LocalBroadcastManager.class, "mInstance");
        clear(AudioCacheService.class, "cacheRegistry");
        // close restores the saved value, so each host must be closed.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath()); // as Android sets it
        server.start();
        start();
        IntentFilter filter = new IntentFilter("com.elreza.roostersound.FileDownloader.broadcast.PROGRESS");
        for (String name : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED LOADED SAVED".split(" "))
            filter.addAction("com.elreza.roostersound.AudioCache.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps what follows the last dot, so "...AudioCache.broadcast.DOWNLOADED" is
                // logged as "DOWNLOADED".
                String event = intent.getAction().replaceAll(".*\\.", "");
                if (event.equals("PROGRESS")) { // the notification the service just updated
                    Bundle extras = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification).extras;
                    // Gives entries of the form "PROGRESS progress/max", read from the
                    // notification at the moment the broadcast arrives.
                    event += " " + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                }
                String status = intent.getStringExtra("com.elreza.roostersound.extra.STATUS");
                // A status extra is appended after a space, so a DOWNLOADED broadcast with status
                // S is logged as "DOWNLOADED S".
                events.add(status == null ? event : event + " " + status);
            }
        }, filter);
    }

    /**
     * Passing null as the target only works for static fields; an instance field would throw
     * NullPointerException.
     */
    static void clear(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    void start() {
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** The process ends (the static registry with it) and the service starts again. */
    AudioCacheService restart() throws Exception {
        service.onDestroy();
        // Drains whatever onDestroy started before the registry is cleared and the new service is
        // created.
        run();
        clear(AudioCacheService.class, "cacheRegistry");
        start();
        return service;
    }

    void close() {
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    /** Serves SOUND at path; with a gate, its second half waits until the gate opens. */
    String serve(String path, int code, String type, CompletableFuture<Void> gate) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            // The full length is declared before any bytes are sent, so while a gate holds the
            // client has read half a body it knows is incomplete.
            exchange.sendResponseHeaders(code, 3000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND, 0, 1500);
                out.flush();
                if (gate != null)
                    gate.completeOnTimeout(null, 10, TimeUnit.SECONDS).join();
                out.write(SOUND, 1500, 1500);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void send(String action, String fromUri) throws Exception {
        Intent intent = new Intent("com.elreza.roostersound.AudioCache.action." + action);
        service.onStartCommand(intent.putExtra("com.elreza.roostersound.extra.FROM_URI", fromUri), 0, 1);
        run();
    }

    /** Runs the started services: the downloader on its own queue (one instance), the others at once. */
    void run() throws Exception {
        // Runs posted main-thread work first, since that may start the services picked up below.
        shadowOf(app.getMainLooper()).idle();
        // Services started while one is being handled join the same queue, so this loop drains
        // them too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (type == FileDownloader.class) {
                if (downloader == null)
                    downloader = Robolectric.buildService(FileDownloader.class).create().get();
                downloader.onStartCommand(intent, 0, 1);
            } else
                type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(Robolectric.buildService(type, intent).create().get(), intent);
            shadowOf(app.getMainLooper()).idle();
        }
    }

    /** Plays the host until the condition holds. */
    void await(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms for up to 10 s, running started services between checks, and puts the
        // event log in the failure message.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; broadcasts: " + events);
            run();
        }
    }
}
