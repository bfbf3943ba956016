package com.soltenia.jefactorymp3;

public class FileInfoTask extends TrackInfoTask {

    final Listener listener;

    public FileInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return null;
    }
}
