package com.soltenia.jefactorymp3;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Finished with the cache issue.)
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
