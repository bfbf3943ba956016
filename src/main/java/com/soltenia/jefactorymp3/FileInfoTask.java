package com.soltenia.jefactorymp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track file, given as a path or a URL, with the platform's retriever. A
 * track that can't be read gives no tags.
 */
public class FileInfoTask extends TrackInfoTask {

    final Listener listener;

    public FileInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Points the retriever at the track given to execute().
     */
    void setDataSource(MediaMetadataRetriever retriever, Object track) throws IOException {
        String uri = (String) track;
        if (uri.startsWith("http://") || uri.startsWith("https://"))
            retriever.setDataSource(uri, new HashMap<String, String>());
        else
            retriever.setDataSource(uri);
    }

    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                setDataSource(retriever, params[0]);
                return new TrackMetadata(retriever);
            } finally {
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            return new TrackMetadata();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        TrackMetadata tags = (TrackMetadata) result;
        listener.onTrackInfo(tags.title, tags.artist, tags.album, tags.year);
    }
}
