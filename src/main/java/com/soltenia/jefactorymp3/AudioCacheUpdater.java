package com.soltenia.jefactorymp3;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Finished with the cache issue.)
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
