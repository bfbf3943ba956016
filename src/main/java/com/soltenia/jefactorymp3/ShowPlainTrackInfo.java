/*
 * Removes dialog 3 and any track info already shown, then fills the shared track info fields from
 * the item's title and description. It locks orientation and shows dialog 2 with the info marked
 * as shown.
 */
package com.soltenia.jefactorymp3;

final class ShowPlainTrackInfo implements Runnable {

    final Audio495781 audio;
    final AudioItem item;
    
    ShowPlainTrackInfo(Audio495781 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        
        audio.removeDialog(3);
        
        audio.hideTrackInfo();
        audio.lockOrientation();

        audio.trackInfoTitle = item.title;
        // The other fields are blanked so values from a track shown earlier do not carry over.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.rememberTrackInfoOrientation();
        
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
