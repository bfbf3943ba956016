package com.soltenia.jefactorymp3;

public class ShoutcastInfoTask extends TrackInfoTask {

    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return null;
    }
}
