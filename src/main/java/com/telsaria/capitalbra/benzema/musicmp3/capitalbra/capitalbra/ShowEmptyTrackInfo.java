/*
 * A Runnable, so it can be posted to run later; it closes the progress dialog and shows the track
 * info dialog with only the item's title and description, every other text field emptied.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

final class ShowEmptyTrackInfo implements Runnable {
    final Audio470084 owner;
    final AudioItem item;
    ShowEmptyTrackInfo(Audio470084 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio470084.DIALOG_PROGRESS);
        Audio470084.clearMetadataTask(owner);
        Audio470084.clearYearAndShoutcast(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackInfoDescription = item.description;
        Audio470084.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio470084.DIALOG_TRACK_INFO);
    }
}
