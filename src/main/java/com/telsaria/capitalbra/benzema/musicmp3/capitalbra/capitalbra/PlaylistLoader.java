/*
 * Callback for a playlist load: a result, or an error message with code.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

interface PlaylistLoader {
    interface PlaylistLoadListener {
        void onResult(PlaylistResult result);

        void onError(String errorMessage, int code);
    }
}
