/*
 * Three phases (loading, expanding, saving), each with its own error state; the first two also
 * have a cancelled state.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

/**
 * What the playlist manager last did or is doing; stored by name in its SharedPreferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
