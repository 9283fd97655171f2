package com.elreza.roostersound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Opens a track's sound off the main thread, by its type: "asset" reads src/main/assets, any
 * other type takes the path as a file path or URL. Results go back on the main thread.
 */
final class AudioItemLoader {
    interface LoadCallback {
        void onLoaded(LoadResult result);

        void onMessage(String message, int code);
    }

    /** One worker, so loads and tag reads run in the order they were asked for. */
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Context context;
    /**
     * The main looper, so callbacks may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    AudioItemLoader(Context context) {
        // The application context, since a queued task can outlive the screen that asked for it.
        this.context = context.getApplicationContext();
    }

    /**
     * Opens and prepares a player for the item. A source that cannot be opened is reported with
     * code -1, one that cannot be prepared with -3; either way onLoaded follows, with no player.
     */
    void load(final AudioItem item, final LoadCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                MediaPlayer player = new MediaPlayer();
                String message = null;
                int code = 0;

                try {
                    if ("asset".equals(item.type)) {
                        // openFd works only on an asset stored uncompressed; otherwise it throws
                        // an IOException, which is reported as -1.
                        AssetFileDescriptor fd = context.getAssets().openFd(item.path);
                        try {
                            player.setDataSource(fd);
                        } finally {
                            // The player has the data once setDataSource returns, so the
                            // descriptor can be closed here.
                            fd.close();
                        }
                    } else {
                        player.setDataSource(item.path);
                    }
                } catch (IOException | IllegalArgumentException e) {
                    message = context.getString(R.string.unable_to_open_track, item.title);
                    code = -1;
                }

                // Only a source that opened is prepared; prepare() blocks, which is why this runs
                // on the worker.
                if (code == 0) {
                    try {
                        player.prepare();
                    } catch (IOException e) {
                        message = context.getString(R.string.unable_to_play_track, item.title);
                        code = -3;
                    }
                }

                // A failed player is released here, so the callback never has to clean one up.
                if (code != 0) {
                    player.release();
                    player = null;
                }

                final LoadResult result = new LoadResult(player);
                final String text = message;
                final int messageCode = code;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The message comes before onLoaded, in the same main-thread run.
                        if (text != null) {
                            callback.onMessage(text, messageCode);
                        }
                        callback.onLoaded(result);
                    }
                });
            }
        });
    }

    /**
     * Reads the item's artist, album and genre tags. The callback gets the tags, or, when the
     * read throws, the failed runnable runs instead.
     */
    void loadInfo(final AudioItem item, final TrackInfoCallback callback, final Runnable failed) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final TrackInfo info = new TrackInfo();

                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        if ("asset".equals(item.type)) {
                            AssetFileDescriptor fd = context.getAssets().openFd(item.path);
                            try {
                                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                            } finally {
                                fd.close();
                            }
                        } else {
                            retriever.setDataSource(item.path);
                        }
                        // extractMetadata gives null for a tag the file lacks.
                        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    } finally {
                        // Released even when setting the source or reading a tag throws.
                        retriever.release();
                    }
                } catch (IOException | RuntimeException e) {
                    // Posted, so failed also runs on the main thread.
                    handler.post(failed);
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onTrackInfo(info);
                    }
                });
            }
        });
    }
}
