/*
 * Reads the chosen player type from a private SharedPreferences file, where it is kept by enum
 * name.
 */
package com.velmetro.jahana;

import android.content.Context;
import android.content.SharedPreferences;

public final class PodcastPreferences {
    private static final String PREFS_NAME = "com.velmetro.jahana.PodcastPreferences";

    private PodcastPreferences() {
    }

    /**
     * The stored player type name, STREAM when none is stored.
     */
    public static PlayerType loadPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
