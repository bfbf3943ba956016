package com.soltenia.jefactorymp3;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Finished with the cache issue.)
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
