/*
 * Carries title, artist, album and year, read from a MediaMetadataRetriever or filled in by hand
 * through the empty constructor.
 */
package com.soltenia.jefactorymp3;

import android.media.MediaMetadataRetriever;

/**
 * Tags read from a track; a tag the track lacks is null.
 */
public class TrackMetadata {

    public String title;
    public String artist;
    public String album;
    public String year;

    TrackMetadata() {
    }

    TrackMetadata(MediaMetadataRetriever retriever) {
        // The year comes back as the retriever's raw string, not parsed to a number.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
