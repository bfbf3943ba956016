package com.soltenia.jefactorymp3;

public class AssetInfoTask extends TrackInfoTask {

    final Listener listener;

    public AssetInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return null;
    }
}
