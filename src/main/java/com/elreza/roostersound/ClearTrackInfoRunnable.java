package com.elreza.roostersound;

final class ClearTrackInfoRunnable implements Runnable {
	final AudioplayerActivity outer;
    final AudioItem item;

    // package access

	ClearTrackInfoRunnable(AudioplayerActivity player, AudioItem item) {
		this.outer = player;
        this.item = item;
	}

    @Override
    public final void run() {
    	// Fills the info dialog from the item alone with empty tag fields, the same as a null
    	// result in TrackInfoLoadedCallback.
    	outer.removeDialog(3);
    	
    	AudioplayerActivity.access$4900(outer);
    	AudioplayerActivity.access$5100(outer);
    	outer.infoTitle = item.title;

    	outer.infoArtist = "";
    	outer.infoAlbum = "";
    	outer.infoGenre = "";
    	outer.infoComment = "";
    	outer.infoPath = item.path;
    	AudioplayerActivity.access$4700(outer);
    	outer.showingTrackInfo = true;
    	outer.showDialog(2);
    }

}
