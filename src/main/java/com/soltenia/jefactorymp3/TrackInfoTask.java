package com.soltenia.jefactorymp3;

import android.os.AsyncTask;

/**
 * Reads a track's info in the background; a cancelled task hands nothing to its listener.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

    public interface Listener {
        void onTrackInfo(String title, String artist, String album, String year);
    }

    public interface Callback {
        void onTrackInfo(TrackMetadata metadata);

        void onFailure(String html, int responseCode);
    }
}
