package com.elreza.roostersound;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;

import static com.elreza.roostersound.CacheItem.ItemStatus.*;
import static org.junit.Assert.*;

/**
 * events gathers what the service reports in order, as names such as DOWNLOADED or "STATUS_CHANGE
 * QUEUED".
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String MP3 = "audio/mpeg";
    private CacheHost host;
    private List<String> events;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        host = new CacheHost();
        cache = host.service;
        events = host.events;
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Serves path as MP3 with status 200, then blocks until DOWNLOADED arrives. Returns the URI
     * for lookups.
     */
    private String download(String path) throws Exception {
        String uri = host.serve(path, 200, MP3, null);
        host.send("DOWNLOAD", uri);
        host.await(() -> events.contains("DOWNLOADED"));
        return uri;
    }

    @Test
    public void downloadsThenFindsInCache() throws Exception {
        String uri = download("/a.mp3");
        // Only the last report is certain, since the downloader always reports on reaching the
        // total. Earlier reports depend on timing, so they are removed before the order is
        // checked.
        assertTrue(events.contains("PROGRESS 3000/3000"));
        events.removeIf(event -> event.startsWith("PROGRESS"));
        // Each status change comes before the broadcast of the same step.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), events);
        assertArrayEquals(CacheHost.SOUND, Files.readAllBytes(Paths.get(cache.getCachedFilePath(uri))));
        assertTrue(cache.isInCache(uri));
        host.send("DOWNLOAD", uri);
        // A second request for a cached URI is answered without a new download.
        assertEquals("ALREADY_IN_CACHE", events.get(events.size() - 1));
        assertTrue(org.robolectric.Shadows.shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsFail() throws Exception {
        // One URI is refused by content type after its parameters are stripped, the other by HTTP
        // status. Both must end as ERROR with no file left.
        for (String uri : new String[] {host.serve("/page", 200, "text/html; charset=utf-8", null),
                host.serve("/gone.mp3", 404, MP3, null)}) {
            events.clear();
            host.send("DOWNLOAD", uri);
            host.await(() -> events.contains("ERROR"));
            assertEquals(ERROR, cache.getCacheItem(uri).status);
            assertFalse(new File(cache.getCachedFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelsRunningAndQueued() throws Exception {
        // The first response waits on gate, so that download is still running when both cancels
        // are sent.
        CompletableFuture<Void> gate = new CompletableFuture<>();
        String running = host.serve("/a.mp3", 200, MP3, gate);
        String queued = host.serve("/b.mp3", 200, MP3, null);
        host.send("DOWNLOAD", running);
        host.send("DOWNLOAD", queued);
        // Waiting for DOWNLOADING makes sure the first download has left the queue, so the two
        // cancels test different paths.
        host.await(() -> events.contains("DOWNLOADING"));
        cache.cancelDownload(running);
        cache.cancelDownload(queued);
        host.run();
        // Released only after the cancels, so the copy loop sees the mark at its next block.
        gate.complete(null);
        host.await(() -> cache.getCacheItem(queued).status == CANCELLED);
        assertEquals(CANCELLED, cache.getCacheItem(running).status);
        // Neither a partial file nor a DOWNLOADED event may remain for the cancelled download.
        assertFalse(new File(cache.getCachedFilePath(running)).exists() || events.contains("DOWNLOADED"));
    }

    @Test
    public void deletesCachedFile() throws Exception {
        String uri = download("/a.mp3");
        File file = new File(cache.getCachedFilePath(uri));
        host.send("DELETE", uri);
        host.await(() -> events.contains("DELETED"));
        assertFalse(file.exists() || cache.isInCache(uri));
        // After a delete the item reads READY again rather than ERROR or CANCELLED.
        assertEquals(READY, cache.getCacheItem(uri).status);
    }

    @Test
    public void savesAndLoadsAfterRestart() throws Exception {
        cache.selectCache("a.cache");
        cache.setItemFlag("k", true);
        cache.setItemStatus("k", DOWNLOADED);
        host.send("SAVE_CACHE", null);
        assertTrue(events.contains("SAVED") && host.app.getFileStreamPath("a.cache").exists());
        // A new service instance; the item must come back from a.cache on disk.
        cache = host.restart();
        cache.selectCache("a.cache");
        host.run();
        assertTrue(cache.isInCache("k") && events.contains("LOADED"));
        events.clear();
        host.send("LOAD_CACHE", null);
        // Reloading an already loaded cache reports only LOADED, with no status changes.
        assertEquals(Arrays.asList("LOADED"), events);
    }

    @Test
    public void switchesAndMerges() throws Exception {
        // w is set before any cache is selected. It must still be visible in a.cache, while y
        // stays in b.cache only.
        cache.setItemFlag("w", true);
        cache.selectCache("a.cache");
        cache.setItemFlag("x", true);
        cache.selectCache("b.cache");
        cache.setItemFlag("y", true);
        host.run();
        assertFalse(cache.isInCache("x"));
        cache.selectCache("a.cache");
        host.run();
        assertTrue(cache.isInCache("w") && cache.isInCache("x") && !cache.isInCache("y"));
        // The merge brings in y and deletes b.cache, recording it under "notfound_b.cache".
        cache.mergeAndDeleteCache("b.cache");
        host.await(() -> !host.app.getFileStreamPath("b.cache").exists());
        assertTrue(cache.isInCache("x") && cache.isInCache("y"));
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_b.cache", false));
        cache.mergeAndDeleteCache("b.cache");
        // A second merge of a cache recorded as gone starts no service.
        assertNull(org.robolectric.Shadows.shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void otherCacheDownloadGoesToItsFile() throws Exception {
        String uri = host.serve("/a.mp3", 200, MP3, null);
        cache.selectCache("b.cache");
        cache.download(uri, false, false, null);
        // Switching caches while the download runs must not move the result into a.cache.
        cache.selectCache("a.cache");
        host.await(() -> events.contains("DOWNLOADED"));
        AudioCacheMap other = AudioCacheMap.read(new FileInputStream(host.app.getFileStreamPath("b.cache")));
        assertTrue(other.isCached(uri) && !cache.containsItem(uri));
        assertArrayEquals(CacheHost.SOUND, Files.readAllBytes(Paths.get(other.getPath(uri))));
    }

    @Test
    public void mapRules() throws Exception {
        List<String> seen = new ArrayList<>();
        File file = File.createTempFile("evicted", null);
        // Room for two keys. The callback records each evicted key and whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> seen.add(key + " deleted " + success));
        map.statusCallback = (key, status) -> seen.add(key + " " + status);
        map.setPath("a", file.getPath());
        map.setFlag("a", true);
        map.setStatus("b", QUEUED);
        // The repeated QUEUED is reported once.
        map.setStatus("b", QUEUED);
        assertTrue(map.isCached("a") && !map.isCached("b"));
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setFlag("b", true);
        map.merge(other);
        // The merge takes the other map's item, so b reads READY with no status report.
        assertTrue(map.isCached("b") && map.getStatus("b") == READY);
        // c is a third key, so a, the key touched longest ago, is evicted and its file deleted.
        map.setStatus("c", DOWNLOADING);
        assertEquals(Arrays.asList("b QUEUED", "a deleted true", "c DOWNLOADING"), seen);
        assertFalse(file.exists() || map.contains("a"));
    }
}
