/*
 * Receives track info for one item and shows it in dialog 2, after removing dialog 3 and any
 * earlier track info dialog. Title and path always come from the item. Artist, album and genre
 * come from the info, or are blank when info is null, and the comment is always cleared.
 */
package com.elreza.roostersound;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioplayerActivity player;
    final AudioItem item;
	
	// package access
	
	TrackInfoLoadedCallback(AudioplayerActivity player, AudioItem item) {
		this.player = player;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		player.removeDialog(3);
		
		player.removeTrackInfoDialog();
		player.infoTitle = item.title;
		if (info != null) {
			player.infoArtist = info.artist;
			player.infoAlbum = info.album;
			player.infoGenre = info.genre;
		} else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		player.infoComment = "";
		player.infoPath = item.path;
		player.emptyNullInfoFields();
		player.showingTrackInfo = true;
		player.countTrackInfoDialog();
		player.showDialog(2);
	}
	
}
