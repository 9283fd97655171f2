package com.elreza.roostersound;

import android.content.Intent;

/**
 * The second player: its own playlist resources and Audioplayer_1589838142_3a3a8a73df_PlaylistManager.
 */
public class Audioplayer_1589838142_3a3a8a73df extends AudioplayerActivity
{
    public Audioplayer_1589838142_3a3a8a73df()
    {
        // The arguments follow the order of the AudioplayerActivity constructor: playlist id,
        // title and file, then the files, titles, descriptions and track types arrays.
        super(R.string.audioplayer_1589838142_3a3a8a73df_playlist_id,
              R.string.audioplayer_1589838142_3a3a8a73df_playlist_title,
              R.string.audioplayer_1589838142_3a3a8a73df_playlist_file,
              R.array.audioplayer_1589838142_3a3a8a73df_files,
              R.array.audioplayer_1589838142_3a3a8a73df_titles,
              R.array.audioplayer_1589838142_3a3a8a73df_descriptions,
              R.array.audioplayer_1589838142_3a3a8a73df_track_types);
    }

    /**
     * Each override names this player's own manager, so the two players never share a current
     * playlist or manager actions.
     */
    @Override
    protected String getManagerPrefix()
    {
        return Audioplayer_1589838142_3a3a8a73df_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Class<?> getManagerClass()
    {
        return Audioplayer_1589838142_3a3a8a73df_PlaylistManager.class;
    }

    @Override
    protected Intent getLoadIntent(final String filename)
    {
        return Audioplayer_1589838142_3a3a8a73df_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist()
    {
        return Audioplayer_1589838142_3a3a8a73df_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(final Playlist playlist)
    {
        Audioplayer_1589838142_3a3a8a73df_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
