/*
 * Shows the track info dialog for an item with only its title and path set, after clearing artist,
 * album, genre and comment. Dialog 3 is removed first and dialog 2 is shown last.
 */
package com.elreza.roostersound;

final class ClearTrackInfoRunnable implements Runnable {
	final AudioplayerActivity player;
    final AudioItem item;

    // package access

	ClearTrackInfoRunnable(AudioplayerActivity player, AudioItem item) {
		this.player = player;
        this.item = item;
	}

    @Override
    public final void run() {
    	player.removeDialog(3);
    	
    	player.removeTrackInfoDialog();
    	player.countTrackInfoDialog();
    	player.infoTitle = item.title;

    	player.infoArtist = "";
    	player.infoAlbum = "";
    	player.infoGenre = "";
    	player.infoComment = "";
    	player.infoPath = item.path;
    	player.emptyNullInfoFields();
    	player.showingTrackInfo = true;
    	player.showDialog(2);
    }

}
