package com.drarovik.melim;

import android.content.Context;
import android.preference.PreferenceManager;

// The app's player preferences.
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    // The player type saved under "player_type" in the default preferences, STREAM by default.
    public static PlayerType getPlayerType(final Context context) {
        final String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        }
        catch (final IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
