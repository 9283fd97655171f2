/*
 * Parameterized Robolectric tests run each playlist job (save, load, expand, cancel and the error
 * paths) on both manager services, which share extra names under X but differ in action prefix and
 * in the names of their static accessors. The private helpers pick the right class from first.
 * setUp resets the broadcast manager and the current playlist, then collects every broadcast under
 * the prefix into got. run clears got, builds a new service, may send CANCEL through
 * onStartCommand, calls onHandleIntent directly on the test thread and idles the main looper so
 * that saw can check the broadcasts by index. The static current playlist and the app's files
 * carry over between steps of one test.
 */
package com.elreza.roostersound;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ObjectOutputStream;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Each job as a player sends it, on both managers (first = AudioplayerPlaylistManager). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras use this same prefix on both managers; only actions and broadcasts use prefix.
     */
    private static final String X = "com.elreza.roostersound.PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final long DAY = 86400000L;
    private final boolean first;
    private final String prefix;
    private Application app;
    /**
     * Holds only the latest run's broadcasts, in arrival order.
     */
    private final List<Intent> got = new ArrayList<>();

    @Parameters(name = "first={0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[] {true}, new Object[] {false});
    }

    public PlaylistManagerTest(boolean first) {
        this.first = first;
        // The two managers expose their prefix under different method names.
        prefix = first ? AudioplayerPlaylistManager.getPrefix() : Audioplayer_1589838142_3a3a8a73df_PlaylistManager.getActionPrefix();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new singleton keeps receivers from earlier tests from collecting these broadcasts.
        CacheHost.clear(LocalBroadcastManager.class, "mInstance");
        // The current playlist is static and outlives a test, so each test starts with none.
        setCurrent(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @Test
    public void saveThenLoad() {
        Playlist p = seed();
        // One track, so the load can show that tracks survive the round trip.
        p.tracks.add(new AudioItem());
        setCurrent(p);
        run(job("SAVE", "pl"), false);
        saw(0, "PLAYLIST_SAVED", "FILENAME", "pl");
        // Cleared so that what is checked afterwards comes from the file, not from memory.
        setCurrent(null);
        // The file was written moments ago, well inside the one-day limit.
        run(load("pl").putExtra(X + "MAX_AGE_MILLISECS", DAY), false);
        saw(0, "PLAYLIST_LOADED", "PLAYLIST_ID", p.id);
        assertEquals("pl", got.get(0).getStringExtra(X + "FILENAME"));
        assertEquals(p.title, current().title);
        assertEquals(1, current().tracks.size());
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void errors() {
        // A file that does not exist is a PLAYLIST_NOT_LOADED case, not an ERROR.
        run(load("missing"), false);
        saw(0, "PLAYLIST_NOT_LOADED", "STATUS", "NOT_FOUND");
        // An empty filename is reported as ERROR_LOADING rather than NOT_FOUND.
        run(load(""), false);
        saw(0, "ERROR", "STATUS", "ERROR_LOADING");
        // Saving with no current playlist (cleared in setUp) fails.
        run(job("SAVE", "pl"), false);
        saw(0, "ERROR", "STATUS", "ERROR_SAVING");
        setCurrent(seed());
        // A playlist with no filename fails the same way.
        run(job("SAVE", null), false);
        saw(0, "ERROR", "STATUS", "ERROR_SAVING");
        setCurrent(null);
        run(expand(), false);
        saw(0, "ERROR", "STATUS", "ERROR_EXPANDING");
        // The failure is also kept as the manager's status after the run.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void expandAndSave() {
        Playlist p = seed();
        setCurrent(p);
        // One job gives two broadcasts: expanded first, then saved to "ex" because
        // SAVE_AFTER_EXPANDING is set.
        run(expand(), false);
        saw(0, "PLAYLIST_EXPANDED", "PLAYLIST_ID", p.id);
        saw(1, "PLAYLIST_SAVED", "FILENAME", "ex");
        String[] files = app.getResources().getStringArray(first ? R.array.audioplayer_files : R.array.audioplayer_1589838142_3a3a8a73df_files);
        assertEquals(files.length, current().tracks.size());
        // Tracks follow the order of the files array.
        assertEquals(files[1], current().tracks.get(1).path);
        // The seeded description survives the expansion.
        assertEquals("d", current().description);
        // The expanded playlist is the very object AudioService holds.
        assertSame(current(), AudioService.playlist);
        assertTrue(app.getFileStreamPath("ex").exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void cancel() throws Exception {
        write(System.currentTimeMillis());
        // The cancel reaches onStartCommand before onHandleIntent runs, so the job sees it from
        // its start.
        run(load("pl"), true);
        saw(0, "ERROR", "STATUS", "CANCELLED_LOADING");
        assertNull(current());
        setCurrent(seed());
        run(expand(), true);
        saw(0, "ERROR", "STATUS", "CANCELLED_EXPANDING");
        // A cancelled expand writes no "ex" file, even though it asks to save.
        assertFalse(app.getFileStreamPath("ex").exists());
    }

    @Test
    public void staleWhenOldOrFuture() throws Exception {
        long now = System.currentTimeMillis();
        // Two days old exceeds the one-day limit; one hour ahead (DAY / 24) is in the future, and
        // both count as stale.
        for (long time : new long[] {now - 2 * DAY, now + DAY / 24}) {
            write(time);
            run(load("pl").putExtra(X + "MAX_AGE_MILLISECS", DAY), false);
            saw(0, "PLAYLIST_NOT_LOADED", "STATUS", "STALE");
        }
        // Without MAX_AGE_MILLISECS the same file, last written an hour ahead, still loads, so no
        // age check applies.
        run(load("pl"), false);
        saw(0, "PLAYLIST_LOADED", null, null);
    }

    private void run(Intent intent, boolean cancel) {
        got.clear();
        // A new instance per run, with onHandleIntent called directly rather than on a worker
        // thread.
        IntentService s = first ? Robolectric.buildService(AudioplayerPlaylistManager.class, intent).create().get()
                : Robolectric.buildService(Audioplayer_1589838142_3a3a8a73df_PlaylistManager.class, intent).create().get();
        if (cancel) {
            s.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        }
        if (first) {
            ((AudioplayerPlaylistManager) s).onHandleIntent(intent);
        } else {
            ((Audioplayer_1589838142_3a3a8a73df_PlaylistManager) s).onHandleIntent(intent);
        }
        // Local broadcasts are posted to the main looper, so got stays empty until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * n indexes got; the extra is checked only when one is named.
     */
    private void saw(int n, String broadcast, String extra, String value) {
        assertEquals(prefix + "broadcast." + broadcast, got.get(n).getAction());
        if (extra != null) {
            assertEquals(value, got.get(n).getStringExtra(X + extra));
        }
    }

    private Intent job(String action, String filename) {
        return new Intent(prefix + "action." + action).putExtra(X + "FILENAME", filename);
    }

    private Intent load(String filename) {
        return first ? AudioplayerPlaylistManager.loadIntent(app, filename)
                : Audioplayer_1589838142_3a3a8a73df_PlaylistManager.createLoadIntent(app, filename);
    }

    private Intent expand() {
        // SAVE_AFTER_EXPANDING makes the expand also save under FILENAME "ex".
        return job("EXPAND", "ex").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", first ? R.array.audioplayer_files : R.array.audioplayer_1589838142_3a3a8a73df_files)
                .putExtra(X + "TITLES_RES_ID", first ? R.array.audioplayer_titles : R.array.audioplayer_1589838142_3a3a8a73df_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", first ? R.array.audioplayer_descriptions : R.array.audioplayer_1589838142_3a3a8a73df_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", first ? R.array.audioplayer_track_types : R.array.audioplayer_1589838142_3a3a8a73df_track_types);
    }

    private Playlist seed() {
        Playlist p = new Playlist();
        p.id = app.getString(first ? R.string.audioplayer_playlist_id : R.string.audioplayer_1589838142_3a3a8a73df_playlist_id);
        p.title = app.getString(first ? R.string.audioplayer_playlist_title : R.string.audioplayer_1589838142_3a3a8a73df_playlist_title);
        p.description = "d";
        return p;
    }

    /** A stored playlist with the given save time, in the loader's format: time, then the playlist. */
    private void write(long time) throws Exception {
        // Mode 0 is MODE_PRIVATE, which overwrites any earlier "pl".
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("pl", 0))) {
            out.writeLong(time);
            out.writeObject(seed());
        }
    }

    private void setCurrent(Playlist p) {
        if (first) {
            AudioplayerPlaylistManager.setCurrentPlaylist(p);
        } else {
            Audioplayer_1589838142_3a3a8a73df_PlaylistManager.setCurrentPlaylist(p);
        }
    }

    private Playlist current() {
        return first ? AudioplayerPlaylistManager.getCurrentPlaylist() : Audioplayer_1589838142_3a3a8a73df_PlaylistManager.getCurrentPlaylist();
    }

    private PlaylistStatus status() {
        return first ? AudioplayerPlaylistManager.getStatus(app) : Audioplayer_1589838142_3a3a8a73df_PlaylistManager.readStatus(app);
    }
}
