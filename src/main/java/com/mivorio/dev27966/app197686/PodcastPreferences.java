/*
 * Reads the user's playback settings from the default shared preferences.
 */
package com.mivorio.dev27966.app197686;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback settings. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlaybackSource getStreamingMode(Context context) {
        // Reads the "playbackSource" key, with STREAM when the key is absent; valueOf throws
        // IllegalArgumentException if the stored text is not a constant name.
        return PlaybackSource.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playbackSource", PlaybackSource.STREAM.name()));
    }
}
