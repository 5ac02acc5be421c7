/*
 * Returns the player type for a context; the context is never read, so every call yields STREAM.
 */
package net.mivorio.dev594165.app865689;

import android.content.Context;

/**
 * Player preferences of the screens.
 */
public class PodcastPreferences {

    /**
     * Player type to use. STREAM is the only type, so there is nothing to read from settings.
     *
     * @param context Context
     * @return PlayerType
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
