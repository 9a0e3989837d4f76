/*
 * Reads the player type from a private preferences file and falls back to STREAM when nothing is
 * stored.
 */
package com.mivorio.dev230101.app308461;

import android.content.Context;

/**
 * The listener's playback settings, kept in shared preferences.
 */
final class PodcastPreferences
{
    private static final String PREFS_NAME = "com.mivorio.dev230101.app308461.PodcastPreferences";
    private static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences()
    {
    }

    /**
     * How remote audio is played, stored by its name; STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context)
    {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant, for example after a constant is renamed.
        return PlayerType.valueOf(name);
    }
}
