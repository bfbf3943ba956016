/*
 * Callback handed a SongInfo holding a track's artist, album and year.
 */
package com.soltenia.jefactorymp3;

public interface SongInfoListener {
    void onSongInfo(SongInfo song);
}
