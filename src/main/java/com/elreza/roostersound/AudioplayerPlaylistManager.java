/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a field
 * and also in private shared preferences, so the static helpers can read the latest status from
 * any context. The playlist that was loaded or expanded is kept in a static field. Expansion uses
 * it as its seed, and a save request writes it out. A cancel request is handled in onStartCommand
 * on the main thread, which sets a flag and stops the running loader or expander.
 */
package com.elreza.roostersound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioplayerPlaylistManager extends IntentService {
	// IntentService can perform, e.g. ACTION_LOAD
	private static final String ACTION_LOAD = "com.elreza.roostersound.Audioplayer_1589838138_2c179d80a0.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.elreza.roostersound.Audioplayer_1589838138_2c179d80a0.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.elreza.roostersound.Audioplayer_1589838138_2c179d80a0.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.elreza.roostersound.Audioplayer_1589838138_2c179d80a0.PlaylistManager.action.CANCEL";

	// Defaults
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	// Shared preferences
	private static final String PREFS_NAME = "com.elreza.roostersound.Audioplayer_1589838138_2c179d80a0.PlaylistManager";

	/**
	 * Extra keys for request intents and result broadcasts; unlike the action and broadcast names,
	 * they do not start with the string returned by getPrefix.
	 */
	private static final String EXTRA_FILENAME = "com.elreza.roostersound.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elreza.roostersound.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.elreza.roostersound.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elreza.roostersound.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elreza.roostersound.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elreza.roostersound.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elreza.roostersound.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.elreza.roostersound.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.elreza.roostersound.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app process get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.elreza.roostersound.Audioplayer_1589838138_2c179d80a0.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elreza.roostersound.Audioplayer_1589838138_2c179d80a0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elreza.roostersound.Audioplayer_1589838138_2c179d80a0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.elreza.roostersound.Audioplayer_1589838138_2c179d80a0.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.elreza.roostersound.Audioplayer_1589838138_2c179d80a0.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so the playlist outlives a single service instance; later expand and save requests
	 * still see the last loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
	 * is never reset, so later load and expand requests handled by this instance report
	 * cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The loader and expander of the request in progress, kept so that onStartCommand and
	 * onDestroy can stop them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander builder;

	public AudioplayerPlaylistManager() {
		super("Audioplayer_1589838138_2c179d80a0_PlaylistManager");
	}

	/**
	 * Creates an intent that asks this service to load the playlist stored in
	 * the given file.
	 */
	static Intent loadIntent(Context context, String filename) {
		// A max age of 0 switches off the staleness check in loadPlaylist, so the stored playlist
		// is read whatever its timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist stored in filename, or null when it is stale, missing or unreadable, or
	 * when the loader was cancelled; every outcome except a cancellation is recorded with
	 * setStatus.
	 */
	private Playlist loadPlaylist(String filename, long ageMillis) {
		Playlist playlist = null;
		
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before the file is opened, so the time spent opening it does
				// not add to the playlist's age.
				long endTime = System.currentTimeMillis();
				
				store.open(this, filename);
				if (!(store.isCancelled() || store.hasFailed())) {
					// A stored playlist older than the maximum age counts as stale
					long historyMillis = endTime - store.timestamp;
					// Example: with ageMillis 86,400,000 and a timestamp 90,000,000 ms in the
					// past, the limit is exceeded and STALE is set without reading; a future
					// timestamp (negative history) is stale too.
					if (ageMillis > 0 && (historyMillis < 0 || historyMillis > ageMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told here, before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before its parent IOException, so a missing file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status last written by any instance, and returns UNKNOWN if none was ever saved;
	 * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
				
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	/**
	 * Matches the start of every action and broadcast name above, but not the extra keys.
	 */
	public static String getPrefix() {
		return "com.elreza.roostersound.Audioplayer_1589838138_2c179d80a0.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes playlist to filename and broadcasts SAVED; if an argument is null or empty, or the
	 * write throws IOException, it sets ERROR_SAVING and broadcasts an error instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		// Set here as well as by the SAVE action, because the expand path calls this method
		// directly.
		setStatus(PlaylistStatus.SAVING);
		
		store = new Playlist.PlaylistLoader(playlist);
		if (store != null) {
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds the broadcast extras, and the persisted copy feeds the static status
	 * queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		putStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void putStatus(String key, PlaylistStatus aStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, aStatus.name());
				// commit blocks until the value is written, which this worker thread can afford.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which stage failed; the filename and
	 * playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These queries read the persisted status, so they need no running instance of this service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must exist before any intent is handled, because every result is broadcast through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left running; a loader doing any other work is marked
		// cancelled, and a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && store != null) {
			if (store.isPending() || store.isRunning()) {
				store.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit falls back to 24 hours; intents built by loadIntent
				// carry 0, which disables the age check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading, so a cancelled load reports CANCELLED_LOADING even if a
				// playlist was read, and currentPlaylist stays unchanged.
				if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				// Stale, missing and unreadable files all end here; receivers tell them apart by
				// the status extra.
				if (playlist == null) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	
					broadcastManager.sendBroadcast(notLoadedIntent);
	
					return;
				}
				
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced only on success and before the broadcast, so receivers calling
				// getCurrentPlaylist get the new playlist.
				currentPlaylist = playlist;
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
				broadcastManager.sendBroadcast(loadedIntent);
			} else
		    if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);

		    	Playlist playlist = null;
		    	// Expansion starts from the last loaded or expanded playlist, and fails at once if
		    	// there is none.
		    	Playlist seedPlaylist = currentPlaylist;
		    	if (seedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
		    		return;
		    	}

		    	// Kept so that the error broadcasts below can name the seed playlist.
		    	String seedPlaylistId = seedPlaylist.id;
		    	
		    	// A missing extra gives 0, which is not a valid resource id, so getStringArray
		    	// would throw Resources.NotFoundException.
		    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Needs the extra set to true and a filename that is not empty; a null filename
				// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		    	
		    	if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, seedPlaylist.id);

					return;
				} else {
		    		Resources res = getResources();
		    		if (res != null) {
				    	// The result keeps the seed's id and title, and the lines below copy its
				    	// description, artwork, author and genre.
				    	builder = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.title);

		    			if (builder != null) {
			    			String[] files = res.getStringArray(filesResId);
			    			String[] titles = res.getStringArray(titlesResId);
			    			String[] descriptions = res.getStringArray(descriptionsResId);
			    			String[] trackTypes = res.getStringArray(trackTypesResId);
			    			
			    			builder.description = seedPlaylist.description;
			    			builder.artwork = seedPlaylist.artwork;
			    			builder.author = seedPlaylist.author;
			    			builder.genre = seedPlaylist.genre;
			    			
			    			// The four resource arrays are handed to addTracks together, and build
			    			// produces the expanded playlist.
			    			playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
			    		}
		    		}
		    	}

		    	// Checked after build, so a cancel that arrives while tracks are being added
		    	// discards the result.
		    	if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, seedPlaylistId);
		    		
		    		return;
		    	}

		    	if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is updated before currentPlaylist is replaced and the broadcast
					// is sent.
					AudioService.onPlaylistExpanded(playlist);
					
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
					broadcastManager.sendBroadcast(expandedIntent);
					
					// Receivers have already been told the expansion finished; the save then sends
					// its own SAVED or error broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
		    	} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, seedPlaylistId);
		    	}
		    } else
		    if (ACTION_SAVE.equals(action)) {
		    	// A save always writes the static current playlist; the intent supplies only the
		    	// target file.
		    	setStatus(PlaylistStatus.SAVING);
		    	
		    	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		    } else
		    if (ACTION_CANCEL.equals(action)) {
		    	// Cancellation is handled in onStartCommand
		    }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, so it can stop work already running on
		// the worker thread instead of waiting in the queue behind it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
	    	if (store != null) {
	    		store.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCELLED;
	    	}
	    	
	    	if (builder != null) {
	    		builder.cancel();
	    	}
	    	
			// The cancel intent still goes to super and is queued, where onHandleIntent ignores
			// it; stopSelf leads to onDestroy, which stops the loader and expander as well.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
