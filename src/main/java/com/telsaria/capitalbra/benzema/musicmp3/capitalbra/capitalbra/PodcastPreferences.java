/*
 * Only static reads; the private constructor keeps the class from being instantiated.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app-wide player settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The "streaming_mode" setting, a StreamingMode name; STREAM when unset. */
    public static StreamingMode getStreamingMode(Context context) {
        // Enum.valueOf throws IllegalArgumentException for a name that matches no constant, so a
        // stored value must equal a constant's name exactly, e.g. "DOWNLOAD".
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("streaming_mode", StreamingMode.STREAM.name());
        return StreamingMode.valueOf(mode);
    }
}
