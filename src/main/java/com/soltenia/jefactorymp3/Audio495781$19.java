package com.soltenia.jefactorymp3;

import android.widget.Toast;

final class Audio495781$19 implements Runnable {
    final Audio495781 audio;
    Audio495781$19(Audio495781 audio) {
        this.audio = audio;
    }

    /**
     * Dismisses dialog 3 before showing the failure message as a long toast.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
