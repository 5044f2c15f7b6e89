package com.ellador.lagufatinshidqialubislengkap;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * No setting picks another player, so every track is streamed.
     */
    public static PlayerType getPlayerType(final Context context) {
        return PlayerType.STREAM;
    }
}
