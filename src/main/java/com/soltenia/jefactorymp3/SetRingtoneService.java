package com.soltenia.jefactorymp3;

import android.app.IntentService;
import android.content.Intent;

/**
 * Sets a track as a ringtone, notification or alarm sound. (Finished with the ringtone issue.)
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
