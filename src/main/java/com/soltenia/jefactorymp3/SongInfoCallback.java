/*
 * Fills the shared track info fields from the song returned for this item plus the item's own
 * title and description. It then remembers orientation, locks it and shows dialog 2.
 */
package com.soltenia.jefactorymp3;

final class SongInfoCallback implements SongInfoListener {
    
    final Audio495781 audio;
    
    final AudioItem item;

    SongInfoCallback(Audio495781 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onSongInfo(SongInfo song) {
        audio.removeDialog(3);
        
        audio.hideTrackInfo();

        audio.trackInfoTitle = item.title;

        // A null song leaves artist, album and year empty rather than keeping a previous track's
        // values. The shoutcast field is always cleared.
        if (song != null) {
            audio.trackInfoArtist = song.artist;
            audio.trackInfoAlbum = song.album;
            audio.trackInfoYear = song.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.rememberTrackInfoOrientation();

        audio.showingTrackInfo = true;
        audio.lockOrientation();
        audio.showDialog(2);
    }
}
