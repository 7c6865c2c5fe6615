/*
 * Bridges a playlist load back to the Audio470084 screen: a result goes with the stored item to
 * showTrackInfoWithoutMetadata, and an error can at most record its message in lastBadHtml.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

final class TrackInfoLoadListener implements PlaylistLoader.PlaylistLoadListener {
    /**
     * The screen and item are fixed at construction and passed on unchanged.
     */
    final Audio470084 owner;
    final AudioItem item;
    TrackInfoLoadListener(Audio470084 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        Audio470084.showTrackInfoWithoutMetadata(owner, item, result);
    }

    @Override
    public final void onError(String errorMessage, int code) {
        // Only error codes -3 and -1 record the message. Other errors are dropped without any
        // change.
        if(code == -3 || code == -1) {
            owner.lastBadHtml = errorMessage;
        }
    }
}
