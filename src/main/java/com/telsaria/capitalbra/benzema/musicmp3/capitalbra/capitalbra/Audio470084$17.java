package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

final class Audio470084$17 implements ExpandListener {
    final Audio470084 owner;
    final AudioItem item;
    Audio470084$17(Audio470084 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onExpanded(ExpandResult result) {
        owner.removeDialog(3);
        Audio470084.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and genre.
        if(result != null) {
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

        Audio470084.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio470084.access$5500(owner);
        owner.showDialog(2);
    }
}
