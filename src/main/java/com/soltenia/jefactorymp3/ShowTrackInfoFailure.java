/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, leaving the
 * track info fields unchanged.
 */
package com.soltenia.jefactorymp3;

import android.widget.Toast;

final class ShowTrackInfoFailure implements Runnable {
    final Audio495781 audio;
    ShowTrackInfoFailure(Audio495781 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
