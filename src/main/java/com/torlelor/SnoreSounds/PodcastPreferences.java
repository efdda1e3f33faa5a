package com.torlelor.SnoreSounds;

import android.content.Context;

/**
 * The user's podcast settings.
 */
final class PodcastPreferences {
    private static final String PREFERENCES = "com.torlelor.SnoreSounds.PodcastPreferences";
    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() { }

    /** How tracks are played, STREAM unless the preference holds another PlayerType name. */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // A stored name that matches no constant makes valueOf throw IllegalArgumentException
        // instead of giving STREAM.
        return PlayerType.valueOf(name);
    }
}
