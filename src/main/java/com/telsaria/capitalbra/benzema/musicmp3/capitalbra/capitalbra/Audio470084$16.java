package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

final class Audio470084$16 implements PlaylistLoader.PlaylistLoadListener {
    final Audio470084 owner;
    final AudioItem item;
    Audio470084$16(Audio470084 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        Audio470084.access$3300(owner, item, result);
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
