package com.elreza.roostersound;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A player screen. It shows the playlist its manager loads, or, the first time, the seed playlist
 * the manager expands from the resource arrays and saves. A tap plays a track through
 * AudioService; a long press shows the track's tags in dialog 2 (dialog 3 while they are read).
 * Audioplayer_1589838142_3a3a8a73df overrides the manager hooks and passes its own resources.
 */
public class AudioplayerActivity extends AppCompatActivity {
	/**
	 * Fields of dialog 2, saved in onSaveInstanceState so the dialog can be rebuilt after
	 * recreation.
	 */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
	boolean showingTrackInfo;
	String errorMessage;

	/**
	 * Resource ids, so a subclass reuses this screen with its own playlist.
	 */
	private final int playlistIdResId, playlistTitleResId, playlistFileResId;
	private final int filesResId, titlesResId, descriptionsResId, trackTypesResId;

	private TextView statusView;
	private ListView trackList;
	private Playlist shownPlaylist;
	private AudioService audioService;
	// A loaded track waiting for the service connection
	private MediaPlayer pendingPlayer;
	private String pendingTitle;
	// Counts the info dialogs shown, so a dropped one's late dismissal is told apart
	private int infoDialogCount;

	public AudioplayerActivity() {
		this(R.string.audioplayer_playlist_id, R.string.audioplayer_playlist_title, R.string.audioplayer_playlist_file,
				R.array.audioplayer_files, R.array.audioplayer_titles, R.array.audioplayer_descriptions,
				R.array.audioplayer_track_types);
	}

	protected AudioplayerActivity(int playlistIdResId, int playlistTitleResId, int playlistFileResId,
			int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		this.playlistIdResId = playlistIdResId;
		this.playlistTitleResId = playlistTitleResId;
		this.playlistFileResId = playlistFileResId;
		this.filesResId = filesResId;
		this.titlesResId = titlesResId;
		this.descriptionsResId = descriptionsResId;
		this.trackTypesResId = trackTypesResId;
	}

	/**
	 * The action prefix; the three playlist broadcasts and EXPAND are built from it.
	 */
	protected String getManagerPrefix() {
		return AudioplayerPlaylistManager.getPrefix();
	}

	protected Class<?> getManagerClass() {
		return AudioplayerPlaylistManager.class;
	}

	protected Intent getLoadIntent(String filename) {
		return AudioplayerPlaylistManager.loadIntent(this, filename);
	}

	protected Playlist getCurrentPlaylist() {
		return AudioplayerPlaylistManager.getCurrentPlaylist();
	}

	protected void setCurrentPlaylist(Playlist playlist) {
		AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
	}

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandSeedPlaylist();
			} else {
				// PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager has set its current playlist
				showPlaylist(getCurrentPlaylist());
			}
		}
	};

	private final ServiceConnection connection = new ServiceConnection() {
		@SuppressWarnings("unchecked")
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = ((ServiceBinder<AudioService>) binder).getService();
			// A track that loaded before the connection plays now.
			if (pendingPlayer != null) {
				audioService.play(pendingPlayer, pendingTitle);
				// Cleared so onDestroy does not release a player the service now owns.
				pendingPlayer = null;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The service's process has gone; tracks loaded from now on wait in pendingPlayer
			// until it reconnects.
			audioService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Restored before the framework restores dialog 2, which is built from these fields
		if (savedInstanceState != null) {
			infoTitle = savedInstanceState.getString("infoTitle");
			infoArtist = savedInstanceState.getString("infoArtist");
			infoAlbum = savedInstanceState.getString("infoAlbum");
			infoGenre = savedInstanceState.getString("infoGenre");
			infoComment = savedInstanceState.getString("infoComment");
			infoPath = savedInstanceState.getString("infoPath");
			showingTrackInfo = savedInstanceState.getBoolean("showingTrackInfo");
		}

		statusView = (TextView) findViewById(R.id.player_status);
		trackList = (ListView) findViewById(R.id.track_list);
		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list has no adapter until showPlaylist sets shownPlaylist, so no tap arrives
				// before it is set.
				AudioItem item = shownPlaylist.tracks.get(position);
				// Each tap loads a new player; loads run one after another, so a later tap plays
				// after an earlier one.
				new AudioItemLoader(AudioplayerActivity.this).load(item, new AudioItemLoadCallback(AudioplayerActivity.this, item));
			}
		});
		trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				loadTrackInfo(shownPlaylist.tracks.get(position));
				// true consumes the press, so no tap follows it.
				return true;
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts, so the answer cannot be missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		// Bound for the life of the screen and unbound in onDestroy.
		bindService(new Intent(this, AudioService.class), connection, Context.BIND_AUTO_CREATE);
		// Answered by one of the broadcasts registered above.
		startService(getLoadIntent(getString(playlistFileResId)));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("infoTitle", infoTitle);
		outState.putString("infoArtist", infoArtist);
		outState.putString("infoAlbum", infoAlbum);
		outState.putString("infoGenre", infoGenre);
		outState.putString("infoComment", infoComment);
		outState.putString("infoPath", infoPath);
		outState.putBoolean("showingTrackInfo", showingTrackInfo);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// Unbinding does not stop a track already playing, since the service started itself.
		unbindService(connection);
		// A track that never reached the service is freed here.
		if (pendingPlayer != null) {
			pendingPlayer.release();
			pendingPlayer = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up (android.R.id.home) is among the items the app's screens share
		return OptionsMenuHandler.onItemSelected(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			// The count when this dialog was built; a dismissal from a dialog built earlier no
			// longer matches it.
			final int shown = infoDialogCount;
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath))
					.setPositiveButton(android.R.string.ok, null)
					.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dismissed) {
					if (shown == infoDialogCount) {
						showingTrackInfo = false;
					}
				}
			});
			return dialog;

		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.reading_track_info));
			progress.setIndeterminate(true);
			return progress;

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * The seed playlist (id and title from resources) becomes the manager's current playlist, which
	 * EXPAND fills from the four arrays and saves to the playlist file.
	 */
	private void expandSeedPlaylist() {
		Playlist seed = new Playlist();
		seed.id = getString(playlistIdResId);
		seed.title = getString(playlistTitleResId);
		// Must be current before EXPAND starts, since the manager fills its current playlist.
		setCurrentPlaylist(seed);

		// Both managers read the same extra keys
		Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null, this, getManagerClass());
		intent.putExtra(Audioplayer_1589838142_3a3a8a73df_PlaylistManager.EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(Audioplayer_1589838142_3a3a8a73df_PlaylistManager.EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(Audioplayer_1589838142_3a3a8a73df_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(Audioplayer_1589838142_3a3a8a73df_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(Audioplayer_1589838142_3a3a8a73df_PlaylistManager.EXTRA_FILENAME, getString(playlistFileResId));
		// Saved, so the next start finds the file and loads it rather than expanding again.
		intent.putExtra(Audioplayer_1589838142_3a3a8a73df_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showPlaylist(Playlist playlist) {
		shownPlaylist = playlist;

		ArrayList<String> titles = new ArrayList<>();
		// One title per track in the same order, so list positions index shownPlaylist.tracks.
		for (AudioItem track : playlist.tracks) {
			titles.add(track.title);
		}
		trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	/**
	 * Tags are read from local sources only; a remote (http or https) track shows its title and
	 * path with empty tags.
	 */
	private void loadTrackInfo(AudioItem item) {
		// Shown before the read starts; the remote branch below runs at once, on this thread.
		showDialog(3);

		if (item.path.startsWith("http://") || item.path.startsWith("https://")) {
			new ClearTrackInfoRunnable(this, item).run();
		} else {
			new AudioItemLoader(this).loadInfo(item, new TrackInfoLoadedCallback(this, item), new TrackInfoFailedRunnable(this));
		}
	}

	/**
	 * Plays a loaded track, or shows the error message of one that failed.
	 */
	void onTrackLoaded(AudioItem item, LoadResult result) {
		// A failed load carries no player, so the status shows errorMessage.
		if (result.player == null) {
			statusView.setText(errorMessage);
			return;
		}

		statusView.setText(item.title);
		if (audioService != null) {
			audioService.play(result.player, item.title);
		} else {
			// Not connected yet: the newest track waits, and a track already waiting is released.
			if (pendingPlayer != null) {
				pendingPlayer.release();
			}
			pendingPlayer = result.player;
			pendingTitle = item.title;
		}
	}

	private static String text(String value) {
		return value != null ? value : "";
	}

	/**
	 * Turns null info fields (tags a track lacks) into empty text for dialog 2.
	 */
	void emptyNullInfoFields() {
		infoTitle = text(infoTitle);
		infoArtist = text(infoArtist);
		infoAlbum = text(infoAlbum);
		infoGenre = text(infoGenre);
		infoComment = text(infoComment);
		infoPath = text(infoPath);
	}

	/**
	 * Drops the old dialog 2, so showDialog(2) builds a new one from the new fields.
	 */
	void removeTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Starts a new showing of dialog 2: the dismissal of the one removeTrackInfoDialog dropped,
	 * delivered later, no longer clears showingTrackInfo.
	 */
	void countTrackInfoDialog() {
		infoDialogCount++;
	}
}
