package com.soltenia.jefactorymp3;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Finished with the cache issue.)
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
