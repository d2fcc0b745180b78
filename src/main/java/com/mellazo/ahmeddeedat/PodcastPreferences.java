package com.mellazo.ahmeddeedat;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings for the audio screens.
 */
class PodcastPreferences {
    private static final String PLAYER_TYPE = "player_type";

    /** The chosen player type; STREAM when none is chosen. */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
        // Only a missing key gives STREAM; a stored name that matches no PlayerType constant makes
        // valueOf throw IllegalArgumentException.
        return name != null ? PlayerType.valueOf(name) : PlayerType.STREAM;
    }
}
