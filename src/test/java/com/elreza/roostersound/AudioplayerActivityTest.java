package com.elreza.roostersound;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.*;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** The players as the dashboard opens them; this test plays the host for their services. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioplayerActivityTest.UnplayableShadow.class)
public class AudioplayerActivityTest {
    private Application app;
    private AudioService service;

    /** A media player whose prepare fails for the one source a test names. */
    @Implements(MediaPlayer.class)
    public static class UnplayableShadow extends ShadowMediaPlayer {
        /**
         * Static, so setUp resets it before every test.
         */
        static DataSource unplayable;

        @Implementation
        @Override
        protected void prepare() {
            // The erased cast lets the checked IOException pass a method that does not declare it,
            // as the real prepare would throw it.
            if (getDataSource().equals(unplayable)) UnplayableShadow.<RuntimeException>sneak(new IOException());
            super.prepare();
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> void sneak(Throwable t) throws T {
            throw (T) t;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new LocalBroadcastManager for each test, so receivers from earlier tests' activities
        // get nothing.
        CacheHost.clear(LocalBroadcastManager.class, "mInstance");
        // The current playlists are static. Clearing them makes every screen start its managers.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1589838142_3a3a8a73df_PlaylistManager.setCurrentPlaylist(null);
        service = Robolectric.buildService(AudioService.class).create().get();
        // The players bind to this instance, so the test can read service.player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // Every source reports 1000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Asset descriptors become "asset@" plus their offset, so the same asset always yields an
        // equal data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        UnplayableShadow.unplayable = null;
        try (AssetFileDescriptor fd = app.getAssets().openFd("rooster_crow.wav")) {
            DataSource crow = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // Only the crow asset has artist and album tags.
            ShadowMediaMetadataRetriever.addMetadata(crow, METADATA_KEY_ARTIST, "Red Rooster");
            ShadowMediaMetadataRetriever.addMetadata(crow, METADATA_KEY_ALBUM, "Dawn");
        }
    }

    @Test
    public void firstStartExpandsAndSavesNextStartLoads() {
        for (Class<? extends AudioplayerActivity> cls : List.of(AudioplayerActivity.class, Audioplayer_1589838142_3a3a8a73df.class)) {
            String titles = cls == AudioplayerActivity.class ? "Morning Crow, Dawn Call" : "Hen Cluck, Barn Bell";
            AudioplayerActivity a = Robolectric.buildActivity(cls).setup().get();
            // First start: LOAD finds no stored playlist, so EXPAND builds it from resources.
            assertEquals("LOAD EXPAND", runManagers());
            assertEquals(titles, titles(a));
            assertNotEquals(0, a.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
            AudioplayerPlaylistManager.setCurrentPlaylist(null);
            Audioplayer_1589838142_3a3a8a73df_PlaylistManager.setCurrentPlaylist(null);
            a = Robolectric.buildActivity(cls).setup().get();
            // With the current playlist cleared, the second start reads the stored playlist and
            // needs no EXPAND.
            assertEquals("LOAD", runManagers());
            assertEquals(titles, titles(a));
            // Up goes through OptionsMenuHandler and finishes the screen.
            assertTrue(a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home)));
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void tapPlaysTrackThroughService() throws Exception {
        AudioplayerActivity a = started(AudioplayerActivity.class);
        tap(a, 0);
        MediaPlayer first = service.player;
        assertTrue(first.isPlaying());
        assertEquals("Morning Crow", status(a));
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Morning Crow", shadowOf(n).getContentTitle());
        // The notification shows the track title and the playlist title.
        assertEquals("Rooster Calls", shadowOf(n).getContentText());
        tap(a, 1);
        // Playing another track releases the previous player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals("Dawn Call", status(a));
        MediaPlayer second = service.player;
        // On completion the player is released and the service leaves the foreground and stops
        // itself.
        shadowOf(second).invokeCompletionListener();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertNull(service.player);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void missingAndUnplayableSourcesShowTheirMessages() throws Exception {
        AudioplayerActivity a = started(AudioplayerActivity.class);
        // This changes the live playlist, so the tap uses the missing path.
        a.getCurrentPlaylist().tracks.get(0).path = "missing.wav";
        tap(a, 0);
        // A source that cannot be opened gets "Unable to open".
        assertEquals("Unable to open Morning Crow", status(a));
        try (AssetFileDescriptor fd = app.getAssets().openFd("rooster_dawn.wav")) {
            // Built the same way the loader opens the asset, so both turn into the same "asset@"
            // source.
            UnplayableShadow.unplayable = DataSource.toDataSource(fd);
        }
        tap(a, 1);
        // A source that fails in prepare gets "Unable to play", and no player is kept.
        assertEquals("Unable to play Dawn Call", status(a));
        assertNull(service.player);
    }

    @Test
    public void longPressShowsTrackInfoFailsOrClears() throws Exception {
        AudioplayerActivity a = started(AudioplayerActivity.class);
        List<AudioItem> tracks = a.getCurrentPlaylist().tracks;
        tracks.get(1).path = "missing.wav";
        press(a, 1);
        // A failed read shows a toast, and dialog 3 is not left behind.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(3, (int) shadowOf(a).getLastShownDialogId());
        assertNull(shadowOf(a).getDialogById(3));
        press(a, 0);
        assertEquals(info("Morning Crow", "Red Rooster", "Dawn", "rooster_crow.wav"), message());
        assertTrue(a.showingTrackInfo);
        Dialog dropped = ShadowDialog.getLatestDialog();
        // Tags are not read for a URL path, so the artist added for it must not show up.
        tracks.get(1).path = "https://localhost/dawn.mp3";
        ShadowMediaMetadataRetriever.addMetadata(tracks.get(1).path, METADATA_KEY_ARTIST, "not read");
        press(a, 1);
        assertEquals(info("Dawn Call", "", "", "https://localhost/dawn.mp3"), message());
        // Robolectric's removeDialog does not dismiss the dropped dialog as the framework does
        dropped.dismiss();
        idle();
        // Dismissing the replaced dialog must not clear the flag; only the dialog on screen does.
        assertTrue(a.showingTrackInfo);
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertFalse(a.showingTrackInfo);
    }

    @Test
    public void trackInfoSurvivesConfigurationChange() throws Exception {
        ActivityController<AudioplayerActivity> c = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        runManagers();
        press(c.get(), 0);
        c.recreate();
        // The flag survives recreation, so the new activity shows the dialog again with the same
        // content.
        assertTrue(c.get().showingTrackInfo);
        // The framework restores dialog 2 through onCreateDialog(2); Robolectric's showDialog does too
        c.get().showDialog(2);
        assertEquals(info("Morning Crow", "Red Rooster", "Dawn", "rooster_crow.wav"), message());
    }

    private AudioplayerActivity started(Class<? extends AudioplayerActivity> cls) {
        AudioplayerActivity a = Robolectric.buildActivity(cls).setup().get();
        runManagers();
        return a;
    }

    /** Runs the manager intents the screen started, each in a fresh service; returns their actions. */
    private String runManagers() {
        StringBuilder actions = new StringBuilder();
        idle();
        // Idling after each intent picks up intents started while it was handled.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = i.getComponent().getClassName();
            if (name.equals(AudioplayerPlaylistManager.class.getName())) {
                // onHandleIntent runs on the test thread, so each job finishes before the next
                // intent is taken.
                Robolectric.buildService(AudioplayerPlaylistManager.class, i).create().get().onHandleIntent(i);
            } else if (name.equals(Audioplayer_1589838142_3a3a8a73df_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audioplayer_1589838142_3a3a8a73df_PlaylistManager.class, i).create().get().onHandleIntent(i);
            } else {
                // Other services, such as AudioService, are skipped and not listed.
                continue;
            }
            // Keeps the text after the last dot, giving for example " LOAD".
            actions.append(i.getAction().replaceAll(".*\\.", " "));
        }
        return actions.toString().trim();
    }

    private void tap(AudioplayerActivity a, int position) throws Exception {
        ListView list = a.findViewById(R.id.track_list);
        // The view is null; the click listener must work from the position alone.
        list.performItemClick(null, position, position);
        waitForLoader();
    }

    private void press(AudioplayerActivity a, int position) throws Exception {
        ListView list = a.findViewById(R.id.track_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        waitForLoader();
    }

    private void waitForLoader() throws Exception {
        // The empty task finishes after the loads queued before it if the executor runs tasks in
        // order. idle then runs what they posted to the main thread.
        AudioItemLoader.EXECUTOR.submit(() -> { }).get(10, TimeUnit.SECONDS);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String titles(AudioplayerActivity a) {
        ListAdapter adapter = ((ListView) a.findViewById(R.id.track_list)).getAdapter();
        StringBuilder titles = new StringBuilder();
        // The adapter items print as their titles.
        for (int i = 0; i < adapter.getCount(); i++) titles.append(i > 0 ? ", " : "").append(adapter.getItem(i));
        return titles.toString();
    }

    private static String status(AudioplayerActivity a) {
        return ((TextView) a.findViewById(R.id.player_status)).getText().toString();
    }

    private static String info(String title, String artist, String album, String path) {
        // Genre and Comment are empty because the test adds no such tags.
        return "Title: " + title + "\nArtist: " + artist + "\nAlbum: " + album + "\nGenre: \nComment: \nPath: " + path;
    }

    private static String message() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }
}
