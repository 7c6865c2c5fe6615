/*
 * Runs when expanding the item finishes: it closes the progress dialog, fills the owner's track
 * info fields and shows the track info dialog, as ShowEmptyTrackInfo does, but takes artist, album
 * and genre from the result.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

final class TrackInfoExpandListener implements ExpandListener {
    final Audio470084 owner;
    final AudioItem item;
    TrackInfoExpandListener(Audio470084 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onExpanded(ExpandResult result) {
        owner.removeDialog(Audio470084.DIALOG_PROGRESS);
        Audio470084.clearMetadataTask(owner);
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and genre.
        if(result != null) {
            // The result's fields are copied as they are, so a null artist stays null rather than
            // becoming "".
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackGenre = result.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackGenre = "";
        }

        // The comment is always cleared, and the description always comes from the item rather
        // than the result.
        owner.trackComment = "";
        owner.trackInfoDescription = item.description;

        Audio470084.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio470084.clearYearAndShoutcast(owner);
        owner.showDialog(Audio470084.DIALOG_TRACK_INFO);
    }
}
