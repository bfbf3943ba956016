/*
 * On success, passes this item and its metadata to addTrackInfo. On failure, only response codes
 * -3 and -1 store the returned HTML in lastBadHtml; any other code is ignored.
 */
package com.soltenia.jefactorymp3;

final class TrackMetadataCallback implements TrackInfoTask.Callback {

    final Audio495781 audio;
    
    final AudioItem item;

    TrackMetadataCallback(Audio495781 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        audio.addTrackInfo(item, metadata);
    }

    @Override
    public final void onFailure(String html, int responseCode) {
        switch (responseCode) {
        case -3:
        case -1:
            audio.lastBadHtml = html;
            break;
        }
    }
}
