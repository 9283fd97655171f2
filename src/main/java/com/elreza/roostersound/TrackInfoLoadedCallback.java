package com.elreza.roostersound;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioplayerActivity outer;
    final AudioItem item;
	
	// package access
	
	TrackInfoLoadedCallback(AudioplayerActivity player, AudioItem item) {
		this.outer = player;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is dismissed before dialog 2 shows the info.
		outer.removeDialog(3);
		
		AudioplayerActivity.access$4900(outer);
		outer.infoTitle = item.title;
		// A null info still shows the dialog, with title and path but empty tag fields.
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoPath = item.path;
		AudioplayerActivity.access$4700(outer);
		outer.showingTrackInfo = true;
		AudioplayerActivity.access$5100(outer);
		outer.showDialog(2);
	}
	
}
