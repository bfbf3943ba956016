package com.soltenia.jefactorymp3;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player chosen under "player_type" in the default preferences; STREAM when unset.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
