/*
 * Reads the player type for remote tracks from the default shared preferences, with STREAM as the
 * default.
 */
package com.mivorio.dev702461.app843920;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's settings for remote tracks.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
